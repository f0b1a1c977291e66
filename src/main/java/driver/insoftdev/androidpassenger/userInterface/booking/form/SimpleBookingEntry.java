/*
 * Pairs a route checkpoint with its role in the route; both fields are public and can change after
 * construction.
 */
package driver.insoftdev.androidpassenger.userInterface.booking.form;

import driver.insoftdev.androidpassenger.model.booking.RouteCheckpoint;

// one point of the route being booked: entryType 0 the pickup, 1 a via point, any other value the dropoff
public class SimpleBookingEntry
{
    public int entryType;
    public RouteCheckpoint routeCheckpoint;

    public SimpleBookingEntry(int entryType,RouteCheckpoint routeCheckpoint)
    {
        this.entryType=entryType;
        this.routeCheckpoint=routeCheckpoint;
    }
}
