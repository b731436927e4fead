/* Stand-in for the notification program's connection record: it prints each change. */
package com.infortrend.Jnpc;

public class DynCfg {

    /**
     * state 1: connected, 2: disconnected.
     */
    public void connectedNotify(String ip, int uid, int state) {
	System.out.println("controller " + ip + " uid " + uid + (state == 1 ? " connected" : " disconnected"));
    }
}
