/*
 * String values of a booking's payment state, matched as exact text.
 */
package driver.insoftdev.androidpassenger.model.enums;

public class CSPaymentStatus
{
    public static final String Paid="Paid";
    public static final String Preauthorized="Preauthorized";
    public static final String Pending="Pending";
}
