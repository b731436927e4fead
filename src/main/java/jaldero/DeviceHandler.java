/*
 * Runs one controller connection per thread and keeps a local event log for it. The constructor
 * only stores connection settings and starts the thread. run opens the Device, loads configuration
 * pages and peripherals, and brings the log file up to date with the controller's event list. It
 * then polls every pingTime ms, refreshing device data and error counts in errData, until stop is
 * set, the thread is interrupted or its ConnectJob leaves server.allJobs. Live events reach update
 * as the Observer callback, are appended to the same log as fixed-size CRC-checked records, and
 * are forwarded to mainObj; getSaveEventByte and isValidEvent share one CRC32 instance.
 */
package jaldero;

import autoraidclass.AgentException;
import autoraidclass.Device;
import autoraidclass.EIException;
import autoraidclass.NotifyHandler;
import autoraidclass.SAFTE.SAFTEDevice;
import autoraidclass.SAFTE.SAFTEUnit;
import autoraidclass.SAFTE.TemperatureSensor;
import autoraidclass.SAFTE.VoltageSensor;
import autoraidclass.concurrent.ConcurrentHashMap;
import autoraidclass.concurrent.CopyOnWriteArrayList;
import autoraidclass.data.Disk;
import autoraidclass.data.LogicalDrive;
import autoraidclass.event.Event;

import com.infortrend.Jnpc.NpcMain;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.Iterator;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.zip.CRC32;

import tool.Tool;

public class DeviceHandler extends Thread implements Observer, NotifyHandler {
    
    public Device device;
    /**
     * Each row is {page, subpage, size in bytes}; getPageSize reads the third column, and run
     * passes the whole table to initControllerPagesData on first connect.
     */
    public final static int[][] CFGPAGES = new int[][] {
	{0x01, 0x08, 0x6C},
	{0x05, 0x01, 0x18}
    };

    public String modelName;
    public String controllerName;
    static long CHECKCODE = 168557230L;
    // Saved record: event bytes, event index at EVTSIZE, CRC32 at CHECKOFFSET
    static final int EVTSIZE=152;
    /**
     * With these sizes CHECKOFFSET is 156, so the CRC covers bytes 0 to 155 (event bytes plus the
     * index at 152 to 155) and is stored in bytes 156 to 159.
     */
    static final int EVTSAVESIZE=160;
    static final int CHECKOFFSET=EVTSAVESIZE-4;
    
    /**
     * Milliseconds slept between polls in run, here 10 seconds.
     */
    int pingTime = 10*1000;
    int uid;
    String logFileName;

    ConnectJob job;
    boolean ssl;
    String ip;
    int port;
    JaldeRo server;
    ThreadGroup parent;
    Device noConnectDevice;
    NpcMain mainObj;
    
    CRC32 crc = new CRC32();
    /**
     * Volatile so a value written by notifyCall is seen by the polling loop in run.
     */
    volatile boolean stop = false;
    
    public DeviceHandler(NpcMain main,  
				String ip, 
				int port, 
				boolean ssl, 
			    Device noConnectDevice,
			    ThreadGroup parent,
			    ConnectJob job,
			    JaldeRo server ) throws AgentException, EIException, IOException {
	// The thread is named ip:uid, so noConnectDevice must be non-null here.
	super(parent, ip + ":" + noConnectDevice.uid);
        mainObj = main;
        this.ip = ip;
        this.port = port;
        this.ssl = ssl;
        this.noConnectDevice = noConnectDevice;
        this.parent = parent;
        this.server = server;
        this.uid = noConnectDevice.uid;
        this.job = job;
        // Gives one log per controller under proxy/log/<ip>/<uid>.log, relative to the working
        // directory.
        logFileName = "proxy/log" + File.separator + ip +File.separator+ uid + ".log";
        // start is called last so run sees every field assigned; device itself is only created
        // inside run.
        start();
    }
    

