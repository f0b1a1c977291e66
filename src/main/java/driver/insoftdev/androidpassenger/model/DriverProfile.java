/*
 * Gson-mapped driver answer of TrackingManager.fetchDriverProfile.
 */
package driver.insoftdev.androidpassenger.model;

// a driver with the car they drive
public class DriverProfile
{
    public Integer id_driver_to_car;
    public String name;
    public String phone_number;
    public String car_model;
    public String car_plate;
}
