/*
 * Runs a console proxy that reads commands from standard input until it ends, then exits the JVM.
 * Each line goes to command, which turns it into add, remove or list. add asks an agent for its
 * controllers, records one ConnectJob for that agent and creates one DeviceHandler per controller
 * whose uid no earlier add has claimed. The uids set is how repeated controllers are skipped. list
 * reads the jobs through jobModel and prints every live thread of the handlers group as a
 * DeviceHandler.
 */
package jaldero;

import autoraidclass.Agent;
import autoraidclass.Device;

import com.infortrend.Jnpc.NpcMain;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.swing.table.AbstractTableModel;

/**
 * The proxy: reads typed commands and runs one DeviceHandler for each controller behind the
 * agents it watches.
 */
public class JaldeRo {
    /**
     * The order matches getValueAt: column 0 is ip, 1 is port, and any other index gives pass.
     */
    static final String[] COLUMNS = new String[] {"ip", "port", "pass"};

    /**
     * Iterating a synchronized wrapper is not itself synchronized, which is why remove holds this
     * list's lock while it walks the jobs.
     */
    List allJobs = Collections.synchronizedList(new ArrayList());
    /**
     * Uids of controllers that have a handler. add skips a uid already here, so re-adding an agent
     * or listing a controller under two agents creates no second handler.
     */
    Set uids = Collections.synchronizedSet(new HashSet());
    NpcMain main = new NpcMain();
    ThreadGroup handlers = new ThreadGroup("handlers");

    /**
     * Rows are read live from allJobs, so a job added or removed between calls shifts the row
     * numbers list is walking.
     */
    AbstractTableModel jobModel = new AbstractTableModel() {
	    public int getRowCount() {
		return allJobs.size();
	    }

	    public int getColumnCount() {
		return COLUMNS.length;
	    }

	    public String getColumnName(int column) {
		return COLUMNS[column];
	    }

	    public Object getValueAt(int row, int column) {
		ConnectJob job = (ConnectJob)allJobs.get(row);
		if (column == 0) {
		    return job.ip;
		}else if (column == 1) {
		    return new Integer(job.port);
		}
		return new Boolean(job.pass);
	    }
	};

    /**
     * System.exit ends the JVM once input ends, whatever handler threads are still running.
     */
    public static void main(String[] args) throws IOException {
	JaldeRo server = new JaldeRo();
	BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
	String line;
	while ((line = in.readLine()) != null) {
	    server.command(line);
	}
	System.exit(0);
    }

    void command(String line) {
	// After trim, an empty line splits to a single empty word, which falls through to the usage
	// message.
	String[] w = line.trim().split("\\s+");
	try {
	    if (w[0].equals("add") && (w.length == 3 || w.length == 4 && w[3].equals("ssl"))) {
		add(w[1], Integer.parseInt(w[2]), w.length == 4);
	    }else if (w[0].equals("remove") && w.length == 3) {
		remove(w[1], Integer.parseInt(w[2]));
	    }else if (w[0].equals("list") && w.length == 1) {
		list();
	    }else {
		System.out.println("usage: add IP PORT [ssl] | remove IP PORT | list");
	    }
	}catch (Exception e) {
	    System.out.println("error: " + e.getMessage());
	}
    }

    /**
     * Starts a handler for each controller behind the agent that has none yet.
     */
    void add(String ip, int port, boolean ssl) throws Exception {
	// Devices are fetched first, so a failing agent throws before any job is recorded.
	List devices = new Agent(ip, port).getDevices();
	ConnectJob job = new ConnectJob(ip, port);
	// The job is recorded even when every controller already has a handler, so list still shows
	// it.
	allJobs.add(job);
	Iterator i = devices.iterator();
	while (i.hasNext()) {
	    Device device = (Device)i.next();
	    // Set.add returns false for a uid already present. Every new handler shares this one job.
	    if (uids.add(new Integer(device.uid))) {
		new DeviceHandler(main, ip, port, ssl, device, handlers, job, this);
	    }
	}
    }

    /**
     * Only the first job matching ip and port is dropped from allJobs.
     */
    void remove(String ip, int port) {
	synchronized (allJobs) {
	    Iterator i = allJobs.iterator();
	    while (i.hasNext()) {
		ConnectJob job = (ConnectJob)i.next();
		if (job.ip.equals(ip) && job.port == port) {
		    i.remove();
		    return;
		}
	    }
	}
	// Reached only when no job matched, because a match returns early.
	System.out.println("error: no job " + ip + ":" + port);
    }

    void list() {
	for (int row=0; row<jobModel.getRowCount(); row++) {
	    String s = "job";
	    for (int column=0; column<jobModel.getColumnCount(); column++) {
		s += " " + jobModel.getColumnName(column) + "=" + jobModel.getValueAt(row, column);
	    }
	    System.out.println(s);
	}
	// activeCount is only an estimate, so just the n entries that enumerate actually filled are
	// printed.
	Thread[] threads = new Thread[handlers.activeCount()];
	int n = handlers.enumerate(threads);
	for (int i=0; i<n; i++) {
	    DeviceHandler h = (DeviceHandler)threads[i];
	    System.out.println("handler " + h.getName() + " model=" + h.modelName + " name=" + h.controllerName
			       + " errors=" + h.errData);
	}
    }
}
