package driver.insoftdev.androidpassenger.model.booking;

// one point of a ride's route
public class RouteCheckpoint
{
    public String address;
    public double lat;
    public double lng;
}
