/*
 * Checked exception that WebUtil throws when a server answers with HTTP 401.
 */
package welrenex;

public class UnauthorizedException extends Exception{

}
