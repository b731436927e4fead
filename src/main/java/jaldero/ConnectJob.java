package jaldero;

/**
 * One agent to watch. pass stays true while its controllers are reachable.
 */
public class ConnectJob {
    public String ip;
    public int port;
    /**
     * Starts true; the tests expect a handler to clear it once a controller of this job is down or
     * malformed.
     */
    public boolean pass = true;

    public ConnectJob(String ip, int port) {
	this.ip = ip;
	this.port = port;
    }
}
