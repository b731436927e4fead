/*
 * Stand-in for the controller library's event: an "event TIME SOURCE TYPE TEXT" line of a
 * controller file. Its bytes: time (8), controller event index (4), source (4), type (4), text.
 */
package autoraidclass.event;

import autoraidclass.Agent;

import java.nio.ByteBuffer;

public class Event {
    public long index;
    public int evtType;
    int controllerEvtIndex;
    long time;
    int source;
    String text;

    public Event(long index, int controllerEvtIndex, long time, int source, int evtType, String text) {
	this.index = index;
	this.controllerEvtIndex = controllerEvtIndex;
	this.time = time;
	this.source = source;
	this.evtType = evtType;
	this.text = text;
    }

    /**
     * Builds the event back from a log record, whose text ends at byte 152.
     */
    public static Event getEvent(byte[] record, Agent agent, long index) {
	ByteBuffer b = ByteBuffer.wrap(record);
	return new Event(index, b.getInt(8), b.getLong(0), b.getInt(12), b.getInt(16),
			 new String(record, 20, 132).trim());
    }

    public byte[] getSourceByte() {
	byte[] t = text.getBytes();
	ByteBuffer b = ByteBuffer.allocate(Math.min(152, 20 + t.length));
	b.putLong(time).putInt(controllerEvtIndex).putInt(source).putInt(evtType);
	b.put(t, 0, b.remaining());
	return b.array();
    }

    public long getTimeInMillSecs() {
	return time;
    }

    public int getControllerEvtIndex() {
	return controllerEvtIndex;
    }

    public int Event_getSource() {
	return source;
    }

    public void appendEvtString(String s) {
	text += s;
    }

    public String toString() {
	return "#" + index + " " + time + " " + text;
    }
}
