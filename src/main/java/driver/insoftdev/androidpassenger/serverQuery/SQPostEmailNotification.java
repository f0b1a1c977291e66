/*
 * Builds a JSON body from a notification's template name, type, object id and recipient, posts it,
 * and records the error text before calling back on the UI thread.
 */
package driver.insoftdev.androidpassenger.serverQuery;

import android.content.Context;

import driver.insoftdev.androidpassenger.model.SNotification;
import driver.insoftdev.androidpassenger.serverQuery.base.SQResult;
import driver.insoftdev.androidpassenger.serverQuery.base.ServerQuery;

import org.json.JSONException;
import org.json.JSONObject;

// asks the server to send an e-mail from one of its templates
public class SQPostEmailNotification
{
    private final Context context;
    public String errorString;

    public SQPostEmailNotification(Context context)
    {
        this.context=context;
    }

    public void Start(SNotification notification,SQResult callback)
    {
        ServerQuery query=new ServerQuery(context,ServerQuery.POST);
        query.setPath("notification/send_email_template");
        try
        {
            // JSONObject.put with a null value removes the key, so any unset notification field is
            // simply missing from the body.
            query.setPostJson(new JSONObject().put("template_name",notification.template_name)
                    .put("template_type",notification.template_type).put("id_object",notification.id_object)
                    .put("to",notification.to));
        }
        catch(JSONException ignored){}
        query.start(() ->
        {
            errorString=query.errorString;
            callback.onComplete();
        });
    }
}
