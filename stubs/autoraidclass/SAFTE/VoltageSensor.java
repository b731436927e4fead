/* Stand-in for the controller library's VoltageSensor: a failing one is out of its safe range. */
package autoraidclass.SAFTE;

public class VoltageSensor extends SAFTEDevice {
    public boolean isWithinSafeRange() {
	return !fail;
    }
}
