/*
 * Data for one notification sent from a server template: its name, type, object id and recipients.
 */
package driver.insoftdev.androidpassenger.model;

import org.json.JSONObject;

// a notification the server sends from one of its templates, e.g. an e-mail; to: address -> label
public class SNotification
{
    public String template_name;
    public String template_type;
    public Integer id_object;
    public JSONObject to;
}