    /**
     * Rewrites the log keeping only whole 160-byte records whose CRC matches; a trailing partial
     * record ends the read loop and is dropped. A missing or empty file has length 0 and is left
     * untouched.
     */
    private void checkLogFile() {
	File logFile = new File(logFileName);
	if (logFile.length() > 0) {
	    try {
		BufferedInputStream in = new BufferedInputStream(new FileInputStream(logFileName));
		byte[] buf = new byte[EVTSAVESIZE];
		ByteArrayOutputStream bs = new ByteArrayOutputStream();
		try {
		    while (in.read(buf) == EVTSAVESIZE) {
			if (isValidEvent(buf)) {
			    bs.write(buf);
			} 
		    }
		}finally {
		    in.close();
		}
		bs.flush();
		// The input stream is closed before this point, and opening the output truncates the file,
		// so the rewritten log holds only the valid records.
		FileOutputStream out = new FileOutputStream(logFileName);
		try {
		    out.write(bs.toByteArray());
		}finally {
		    out.close();
		}
		
	    }catch (IOException e) {
		e.printStackTrace();
    }
	}
    }
    
    public void close() {
	try {
	    device.close();
	}catch (Exception e) {
	    System.out.println("Device Handler close");
	}
    }

    /**
     * Maps error code to count; initAllDeviceErrInfo puts an entry only when a count is positive,
     * so a zero count leaves any earlier entry for that code unchanged.
     */
    ConcurrentHashMap errData = new ConcurrentHashMap();
    
    /**
     * Returns -1 for a pair not in CFGPAGES; for example page 0x05, subpage 0x01 gives 0x18, that
     * is 24.
     */
    public int getPageSize(int page, int subpage) {
	int rc=-1;
	for (int i=0; i<CFGPAGES.length; i++) {
	    if (CFGPAGES[i][0] == page && CFGPAGES[i][1]==subpage) {
		rc = CFGPAGES[i][2];
		break;
	    }
	}
	return rc;
    }
    
    /**
     * Builds a log record: source bytes at the start, event index at EVTSIZE, then a CRC32 of the
     * first CHECKOFFSET bytes. isValidEvent recomputes the same CRC. Source bytes longer than
     * EVTSIZE would overlap the index and CRC fields.
     */
    private byte[] getSaveEventByte(Event evt) {
	byte[] rc = new byte[EVTSAVESIZE];
	System.arraycopy(evt.getSourceByte(), 0, rc, 0, evt.getSourceByte().length);
	Tool.setValue(rc, evt.index, EVTSIZE, 4);
        crc.reset();
        crc.update(rc, 0, CHECKOFFSET);
	Tool.setValue(rc, crc.getValue(), CHECKOFFSET, 4);
	return rc;
    }
    
