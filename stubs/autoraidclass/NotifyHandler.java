/* Stand-in for the controller library's NotifyHandler (the library can't be had here). */
package autoraidclass;

public interface NotifyHandler {
    void notifyCall(int code, int type, int deviceUID);
}
