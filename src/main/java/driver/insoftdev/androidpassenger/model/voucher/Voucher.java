/*
 * A voucher stays usable while it is active and its expiry day has not passed, and it describes
 * its discount either as a price or as a percentage.
 */
package driver.insoftdev.androidpassenger.model.voucher;

import driver.insoftdev.androidpassenger.Utilities;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

// a voucher the client holds: a value or a percentage off, until its expiry date; a removed one stays stored, inactive
public class Voucher
{
    public static final String TYPE_VALUE="value";
    public static final String TYPE_PERCENT="percent";

    public Integer id_voucher;
    public String code;
    public String type;
    public Double value;
    // yyyy-MM-dd, null = never expires
    public String expiry_date;
    public boolean active=true;

    public boolean isValidVoucher()
    {
        // yyyy-MM-dd strings sort by text in date order, so a voucher expiring today still passes.
        // Locale.US keeps the digits ASCII.
        return active && (expiry_date==null || expiry_date.compareTo(new SimpleDateFormat("yyyy-MM-dd",Locale.US).format(new Date()))>=0);
    }

    public String getValueDescription()
    {
        // Any type other than value, including null, is shown as a percentage; for example, 10.0
        // becomes 10.0%.
        return TYPE_VALUE.equals(type)?Utilities.formatPrice(value):value+"%";
    }
}