    /**
     * Counts faults into errData: 202 bad disks, 203 logical drives, 208 redundancy status, 205
     * and 204 failed SAFTE devices of type 1 and 2, 206 temperature and 207 voltage readings out
     * of range, and 210 failed type 11 devices.
     */
    void initAllDeviceErrInfo() {
	   int errCnt=0;
	   boolean isRedundantFail = false;
	    ArrayList tmps = device.dataManager.getEIObjects(11);
            for (int i=0; tmps != null && i<tmps.size(); i++) {
		Disk disk = (Disk)tmps.get(i);
		if (!disk.isGood()) {
		    errCnt ++;
		}
	    }
	    if (errCnt > 0) {
		errData.put(new Integer(202), new Integer(errCnt));
	    }
	    errCnt=0;
	    tmps = device.dataManager.getEIObjects(12);
	    for (int i=0; tmps != null && i<tmps.size(); i++) {
		LogicalDrive drive = (LogicalDrive)tmps.get(i);
		// Only the low three status bits count: status 0x0C gives 4 and is counted, while 0x03
		// gives 3 and is not.
		if ((drive.getStatus()&7)>=4) {
		    errCnt ++;
		}
	    }
	    if (errCnt > 0) {
		errData.put(new Integer(203), new Integer(errCnt));
	    }
	    
	    // The unconditional check below sets isRedundantFail for any status other than 17 or 18,
	    // which includes every case this guarded check catches.
	    if (device.getRedundantCfg() !=0 &&
			(device.getRedundantCfg()&7) != 7) {
		int status = device.getPeripheralDeviceStatus().getRedundantStatus() ;
		if (status != 17 &&
		    status != 18) {
		    isRedundantFail = true;
		}
	    }
	    
	    int status = device.getPeripheralDeviceStatus().getRedundantStatus() ;
	    if (status != 17 &&
		status != 18) {
		errData.put(new Integer(208), new Integer(1));
		isRedundantFail = true;
	    }
	    
	    if (device.SAFTEDevices != null) {
		errCnt=0;
		try {
		    Iterator units = device.SAFTEDevices.keySet().iterator();
		    while (units.hasNext()) {
			SAFTEUnit key = (SAFTEUnit)units.next();
			// Iterates a copy of each unit's device list. Each SAFTE section has its own catch, so
			// an exception there discards only that section's partial count and the remaining
			// sections still run.
			CopyOnWriteArrayList values = new CopyOnWriteArrayList();
			values.addAll((CopyOnWriteArrayList)device.SAFTEDevices.get(key));
			Iterator ii = values.iterator();
			while (ii.hasNext()) {
			    SAFTEDevice tmp = (SAFTEDevice)ii.next();
			    if (tmp.typeCode == 1) {
				   // Refreshes tmp from the controller before isFail is read.
				   device.getDeviceStatus(tmp);
				if (tmp.isFail()) {
				    errCnt++;
				}
			    }
			}
		    }
		    if (errCnt > 0) {
			errData.put(new Integer(205), new Integer(errCnt));
		    }
		    
		}catch (ConcurrentModificationException exCm) {
		    System.out.println("ConcurrentModificationException errCnt " +errCnt);
		    exCm.printStackTrace();
		}catch (Exception ex ) {
		   ex.printStackTrace();
		}
		
		errCnt=0;
		try {
		    Iterator units = device.SAFTEDevices.keySet().iterator();
		    while (units.hasNext()) {
			SAFTEUnit key = (SAFTEUnit)units.next();
			CopyOnWriteArrayList values = new CopyOnWriteArrayList();
			values.addAll((CopyOnWriteArrayList)device.SAFTEDevices.get(key));
			Iterator ii = values.iterator();
			while (ii.hasNext()) {
			    SAFTEDevice tmp = (SAFTEDevice)ii.next();
			    if (tmp.typeCode == 2) {
				device.getDeviceStatus(tmp);
				if (tmp.isFail()) {
				    errCnt++;
				}
			    }
			}
		    }
		    if (errCnt > 0) {
			errData.put(new Integer(204), new Integer(errCnt));
		    }
		}catch (ConcurrentModificationException exCm) {
		    System.out.println("ConcurrentModificationException errCnt " +errCnt);
		    exCm.printStackTrace();
		}catch (Exception ex ) {
		   ex.printStackTrace();
		}
		
		errCnt=0;
		try {
		    Iterator units = device.SAFTEDevices.keySet().iterator();
		    while (units.hasNext()) {
			SAFTEUnit key = (SAFTEUnit)units.next();
			CopyOnWriteArrayList values = new CopyOnWriteArrayList();
			values.addAll((CopyOnWriteArrayList)device.SAFTEDevices.get(key));
			Iterator ii = values.iterator();
			while (ii.hasNext()) {
			    SAFTEDevice tmp = (SAFTEDevice)ii.next();
			    if (tmp.typeCode == 3) {
				// Sensor readings are only checked when redundancy has not failed and the owning
				// unit has typeCode 2.
				if (!isRedundantFail && key.typeCode == 2) {
				    device.getDeviceStatus(tmp);
				    // Type 3 devices are cast to TemperatureSensor; a mismatch throws
				    // ClassCastException, which the generic handler catches and which ends this
				    // section.
				    if (!( (TemperatureSensor)tmp).isWithinSafeRange()) {
						errCnt++;
				    }
				}
			    }
			}
		    }
		    if (errCnt > 0) {
			errData.put(new Integer(206), new Integer(errCnt));
		    }
		} catch (ConcurrentModificationException exCm) {
		    System.out.println("ConcurrentModificationException errCnt " +errCnt);
		    exCm.printStackTrace();
		}catch (Exception ex ) {
		    System.out.println("Exception errCnt " +errCnt);
		    ex.printStackTrace();
		}

		errCnt=0;
		try {
		    Iterator units = device.SAFTEDevices.keySet().iterator();
		    while (units.hasNext()) {
			SAFTEUnit key = (SAFTEUnit)units.next();
			CopyOnWriteArrayList values = new CopyOnWriteArrayList();
			values.addAll((CopyOnWriteArrayList)device.SAFTEDevices.get(key));
			Iterator ii = values.iterator();
			while (ii.hasNext()) {
			    SAFTEDevice tmp = (SAFTEDevice)ii.next();
			    if (tmp.typeCode == 5) {
				if (!isRedundantFail && key.typeCode == 2) {
				    device.getDeviceStatus(tmp);
				    if (!( (VoltageSensor)tmp).isWithinSafeRange()) {
						errCnt++;
				    }
				}
			    }
			}
		    }
		    if (errCnt > 0) {
			errData.put(new Integer(207), new Integer(errCnt));
		    }
		}catch (ConcurrentModificationException exCm) {
		    System.out.println("ConcurrentModificationException  errCnt"+errCnt);
		    exCm.printStackTrace();
		}catch (Exception ex ) {
		   System.out.println("Exception errCnt"+errCnt);
		   ex.printStackTrace();
		}
		

		errCnt=0;
		try {
		    Iterator units = device.SAFTEDevices.keySet().iterator();
		    while (units.hasNext()) {
			SAFTEUnit key = (SAFTEUnit)units.next();
			CopyOnWriteArrayList values = new CopyOnWriteArrayList();
			values.addAll((CopyOnWriteArrayList)device.SAFTEDevices.get(key));
			Iterator ii = values.iterator();
			while (ii.hasNext()) {
			    SAFTEDevice tmp = (SAFTEDevice)ii.next();
			    if (tmp.typeCode == 11) {
				if (!isRedundantFail && key.typeCode == 2) {
				    device.getDeviceStatus(tmp);
				    if (tmp.isFail()) {
						errCnt++;
				    }
				}
			    }
			}
		    }
		    if (errCnt > 0) {
			errData.put(new Integer(210), new Integer(errCnt));
		    }
		} catch (ConcurrentModificationException exCm) {
		    System.out.println("ConcurrentModificationException bbu"+errCnt);
		    exCm.printStackTrace();
		}catch (Exception ex ) {
		    System.out.println("Exception bbu"+errCnt);
		   ex.printStackTrace();
		}
		
	    }
	    
    }
    
