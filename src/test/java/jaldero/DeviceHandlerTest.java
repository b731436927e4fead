package jaldero;

import autoraidclass.Device;

import com.infortrend.Jnpc.DynCfg;
import com.infortrend.Jnpc.NpcMain;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.RandomAccessFile;
import java.util.List;
import java.util.TreeMap;
import java.util.Vector;
import java.util.zip.CRC32;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import tool.Tool;

/**
 * Each test writes controller UID behind the agent 127.0.0.1:UID in an agents folder of its own
 * and connects it through JaldeRo's add, as the program does.
 */
public class DeviceHandlerTest {
    /**
     * The folder is fresh for each test and deleted afterwards.
     */
    @Rule
    public TemporaryFolder agents = new TemporaryFolder();
    /**
     * JUnit builds a new instance per test, so jobs and uids never carry over between tests.
     */
    JaldeRo server = new JaldeRo();
    // What the notification program is handed: event lists and "state N" of connectedNotify
    List notified = new Vector();

    @Before
    public void setUp() {
	// This must be set before any add, because the agent's folder is resolved from this property.
	System.setProperty("agents", agents.getRoot().getPath());
	// Logs live under the working directory and outlive runs, so they are cleared to let each test
	// start from an empty log. A missing folder gives null, which the loop guards against.
	File[] logs = new File("proxy/log/127.0.0.1").listFiles();
	for (int i=0; logs != null && i<logs.length; i++) {
	    logs[i].delete();
	}
	// Replaced before any add, because add hands server.main to each handler it creates.
	server.main = new NpcMain() {
		public void update(Device device, Object arg) {
		    notified.add(arg.toString());
		}

		public DynCfg getDynCfgObj() {
		    return new DynCfg() {
			    public void connectedNotify(String ip, int uid, int state) {
				notified.add("state " + state);
			    }
			};
		}
	    };
    }

    /**
     * Appends lines to the controller's file, adds its job and returns its handler, or null when
     * it has ended already.
     */
    DeviceHandler connect(int uid, String lines) throws Exception {
	// Lines are appended, so a second connect for the same uid extends that controller's earlier
	// lines.
	write(uid, lines);
	server.command("add 127.0.0.1 " + uid);
	Thread[] threads = new Thread[10];
	int n = server.handlers.enumerate(threads);
	for (int i=0; i<n; i++) {
	    if (threads[i].getName().equals("127.0.0.1:" + uid)) {
		((DeviceHandler)threads[i]).pingTime = 100;
		return (DeviceHandler)threads[i];
	    }
	}
	// The result is null when the handler has already left the group, or was never created.
	return null;
    }

    void write(int uid, String lines) throws Exception {
	// The folder is named IP_PORT with the port equal to the uid, so each test's agent lists only
	// its own controller.
	File folder = new File(agents.getRoot(), "127.0.0.1_" + uid);
	folder.mkdirs();
	FileWriter out = new FileWriter(new File(folder, uid + ".txt"), true);
	out.write(lines);
	out.close();
    }

    /**
     * ISO-8859-1 maps each byte to one char, so the string length equals the byte count compared
     * against multiples of EVTSAVESIZE.
     */
    static String log(int uid) throws Exception {
	RandomAccessFile in = new RandomAccessFile("proxy/log/127.0.0.1/" + uid + ".log", "r");
	byte[] buf = new byte[(int)in.length()];
	in.readFully(buf);
	in.close();
	return new String(buf, "ISO-8859-1");
    }

    /**
     * Polls up to 300 times at 50 ms each, about 15 s, and then asserts so a failure shows what
     * was seen.
     */
    static void waitFor(Object watched, String s) throws InterruptedException {
	for (int i=0; i<300 && watched.toString().indexOf(s) < 0; i++) {
	    Thread.sleep(50);
	}
	assertTrue(s + " in " + watched, watched.toString().indexOf(s) >= 0);
    }

    @Test
    public void connectLogsEventsAndRemoveEndsHandler() throws Exception {
	DeviceHandler h = connect(11, "redundant 1\nslot 0\nevent 1 0 1 boot\nevent 2 1 1 fan\nevent 3 1 33 sync\n");
	waitFor(notified, "state 1");
	assertEquals(3 * DeviceHandler.EVTSAVESIZE, log(11).length());
	// With slot 0, source 0 is expected as Primary in slot A and source 1 as Secondary in slot B.
	// The type-33 event gets no suffix and is followed by NUL padding.
	assertTrue(log(11).matches("(?s).*boot \\(Primary in slot A\\).*fan \\(Secondary in slot B\\).*sync\0.*"));
	assertEquals(0x6C, h.getPageSize(0x01, 0x08));
	assertEquals(-1, h.getPageSize(0x01, 0x01));

	// Removing the job is expected to end the handler within 15 s, free uid 11, clear pass and
	// report state 2.
	server.command("remove 127.0.0.1 11");
	h.join(15000);
	assertFalse(h.isAlive());
	assertFalse(server.uids.contains(new Integer(11)));
	assertFalse(h.job.pass);
	assertTrue(notified.contains("state 2"));

	// Reconnected after more events, the log gets only those, oldest first.
	notified.clear();
	// "slot 1" swaps the slots: source 1 now reads slot A and source 0 slot B. The log grows from
	// 3 to 5 records, adding only events 4 and 5.
	connect(11, "slot 1\nevent 4 1 1 disk\nevent 5 0 1 psu\n");
	waitFor(notified, "state 1");
	assertEquals(5 * DeviceHandler.EVTSAVESIZE, log(11).length());
	assertTrue(log(11).matches("(?s).*sync\0.*disk \\(Secondary in slot A\\).*psu \\(Primary in slot B\\).*"));
    }

