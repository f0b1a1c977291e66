/*
 * Gives an owner one place to collect its NotificationCenter receivers. Each registration wraps
 * the block in a new BroadcastReceiver, remembers it and registers it. unregisterNotifications
 * unregisters every remembered receiver and empties the list, so a second call does nothing.
 * Registering the same name twice adds two receivers and runs both blocks.
 */
package driver.insoftdev.androidpassenger.managers.notification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;

// the notifications one owner listens to, dropped together by unregisterNotifications
public class NotificationObserver
{
    public interface Void extends Function0<Unit>{}

    private final List<BroadcastReceiver> receivers=new ArrayList<>();

    public void registerNotification(String name,Function0<Unit> block)
    {
        // The no-argument block ignores both the JSON and the Intent.
        registerNotification(name,(jsonObject,intent) -> block.invoke());
    }

    // the block gets the Intent's extras as JSON, and the Intent
    public void registerNotification(String name,Function2<JSONObject,Intent,Unit> block)
    {
        BroadcastReceiver receiver=new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context,Intent intent)
            {
                // Example: postNotification(name,"hi") reaches the block as {"message":"hi"}, and
                // a notification without a message gives an empty object.
                block.invoke(extrasToJson(intent.getExtras()),intent);
            }
        };
        receivers.add(receiver);
        NotificationCenter.registerReceiver(receiver,name);
    }

    public void unregisterNotifications()
    {
        for(BroadcastReceiver receiver:receivers) NotificationCenter.unregisterReceiver(receiver);
        receivers.clear();
    }

    private static JSONObject extrasToJson(Bundle extras)
    {
        JSONObject json=new JSONObject();
        if(extras==null) return json;
        for(String key:extras.keySet())
        {
            try
            {
                // JSONObject.wrap turns collections, arrays and maps into JSON values; a value
                // that put rejects is skipped and the other keys still go in.
                json.put(key,JSONObject.wrap(extras.get(key)));
            }
            catch(JSONException ignored){}
        }
        return json;
    }
}