    /**
     * Creates the log directory if needed and drops corrupt records. It then appends every
     * controller event newer than the last logged record, or all events when the log is empty.
     */
    public void initEvtLog() throws AgentException, EIException, IOException {
	byte[] buffer = new byte[EVTSAVESIZE];
	long logReadPos;
	RandomAccessFile logFile=null;
	long logIndex;
	Event lastEvtInlog;
	long curEvtIndex;
	
	if (!(new File(logFileName).exists())) {
	    (new File(new File(logFileName).getParent())).mkdirs();
	}
	
	checkLogFile();
	
	List lostEvt = new ArrayList();
	
        logFile = new RandomAccessFile(logFileName, "rw");
	try {
	    if (logFile.length() != 0) {
		// After checkLogFile the length is a multiple of 160; a 1600-byte file holds 10 records,
		// and the last one starts at offset 1440.
		long recordCount = logFile.length() / EVTSAVESIZE;
		curEvtIndex = device.getAgent().curEvtIndex;
		logReadPos = (recordCount-1) * EVTSAVESIZE;
		// The agent's curEvtIndex is treated as one past the newest event, so the walk starts one
		// lower.
		curEvtIndex--;
		logFile.seek(logReadPos);
		logFile.read(buffer);
		logIndex = Tool.getLong(buffer, EVTSIZE, 4);
		lastEvtInlog = Event.getEvent(buffer, device.getAgent(),  logIndex);
	    
		// Collect controller events newer than the last one stored in the log
		Event lastEvt = device.getAnEvent(curEvtIndex);
		// An event is newer if its time is later, or if the time is equal and its controller index
		// is higher. Inserting each match at the front keeps lostEvt oldest first. The walk stops
		// at the first older event, a null result or index below 0.
		while (lastEvt != null && 
		       (lastEvt.getTimeInMillSecs() > lastEvtInlog.getTimeInMillSecs() ||
			(lastEvt.getTimeInMillSecs() == lastEvtInlog.getTimeInMillSecs() &&  
			 lastEvt.getControllerEvtIndex() > lastEvtInlog.getControllerEvtIndex()))) {
		    lostEvt.add(0, lastEvt);
		    curEvtIndex--;
		    if (curEvtIndex<0) {
			break;
		    }
		    lastEvt = device.getAnEvent(curEvtIndex);
		}
	    
	    }else {
		lostEvt.addAll(device.getAllEvents());
	    }
	
	    // Records are always appended at the end, after any existing ones.
	    logFile.seek(logFile.length());

	    boolean needadd = false;
	    // The slot suffix is added only when the low three redundancy-config bits are neither 0
	    // nor 7.
	    if ((device.getRedundantCfg() & 7) != 7 && (device.getRedundantCfg() & 7) != 0) {
		needadd = true;
	    }

	    Iterator i = lostEvt.iterator();
	    while (i.hasNext()) {
		Event evt = (Event)i.next();
		// Type 33 events are stored unchanged. For other events, a source above 0 marks the
		// secondary controller; with controller slot 0 the primary is A and the secondary B, and
		// for any other slot the letters swap.
		if (needadd && evt.evtType != 33) {
		    String appd = "";
		    if (evt.Event_getSource() > 0) {
			appd=" (Secondary in slot ";
			if (device.getControllerSlot() == 0) {
			    appd += "B)";
			}else {
			    appd += "A)";
			}
		    }else {
			appd=" (Primary in slot ";
			if (device.getControllerSlot() == 0) {
			    appd += "A)";
			}else {
			    appd += "B)";
			}
		    }
		    evt.appendEvtString(appd);
		}
		System.out.println("save new event:" + evt);
		logFile.write(getSaveEventByte(evt));
	    }
	}finally {
	    logFile.close();
	}
    }
    
