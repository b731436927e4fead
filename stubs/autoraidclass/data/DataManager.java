/* Stand-in for the controller library's DataManager: the objects read from a controller file, by type. */
package autoraidclass.data;

import java.util.ArrayList;
import java.util.HashMap;

public class DataManager extends HashMap {

    /**
     * 11 gives the disks, 12 the logical drives; null before they are read.
     */
    public ArrayList getEIObjects(int type) {
	return (ArrayList)get(new Integer(type));
    }
}
