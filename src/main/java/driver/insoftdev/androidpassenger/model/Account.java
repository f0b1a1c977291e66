/*
 * Gson-mapped corporate account with its cost centers; the list starts empty rather than null.
 */
package driver.insoftdev.androidpassenger.model;

import java.util.ArrayList;
import java.util.List;

// a corporate account that clients belong to
public class Account
{
    public Integer id_account;
    public String name;
    public List<AccountClientType> account_client_types=new ArrayList<>();
}
