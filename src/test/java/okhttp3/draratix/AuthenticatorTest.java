/*
 * Checks that Authenticator.NONE answers any route and response with null.
 */
package okhttp3.draratix;

import static org.junit.Assert.assertNull;

import org.junit.Test;

public class AuthenticatorTest {
    @Test
    public void noneGivesNoRequest() {
        assertNull(Authenticator.NONE.authenticate(new Route(), new Response()));
    }
}
