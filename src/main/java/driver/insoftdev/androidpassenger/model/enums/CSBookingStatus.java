/*
 * String values a booking's status field takes. The text of each constant equals its name, so it
 * can be compared with equals against server data.
 */
package driver.insoftdev.androidpassenger.model.enums;

public class CSBookingStatus
{
    public static final String Unallocated="Unallocated";
    public static final String Allocated="Allocated";
    public static final String Confirmed="Confirmed";
    // driver on the way
    public static final String DOW="DOW";
    // driver at pickup
    public static final String DAP="DAP";
    // passenger on board
    public static final String POB="POB";
    public static final String Done="Done";
}
