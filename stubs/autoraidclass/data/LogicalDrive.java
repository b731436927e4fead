/* Stand-in for the controller library's LogicalDrive: an "ld STATUS" line of a controller file. */
package autoraidclass.data;

public class LogicalDrive {
    int status;

    public LogicalDrive(int status) {
	this.status = status;
    }

    public int getStatus() {
	return status;
    }
}
