/* Stand-in for the controller library's AgentException (the library can't be had here). */
package autoraidclass;

public class AgentException extends Exception {
    public AgentException(String message) {
	super(message);
    }
}
