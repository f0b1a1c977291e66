/*
 * A service definition as plain data. Its lists start empty rather than null, so a new instance
 * can be iterated without a null check. enable_optional_details and driver_tip are int flags.
 */
package driver.insoftdev.androidpassenger.model.booking;

import java.util.ArrayList;
import java.util.List;

// a service the company offers (taxi, rental, delivery), with what a booking of it may carry
public class TravelService
{
    public Integer id_service;
    public String name;
    public String transport_type;
    public int enable_optional_details;
    // keys of AppSettings.getCharge
    public List<String> custom_charges=new ArrayList<>();
    // keys of AppSettings.getCustomBookingField
    public List<String> booking_extra_fields=new ArrayList<>();
    public int driver_tip;
    public List<CarType> car_types=new ArrayList<>();
}
