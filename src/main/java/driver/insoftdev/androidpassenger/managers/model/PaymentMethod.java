package driver.insoftdev.androidpassenger.managers.model;

// a way to pay that the company offers
public class PaymentMethod
{
    public String name;
}
