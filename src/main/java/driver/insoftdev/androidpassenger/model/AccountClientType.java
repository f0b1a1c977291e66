/*
 * A label and value pair for one cost center.
 */
package driver.insoftdev.androidpassenger.model;

// a cost center of a corporate account
public class AccountClientType
{
    public String label;
    public String value;
}
