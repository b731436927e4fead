/*
 * Stand-in for the notification program that the proxy hands events to, which can't be had
 * here: it prints what it is handed.
 */
package com.infortrend.Jnpc;

import autoraidclass.Device;

import java.util.Iterator;
import java.util.List;

public class NpcMain {
    DynCfg dynCfg = new DynCfg();

    /**
     * arg is the List of the controller's new events.
     */
    public void update(Device device, Object arg) {
	Iterator i = ((List)arg).iterator();
	while (i.hasNext()) {
	    System.out.println("notify " + device.getAgent().ip + " uid " + device.uid + ": " + i.next());
	}
    }

    public DynCfg getDynCfgObj() {
	return dynCfg;
    }
}
