/* Stand-in for the controller library's enclosure unit: the UNIT of "saft" lines. */
package autoraidclass.SAFTE;

public class SAFTEUnit {
    public int typeCode;
}
