/*
 * Stand-in for the controller library's Device, which talks to a real controller that can't be
 * had here. The controller is the text file AGENTS/IP_PORT/UID.txt (see Agent and the README),
 * read again by every init and refresh call.
 */
package autoraidclass;

import autoraidclass.SAFTE.SAFTEDevice;
import autoraidclass.SAFTE.SAFTEUnit;
import autoraidclass.SAFTE.TemperatureSensor;
import autoraidclass.SAFTE.VoltageSensor;
import autoraidclass.concurrent.ConcurrentHashMap;
import autoraidclass.concurrent.CopyOnWriteArrayList;
import autoraidclass.data.DataManager;
import autoraidclass.data.Disk;
import autoraidclass.data.LogicalDrive;
import autoraidclass.event.Event;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

public class Device extends Observable {
    static final String FORM = "(model|name) .+|(redundant|slot|peripheral|ld) \\d+|disk (good|bad)"
	+ "|saft \\d+ \\d+ (ok|fail)|event \\d+ \\d+ \\d+ .+";

    public int uid;
    public int deviceID;
    public DataManager dataManager = new DataManager();
    public ConcurrentHashMap SAFTEDevices;
    Agent agent;
    File file;
    Page page18 = new Page(this, new String[] {"model", "name"});
    Page page51 = new Page(this, new String[] {"redundant", "slot"});
    Page peripheral = new Page(this, new String[] {"peripheral"});
    NotifyHandler handler;
    int eventsSeen;

    /**
     * A controller listed by an agent, not connected.
     */
    Device(int uid, int deviceID) {
	this.uid = uid;
	this.deviceID = deviceID;
    }

    public Device(String ip, int port, int uid, int deviceID, byte type, boolean ssl) throws AgentException {
	this(uid, deviceID);
	agent = new Agent(ip, port);
	file = new File(agent.folder(), uid + ".txt");
	if (!file.isFile()) {
	    throw new AgentException("no controller " + uid + " at " + ip + ":" + port);
	}
    }

    /**
     * The rest of each line of the item, in file order. A line of no known form is an EIException.
     */
    ArrayList read(String item) throws AgentException, EIException {
	ArrayList rc = new ArrayList();
	try {
	    BufferedReader in = new BufferedReader(new FileReader(file));
	    try {
		String line;
		while ((line = in.readLine()) != null) {
		    line = line.trim();
		    if (line.length() > 0 && !line.matches(FORM)) {
			throw new EIException("controller " + uid + ": malformed line: " + line);
		    }
		    if (line.startsWith(item + " ")) {
			rc.add(line.substring(item.length() + 1));
		    }
		}
	    }finally {
		in.close();
	    }
	}catch (IOException e) {
	    throw new AgentException("controller " + uid + " gone: " + e.getMessage());
	}
	return rc;
    }

    public Agent getAgent() {
	return agent;
    }

    public void initControllerPagesData(int[][] pages) throws AgentException, EIException {
	initControllerPagesData();
    }

    public void initControllerPagesData() throws AgentException, EIException {
	page18.read();
	page51.read();
    }

    public void initPeripheralDevice() throws AgentException, EIException {
	peripheral.read();
    }

    /**
     * The file has no channel items.
     */
    public void initAllChannels() {
    }

    public void initAllDisks() throws AgentException, EIException {
	ArrayList l = read("disk");
	ArrayList disks = new ArrayList();
	for (int i=0; i<l.size(); i++) {
	    disks.add(new Disk(l.get(i).equals("good")));
	}
	dataManager.put(new Integer(11), disks);
    }

    public void initAllLogicalDrives() throws AgentException, EIException {
	ArrayList l = read("ld");
	ArrayList lds = new ArrayList();
	for (int i=0; i<l.size(); i++) {
	    lds.add(new LogicalDrive(Integer.parseInt((String)l.get(i))));
	}
	dataManager.put(new Integer(12), lds);
    }

    /**
     * Groups the enclosure devices by unit; the device's typeCode picks its class.
     */
    public void initAllSAFTEDevices() throws AgentException, EIException {
	ArrayList l = read("saft");
	ConcurrentHashMap map = new ConcurrentHashMap();
	HashMap units = new HashMap();
	for (int i=0; i<l.size(); i++) {
	    String[] w = ((String)l.get(i)).split(" ");
	    Integer unitType = Integer.valueOf(w[0]);
	    SAFTEUnit unit = (SAFTEUnit)units.get(unitType);
	    if (unit == null) {
		unit = new SAFTEUnit();
		unit.typeCode = unitType.intValue();
		units.put(unitType, unit);
		map.put(unit, new CopyOnWriteArrayList());
	    }
	    int type = Integer.parseInt(w[1]);
	    SAFTEDevice dev = type == 3 ? new TemperatureSensor() : type == 5 ? new VoltageSensor()
		: new SAFTEDevice();
	    dev.typeCode = type;
	    dev.number = i;
	    ((List)map.get(unit)).add(dev);
	}
	SAFTEDevices = map;
    }

    /**
     * Reads the device's ok|fail again.
     */
    public void getDeviceStatus(SAFTEDevice dev) throws AgentException, EIException {
	ArrayList l = read("saft");
	if (dev.number >= l.size()) {
	    throw new EIException("controller " + uid + ": no enclosure device " + dev.number);
	}
	dev.fail = ((String)l.get(dev.number)).endsWith("fail");
    }

    public Page getPage18() {
	return page18;
    }

    public Page getPage51() {
	return page51;
    }

    public Page getPeripheralDeviceStatus() {
	return peripheral;
    }

    public void refreshEIObjectData(Page page) throws AgentException, EIException {
	page.read();
    }

    public int getRedundantCfg() {
	return page51.getInt("redundant");
    }

    public int getControllerSlot() {
	return page51.getInt("slot");
    }

    /**
     * The controller's events, oldest first.
     */
    public List getAllEvents() throws AgentException, EIException {
	ArrayList l = read("event");
	List rc = new ArrayList();
	for (int i=0; i<l.size(); i++) {
	    String[] w = ((String)l.get(i)).split(" ", 4);
	    rc.add(new Event(i, i, Long.parseLong(w[0]), Integer.parseInt(w[1]), Integer.parseInt(w[2]), w[3]));
	}
	return rc;
    }

    public Event getAnEvent(long i) throws AgentException, EIException {
	List evts = getAllEvents();
	return i < 0 || i >= evts.size() ? null : (Event)evts.get((int)i);
    }

    public void register() throws AgentException, EIException {
	eventsSeen = getAllEvents().size();
	agent.curEvtIndex = eventsSeen;
    }

    public void setNotifyHandler(NotifyHandler handler) {
	this.handler = handler;
    }

    public void addEvtListener(Observer o) {
	addObserver(o);
    }

    /**
     * Hands the events added since the last call to the listeners; a controller whose file is
     * gone is reported down.
     */
    public void isAlive() throws AgentException, EIException {
	if (!file.isFile()) {
	    if (handler != null) {
		handler.notifyCall(114, 6, uid);
	    }
	    return;
	}
	List evts = getAllEvents();
	if (evts.size() > eventsSeen) {
	    List added = new ArrayList(evts.subList(eventsSeen, evts.size()));
	    eventsSeen = evts.size();
	    setChanged();
	    notifyObservers(added);
	}
    }

    public void close() {
	deleteObservers();
	handler = null;
    }
}
