/*
 * Describes how a client signs in and serialises that as the JSON body of a login request. E-mail
 * sign-in is the default type; the account factory switches to the corporate-account type and
 * supplies identity fields instead of a password.
 */
package driver.insoftdev.androidpassenger.serverQuery.base;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginCredentials
{
    public static final String TypeEmail="email";
    public static final String TypeAccount="account";
    public static final String TypeGoogle="google";

    public String type=TypeEmail;
    public String email;
    public String password;
    public String phone;
    public String name;
    public Integer id_account;

    /**
     * Leaves type at TypeEmail; phone, name and id_account stay null.
     */
    public static LoginCredentials email(String email,String password)
    {
        LoginCredentials credentials=new LoginCredentials();
        credentials.email=email;
        credentials.password=password;
        return credentials;
    }

    // the account deep link: the client of a corporate account, known by e-mail
    public static LoginCredentials account(String email,String phone,String name,Integer idAccount)
    {
        LoginCredentials credentials=new LoginCredentials();
        credentials.type=TypeAccount;
        credentials.email=email;
        credentials.phone=phone;
        credentials.name=name;
        credentials.id_account=idAccount;
        return credentials;
    }

    public JSONObject toJson() throws JSONException
    {
        // JSONObject.put drops keys whose value is null, so an e-mail login sends only type, email
        // and password.
        return new JSONObject().put("type",type).put("email",email).put("password",password)
                .put("mobile_number",phone).put("name",name).put("id_account",id_account);
    }
}