     /**
      * Holds the lock on server.allJobs while scanning and matches jobs by the agent's ip and
      * port. A false result ends the polling loop in run.
      */
     public boolean isJobExist() {
	    boolean rc = false;
	    synchronized (server.allJobs) {
		Iterator i = server.allJobs.iterator();
		while (i.hasNext()) {
		    ConnectJob job = (ConnectJob)i.next();
		    if (job.ip.equals(device.getAgent().ip) && job.port == device.getAgent().port) {
			rc = true;
			break;
		    }
		}
		return rc;
	    }
	}

    /**
     * Returns false when the CRC of bytes 0 to 155 differs from the value stored at CHECKOFFSET.
     */
    private boolean isValidEvent(byte[] buf) {
	long storedChk = Tool.getLong(buf, CHECKOFFSET, 4);
	boolean rc=true;
	crc.reset();
	crc.update(buf, 0, CHECKOFFSET);
	long chk = crc.getValue();
	if (chk != storedChk) {
	    rc = false;
	}
	return rc;
    }

    /**
     * Code 114 with type 6 for this uid marks the job failed and sets stop, so run leaves its loop
     * after the current sleep. Code 113 marks the job failed without stopping.
     */
    public void notifyCall(int code, int type, int deviceUID) {
	if (code == 114) {
	    if (type == 6 && deviceUID == uid) {
		 job.pass = false;
		 server.jobModel.fireTableDataChanged();
		 stop = true;
		 System.err.println("Controller down.......");
	    }
	}else if (code == 113) {
	    job.pass = false;
	    server.jobModel.fireTableDataChanged();
	}
    }

