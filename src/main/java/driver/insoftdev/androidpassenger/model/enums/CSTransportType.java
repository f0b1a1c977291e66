/*
 * Lower-case values that TravelService.transport_type is compared against.
 */
package driver.insoftdev.androidpassenger.model.enums;

public class CSTransportType
{
    public static final String Rental="rental";
    public static final String Delivery="delivery";
}
