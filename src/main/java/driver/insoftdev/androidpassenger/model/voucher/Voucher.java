package driver.insoftdev.androidpassenger.model.voucher;

public class Voucher
{
    // a voucher worth an amount of money; the other type is a percentage
    public static final String TYPE_VALUE="value";
}