    public void run() {
	if (stop) {
	    System.out.println("device handle stop on:" + device.getAgent().ip + ":" + device.uid);
	    return;
	}
	try {
	    device = new Device(ip, port, noConnectDevice.uid, noConnectDevice.deviceID, (byte)4, ssl);
	    device.initControllerPagesData(CFGPAGES);
	    device.initPeripheralDevice();
	    modelName = device.getPage18().getModelName();
	    controllerName = device.getPage18().getControllerName();
	    device.setNotifyHandler(this);
	}catch (Exception e) {
	    job.pass = false;
	    stop = true;
	    try {
		device.close();
	    }catch (Exception ee) {}
	    return;
	}
	    
	try {
	    // initEvtLog runs before addEvtListener, so update cannot append to the log while the
	    // backlog is still being written.
	    device.register();
	    initEvtLog();
	    device.addEvtListener(this);
	    if (mainObj.getDynCfgObj() != null) {
		mainObj.getDynCfgObj().connectedNotify(device.getAgent().ip, device.uid, 1);
	    }
		
	    // An exception from one refresh is caught inside the loop and the next poll still runs.
	    // Exceptions from sleep, isAlive or isJobExist reach the outer catch and end polling.
	    while (!currentThread().isInterrupted() && !stop) {
		Thread.sleep(pingTime);
		device.isAlive();
		if (!isJobExist()) {
		    break;
		}
		System.out.println("alive device " + device.getAgent().ip + ": " + Integer.toHexString(device.uid).toUpperCase());
		try {
		    device.initControllerPagesData();
		    device.initAllChannels();
		    device.initPeripheralDevice();
		    device.initAllSAFTEDevices();
		    device.initAllDisks();
		    device.initAllLogicalDrives();
		    initAllDeviceErrInfo();
		}catch (Exception e) {
		    e.printStackTrace();
		}
		modelName = device.getPage18().getModelName();
		controllerName = device.getPage18().getControllerName();
		    
	    }
	}catch (Exception e) {
	    System.err.println("agent get data fail! " + device.getAgent().ip);
	    server.jobModel.fireTableDataChanged();
	}
	// Cleanup runs after every exit from the loop: it closes the device, removes the uid from
	// server.uids and marks the job failed. It reports state 2 where connect reported 1, and
	// clears mainObj so later update calls skip forwarding.
	try {
	    device.close();
	}catch (Exception e) {}
	server.uids.remove(new Integer(device.uid));
	job.pass = false;
	if (mainObj.getDynCfgObj() != null) {
	    mainObj.getDynCfgObj().connectedNotify(device.getAgent().ip, device.uid, 2);
	}
	mainObj = null;
    }

    /**
     * Page51 and the peripheral status are refreshed first so needadd uses the current redundancy
     * config. arg must be a List of Event; each one is appended to the log and then the whole list
     * goes to mainObj.
     */
    public void update(Observable o, Object arg) {
	boolean needadd = false;
	try {
	    device.refreshEIObjectData(device.getPage51());
	    device.refreshEIObjectData(device.getPeripheralDeviceStatus());

	    if ((device.getRedundantCfg() & 7) != 7 && (device.getRedundantCfg() & 7) != 0) {
		needadd = true;
	    }
	}catch (Exception e) {
	    e.printStackTrace();
	}
	
	    List newEvts = (List)arg;
	    try {
		RandomAccessFile logFile = new RandomAccessFile(logFileName, "rw");
		try {
		    logFile.seek(logFile.length());
		    Iterator i = newEvts.iterator();
		    while (i.hasNext()) {
			Event evt = (Event)i.next();
			if (needadd && evt.evtType != 33) {
			    String appd = "";
			    if (evt.Event_getSource() > 0) {
				appd=" (Secondary in slot ";
				if (device.getControllerSlot() == 0) {
				    appd += "B)";
				}else {
				    appd += "A)";
				}
			    }else {
				appd=" (Primary in slot ";
				if (device.getControllerSlot() == 0) {
				    appd += "A)";
				}else {
				    appd += "B)";
				}
			    }
			    evt.appendEvtString(appd);
			}
			System.out.println("[" + device.getAgent().ip + "] save new event: " + evt);
			logFile.write(getSaveEventByte(evt));
		    }
		}finally {
		    logFile.close();
		}
		System.out.println(mainObj);
		if (mainObj != null) {
		    mainObj.update(device, arg);
		    System.out.println("mainObj update() finished!");
		}
	    }catch (IOException e) { 
		e.printStackTrace();
	    }
    }
}
