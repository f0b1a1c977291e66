/*
 * A car type offered by a service: its id, display name and passenger count.
 */
package driver.insoftdev.androidpassenger.model.booking;

public class CarType
{
    public Integer id_car_type;
    public String car_type;
    public Integer passengers;
}
