/*
 * Defines the hook that builds a request answering an authentication challenge; NONE always
 * returns null, supplying no request.
 */
package okhttp3.draratix;

public interface Authenticator {
    public static final Authenticator NONE = new Authenticator() {
        /**
         * Provide authentication for {@code response}.
         */
        public final Request authenticate(Route route, Response response) {
            return null;
        }
    };

    Request authenticate(Route route, Response response);
}
