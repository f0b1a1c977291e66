/*
 * Plain data object with no behaviour, filled from the settings response.
 */
package driver.insoftdev.androidpassenger.managers.model;

// an extra text field the company asks its clients for; name is the field's key in the client's JSON
public class CustomClientField
{
    public String label;
    public String name;
}
