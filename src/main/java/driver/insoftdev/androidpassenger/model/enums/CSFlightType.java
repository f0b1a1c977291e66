/*
 * Lower-case strings for a flight's direction, compared as exact text.
 */
package driver.insoftdev.androidpassenger.model.enums;

public class CSFlightType
{
    public static final String Arrival="arrival";
    public static final String Departure="departure";
}