    /**
     * Text goes at byte 20, and a CRC32 of the bytes before CHECKOFFSET is stored there low byte
     * first. Passing valid false adds 1 so the check fails.
     */
    static byte[] record(String text, boolean valid) {
	byte[] rc = new byte[DeviceHandler.EVTSAVESIZE];
	System.arraycopy(text.getBytes(), 0, rc, 20, text.length());
	CRC32 crc = new CRC32();
	crc.update(rc, 0, DeviceHandler.CHECKOFFSET);
	Tool.setValue(rc, crc.getValue() + (valid ? 0 : 1), DeviceHandler.CHECKOFFSET, 4);
	return rc;
    }

    @Test
    public void connectDropsBadAndPartialRecords() throws Exception {
	// The log holds keep1, a record with a bad checksum, keep2 and 10 stray bytes. Only the two
	// valid whole records are expected to remain.
	new File("proxy/log/127.0.0.1").mkdirs();
	FileOutputStream out = new FileOutputStream("proxy/log/127.0.0.1/12.log");
	out.write(record("keep1", true));
	out.write(record("bad", false));
	out.write(record("keep2", true));
	out.write(new byte[10]);
	out.close();
	connect(12, "redundant 0\n");
	waitFor(notified, "state 1");
	assertEquals(2 * DeviceHandler.EVTSAVESIZE, log(12).length());
	assertTrue(log(12).matches("(?s).*keep1.*keep2.*"));
    }

    @Test
    public void newEventIsLoggedAndHandedOn() throws Exception {
	connect(13, "event 1 0 1 boot\n");
	waitFor(notified, "state 1");
	// Written after connecting, so the event must arrive through the handler's polling and become
	// the second record.
	write(13, "event 2 0 1 fan\n");
	waitFor(notified, "fan");
	assertEquals(2 * DeviceHandler.EVTSAVESIZE, log(13).length());
	assertTrue(log(13).indexOf("fan") > DeviceHandler.EVTSAVESIZE);
    }

    @Test
    public void refreshCountsFailures() throws Exception {
	String parts = "disk good\ndisk bad\nld 3\nld 4\nld 11\nsaft 1 1 fail\nsaft 1 2 fail\nsaft 1 3 fail\n"
	    + "saft 2 2 ok\nsaft 2 3 fail\nsaft 2 5 fail\nsaft 2 11 fail\n";
	DeviceHandler good = connect(14, "peripheral 17\n" + parts);
	DeviceHandler failed = connect(15, "peripheral 0\n" + parts);
	// Waits for the last key each map should reach, since counts are filled on the handler thread.
	// TreeMap gives a fixed key order for comparison.
	waitFor(good.errData, "210=");
	assertEquals("{202=1, 203=1, 204=1, 205=1, 206=1, 207=1, 210=1}", new TreeMap(good.errData).toString());
	// A redundant failure leaves the temperature, voltage and battery counts out.
	waitFor(failed.errData, "204=");
	assertEquals("{202=1, 203=1, 204=1, 205=1, 208=1}", new TreeMap(failed.errData).toString());
    }

    @Test
    public void notifyCallStopsOnlyForOwnControllerDown() throws Exception {
	DeviceHandler h = connect(16, "event 1 0 1 boot\n");
	waitFor(notified, "state 1");
	// Uid 17 is not this controller, so nothing should change. Code 113 for uid 16 clears pass
	// without stopping.
	h.notifyCall(114, 6, 17);
	assertTrue(h.job.pass);
	assertFalse(h.stop);
	h.notifyCall(113, 0, 16);
	assertFalse(h.job.pass);
	assertFalse(h.stop);

	// pass is reset so the later assertFalse shows that deleting the file cleared it again.
	h.job.pass = true;
	new File(agents.getRoot(), "127.0.0.1_16/16.txt").delete();
	waitFor(notified, "state 2");
	assertTrue(h.stop);
	assertFalse(h.job.pass);
    }

    @Test
    public void malformedControllerFailsJob() throws Exception {
	// "many" breaks the line form, so reading fails. The handler may already be gone, which is why
	// h can be null.
	DeviceHandler h = connect(17, "redundant many\n");
	if (h != null) {
	    h.join(15000);
	}
	assertFalse(((ConnectJob)server.allJobs.get(0)).pass);
	assertFalse(notified.contains("state 1"));
    }
}
