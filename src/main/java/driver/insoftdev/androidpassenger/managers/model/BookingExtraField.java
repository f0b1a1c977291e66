/*
 * Describes an extra booking field from the settings: its label, its type, the values a "single"
 * field offers and whether it is mandatory.
 */
package driver.insoftdev.androidpassenger.managers.model;

import java.util.ArrayList;
import java.util.List;

// an extra field the company asks for on a booking: free text, or one of its values
public class BookingExtraField
{
    public static final String TypeSingle="single";

    public String label;
    public String type=TypeSingle;
    public List<String> values=new ArrayList<>();
    public int mandatory;
}
