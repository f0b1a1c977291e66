/*
 * A client's profile as exchanged with the server: contact and address details, sign-in secrets,
 * account membership and wallet amount, held as plain public fields with no behaviour.
 */
package driver.insoftdev.androidpassenger.model.booking;

public class Client
{
    public Integer id_client;
    public Integer id_account;
    public String name;
    public String email;
    public String mobile_number;
    public String street;
    public String city;
    public String postcode;
    public String residence_number;
    public String password;
    public String pin;
    public String referral_code;
    public String account_client_type;
    public int auto_email;
    public Integer disable_notifications;
    public int confirmed;
    public Double wallet;
}
