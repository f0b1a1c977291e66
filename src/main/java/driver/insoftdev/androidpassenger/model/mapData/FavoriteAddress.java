/*
 * Converts between an aliased saved address and a route checkpoint, carrying only the address text
 * and coordinates in each direction.
 */
package driver.insoftdev.androidpassenger.model.mapData;

import driver.insoftdev.androidpassenger.model.booking.RouteCheckpoint;

// an address the client keeps under an alias
public class FavoriteAddress
{
    public Integer id_favorite_address;
    public String address;
    public String alias;
    public double lat;
    public double lng;

    /**
     * Copies the address and coordinates only; id and alias stay null until set, and the
     * checkpoint's contact fields are dropped.
     */
    public FavoriteAddress(RouteCheckpoint addressData)
    {
        address=addressData.address;
        lat=addressData.lat;
        lng=addressData.lng;
    }

    /**
     * Builds a new checkpoint on each call, so editing it leaves this favorite unchanged.
     */
    public RouteCheckpoint toCheckpoint()
    {
        RouteCheckpoint checkpoint=new RouteCheckpoint();
        checkpoint.address=address;
        checkpoint.lat=lat;
        checkpoint.lng=lng;
        return checkpoint;
    }
}
