/* Stand-in for the controller library's TemperatureSensor: a failing one is out of its safe range. */
package autoraidclass.SAFTE;

public class TemperatureSensor extends SAFTEDevice {
    public boolean isWithinSafeRange() {
	return !fail;
    }
}
