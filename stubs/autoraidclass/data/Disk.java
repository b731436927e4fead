/* Stand-in for the controller library's Disk: a "disk good|bad" line of a controller file. */
package autoraidclass.data;

public class Disk {
    boolean good;

    public Disk(boolean good) {
	this.good = good;
    }

    public boolean isGood() {
	return good;
    }
}
