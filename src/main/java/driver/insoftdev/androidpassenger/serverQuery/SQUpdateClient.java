/*
 * Sends a PUT to the client's record with only the fields in settings and stores the error text
 * before the UI-thread callback.
 */
package driver.insoftdev.androidpassenger.serverQuery;

import driver.insoftdev.androidpassenger.serverQuery.base.SQResult;
import driver.insoftdev.androidpassenger.serverQuery.base.ServerQuery;

import org.json.JSONObject;

// stores the given fields of a client on the server
public class SQUpdateClient
{
    /**
     * Null until the request completes.
     */
    public String errorString;

    public void update(Integer id_client,JSONObject settings,SQResult callback)
    {
        ServerQuery query=new ServerQuery(ServerQuery.PUT);
        query.setPath("client/"+id_client);
        query.setPostJson(settings);
        query.start(() ->
        {
            errorString=query.errorString;
            callback.onComplete();
        });
    }
}
