/* Stand-in for the controller library's Battery. */
package autoraidclass.SAFTE;

public class Battery extends SAFTEDevice {
}
