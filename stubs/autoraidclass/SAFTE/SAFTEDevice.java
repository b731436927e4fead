/*
 * Stand-in for the controller library's enclosure device: a "saft UNIT TYPE ok|fail" line of a
 * controller file. number is its place among those lines; Device.getDeviceStatus sets fail.
 */
package autoraidclass.SAFTE;

public class SAFTEDevice {
    public int typeCode;
    public int number;
    public boolean fail;

    public boolean isFail() {
	return fail;
    }
}
