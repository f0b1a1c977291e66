/*
 * A plain holder with no behaviour; overwrite is an int flag, not a boolean.
 */
package driver.insoftdev.androidpassenger.model.booking;

// a custom charge chosen on a booking (overwrite 1) or dropped (0)
public class CustomCharge
{
    public int overwrite;
    public Double value;
}
