/*
 * Stand-in for the controller library's agent, which can't be had here: the agent at IP:PORT is
 * the folder AGENTS/IP_PORT, AGENTS being the system property "agents" ("agents" when unset).
 */
package autoraidclass;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class Agent {
    public String ip;
    public int port;
    public long curEvtIndex;

    public Agent(String ip, int port) {
	this.ip = ip;
	this.port = port;
    }

    File folder() {
	return new File(System.getProperty("agents", "agents"), ip + "_" + port);
    }

    /**
     * The controllers behind this agent, not connected: one for each file UID.txt.
     */
    public List getDevices() throws AgentException {
	String[] names = folder().list();
	if (names == null) {
	    throw new AgentException("no agent at " + ip + ":" + port);
	}
	Arrays.sort(names);
	List rc = new ArrayList();
	for (int i=0; i<names.length; i++) {
	    if (names[i].endsWith(".txt")) {
		rc.add(new Device(Integer.parseInt(names[i].substring(0, names[i].length()-4)), i));
	    }
	}
	return rc;
    }
}
