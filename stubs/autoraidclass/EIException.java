/* Stand-in for the controller library's EIException (the library can't be had here). */
package autoraidclass;

public class EIException extends Exception {
    public EIException(String message) {
	super(message);
    }
}
