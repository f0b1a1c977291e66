/*
 * Plain public fields with no behaviour; value may be null because it is a Double.
 */
package driver.insoftdev.androidpassenger.model.booking;

// a custom charge as the company's settings offer it
public class CustomChargeLabel
{
    public int enabled;
    public String label;
    public Double value;
}
