/* Stand-in for the controller library's status pages: the last value of some items of a controller file. */
package autoraidclass;

import java.util.ArrayList;
import java.util.HashMap;

public class Page {
    Device device;
    String[] items;
    HashMap values = new HashMap();

    Page(Device device, String[] items) {
	this.device = device;
	this.items = items;
    }

    void read() throws AgentException, EIException {
	for (int i=0; i<items.length; i++) {
	    ArrayList l = device.read(items[i]);
	    values.put(items[i], l.isEmpty() ? null : l.get(l.size()-1));
	}
    }

    int getInt(String item) {
	String v = (String)values.get(item);
	return v == null ? 0 : Integer.parseInt(v);
    }

    public String getModelName() {
	return (String)values.get("model");
    }

    public String getControllerName() {
	return (String)values.get("name");
    }

    public int getRedundantStatus() {
	return getInt("peripheral");
    }
}
