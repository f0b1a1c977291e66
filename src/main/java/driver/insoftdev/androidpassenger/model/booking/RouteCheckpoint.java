/*
 * Plain data. lat and lng are primitives, so an unset checkpoint sits at 0,0 rather than null,
 * while the text fields stay null.
 */
package driver.insoftdev.androidpassenger.model.booking;

// one point of a booking's route, with what the passenger tells the driver about it
public class RouteCheckpoint
{
    public String address;
    public double lat;
    public double lng;
    public String recipient_name;
    public String phone_number;
    public String address_details;
    public String observations;
}
