/*
 * Keeps one Socket.IO connection per signed-in client and turns its three events into app state on
 * the main thread. Booking pushes are posted on NotificationCenter, may start automatic tracking
 * and may settle the pending automatic-dispatch wait. Nearby-driver lists replace AccountManager's
 * list, and chat messages join a per-booking Conversation and raise a local notification.
 * initSocketIO must run before any send, since sendChatMessage emits on the socket it creates. The
 * dispatch wait is one callback plus one booking id: fetchADBookingDriverForBooking sets it,
 * updateADBooking retargets it, and disableADListener or the first matching push clears it.
 */
package driver.insoftdev.androidpassenger.managers.notification;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;

import androidx.core.app.NotificationChannelCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import driver.insoftdev.androidpassenger.R;
import driver.insoftdev.androidpassenger.managers.AccountManager;
import driver.insoftdev.androidpassenger.managers.DefaultsManager;
import driver.insoftdev.androidpassenger.managers.GPSManager;
import driver.insoftdev.androidpassenger.managers.Localization;
import driver.insoftdev.androidpassenger.managers.appSettings.AppSettings;
import driver.insoftdev.androidpassenger.managers.notification.chat.Conversation;
import driver.insoftdev.androidpassenger.managers.notification.chat.Message;
import driver.insoftdev.androidpassenger.managers.payment.PaymentManager;
import driver.insoftdev.androidpassenger.managers.tracking.TrackingManager;
import driver.insoftdev.androidpassenger.model.DriverProfile;
import driver.insoftdev.androidpassenger.model.NotificationTemplate;
import driver.insoftdev.androidpassenger.model.booking.Booking_Obj;
import driver.insoftdev.androidpassenger.model.booking.RouteCheckpoint;
import driver.insoftdev.androidpassenger.serverQuery.base.SQResult;
import driver.insoftdev.androidpassenger.serverQuery.base.gsonUtils.CustomGson;
import driver.insoftdev.androidpassenger.userInterface.chat.ChatConversationDialogFragment;

import com.google.gson.reflect.TypeToken;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import io.socket.client.IO;
import io.socket.client.Socket;

// the server's push over Socket.IO: each push about a booking is posted on NotificationCenter under its template
// name; the automatic-dispatch listener waits for the driver who takes one booking
public class SNotificationManager
{
    /**
     * Settled once per wait: success is true with the driver's id_driver_to_car when a driver
     * template arrives, and false with a null id on SMSCancelled; notificationName is the template
     * that settled it.
     */
    public interface ADDriverCallback
    {
        void onComplete(boolean success,Integer id_driver_to_car,String notificationName);
    }

    private static final SNotificationManager instance=new SNotificationManager();
    /**
     * The templates that mean a driver has the booking: they may start automatic tracking and they
     * settle the dispatch wait with success.
     */
    private static final List<String> driverTemplates=Arrays.asList(NotificationTemplate.ScreenConfirm,
            NotificationTemplate.ScreenDOW,NotificationTemplate.ScreenDAP,NotificationTemplate.ScreenPOB);
    private final NotificationObserver notificationObserver=new NotificationObserver();
    private Socket socket;
    /**
     * The auth map the current socket was opened with; initSocketIO compares it to tell a repeated
     * call from a new client.
     */
    private Map<String,String> socketClient;
    /**
     * adCallback and adBookingId are set and cleared together; received only acts on the wait when
     * both are non-null and the id equals the push's id_booking.
     */
    private ADDriverCallback adCallback;
    private Integer adBookingId;
    // chat: one conversation per booking
    private final Map<Integer,Conversation> conversations=new HashMap<>();

    public static SNotificationManager getInstance()
    {
        return instance;
    }

    // connects as the signed-in client, again after another client signed in, until logout
    public void initSocketIO()
    {
        // singletonMap compares by content, so a second call for the same id_client, e.g.
        // {id_client=42}, equals socketClient and returns without reconnecting.
        Map<String,String> client=Collections.singletonMap("id_client",String.valueOf(AccountManager.getInstance().client.id_client));
        if(socket!=null && client.equals(socketClient)) return;
        // another client signed in: the previous client's socket and chats end, the logout listener stays
        boolean replaced=socket!=null;
        if(replaced)
        {
            socket.disconnect();
            conversations.clear();
        }
        IO.Options options=new IO.Options();
        options.auth=socketClient=client;
        // options.auth sends the id_client map with the connection, and the server address is read
        // from the app's string resource.
        socket=IO.socket(java.net.URI.create(AppSettings.getDefaultContext().getString(R.string.server_url)),options);
        // Socket.IO calls listeners on its own thread, so every handler hops to the main looper
        // before touching app state; the casts expect a JSONObject as the first argument.
        socket.on("notification",args -> new Handler(Looper.getMainLooper()).post(() -> received((JSONObject)args[0])));
        // Each nearby_drivers event replaces the whole list rather than merging into it.
        socket.on("nearby_drivers",args -> new Handler(Looper.getMainLooper()).post(() -> AccountManager.getInstance().nearbyDrivers=
                CustomGson.get().fromJson(args[0].toString(),new TypeToken<List<DriverProfile>>(){}.getType())));
        socket.on("chat_message",args -> new Handler(Looper.getMainLooper()).post(() -> receivedChat((JSONObject)args[0])));
        socket.connect();
        // The logout handler is registered only on a first connect; after a client switch the
        // earlier registration is still in place and acts on whatever socket the field holds then.
        if(!replaced) notificationObserver.registerNotification(NotificationCenter.CSNotificationAccountManagerLogout,() ->
        {
            // Unregistering first means the next initSocketIO, which finds socket null and so
            // replaced false, registers a fresh logout handler instead of a duplicate.
            notificationObserver.unregisterNotifications();
            socket.disconnect();
            socket=null;
            conversations.clear();
            return null;
        });
    }

    private void received(JSONObject push)
    {
        // optString gives "" and optInt gives 0 when a key is missing, so a push without
        // id_booking reads as booking 0.
        String name=push.optString("template_name");
        int id_booking=push.optInt("id_booking");
        // Every push is posted, whatever its template, before tracking or the dispatch wait look
        // at it.
        NotificationCenter.postNotification(name,push.toString());
        // The null checks come first because comparing the Integer adBookingId with an int unboxes
        // it.
        boolean waitingForDriver=adCallback!=null && adBookingId!=null && adBookingId==id_booking;
        // automatic tracking of a booking that got its driver; a payment going on or to follow tracks it when it ends
        if(driverTemplates.contains(name) && !TrackingManager.getInstance().isTracking() && AppSettings.getInstance().CSTrackingEnabled
                && DefaultsManager.readBoolFromFile("CSAutoTracking",true))
        {
            // The CSAutoTracking preference counts as on when never saved, and a booking already
            // being tracked is never replaced by a push; while the dispatch wait is open the
            // booking is handed to PaymentManager instead of being tracked at once.
            if(PaymentManager.isPaymentOngoing() || waitingForDriver) PaymentManager.setPendingTrackedBooking(id_booking);
            else TrackingManager.getInstance().trackBookingWithId(id_booking,errorString -> {});
        }
        if(!waitingForDriver) return;
        // The callback is copied before disableADListener clears the field, so it still runs, and
        // a new wait started from inside onComplete survives because the clearing has already
        // happened.
        ADDriverCallback callback=adCallback;
        // Any other template, e.g. ScreenUpdate, leaves the wait open.
        if(driverTemplates.contains(name))
        {
            disableADListener();
            callback.onComplete(true,push.optInt("id_driver_to_car"),name);
        }
        else if(name.equals(NotificationTemplate.SMSCancelled))
        {
            disableADListener();
            callback.onComplete(false,null,name);
        }
    }

    // answers once: the driver who took the booking, or failure when the booking is cancelled
    public void fetchADBookingDriverForBooking(Booking_Obj booking,ADDriverCallback callback)
    {
        // A second call replaces the earlier callback without ever answering it.
        adCallback=callback;
        adBookingId=booking.Booking.id_booking;
    }

    // the booking as posted, with its id
    public void updateADBooking(Booking_Obj booking)
    {
        // Keeps the current callback and only moves the wait to the booking's present id.
        adBookingId=booking.Booking.id_booking;
    }

    public void disableADListener()
    {
        adCallback=null;
        adBookingId=null;
    }

    /**
     * Creates the conversation on first use; a null id_user keeps the one already known, so the
     * client's own sends, which pass null, don't overwrite the driver learned from a received
     * message.
     */
    public Conversation getConversation(Integer id_booking,Integer id_user)
    {
        Conversation conversation=conversations.get(id_booking);
        if(conversation==null) conversations.put(id_booking,conversation=new Conversation(id_booking));
        if(id_user!=null) conversation.id_user=id_user;
        return conversation;
    }

    public void sendChatMessage(Conversation conversation,String text)
    {
        // The message is added and CSChatMessagesUpdated is posted before the emit, so it shows in
        // the chat even if turning it into JSON fails.
        Message message=new Message();
        message.id_booking=conversation.id_booking;
        message.id_user=conversation.id_user;
        message.message=text;
        message.from_client=true;
        conversation.messages.add(message);
        NotificationCenter.postNotification(NotificationCenter.CSChatMessagesUpdated);
        try
        {
            // The JSONException from re-parsing Gson's output is dropped; the message stays in the
            // conversation either way.
            socket.emit("chat_message",new JSONObject(CustomGson.get().toJson(message)));
        }
        catch(JSONException ignored){}
    }

    // the client's walking time to the booking's pickup, sent to its driver
    public void sendPickupETA(Booking_Obj booking,SQResult callback)
    {
        // The lambda always sends a message and then calls callback: the unknown-ETA text when no
        // fix came, the minutes otherwise.
        GPSManager.getInstance().fetchCurrentLocation((location,errorString) ->
        {
            String text=Localization.capitalizedSentence(R.string.my_pickup_eta_is_unknown);
            if(location!=null)
            {
                // RouteCheckpoints keeps the pickup first, hence index 0.
                RouteCheckpoint pickup=booking.RouteCheckpoints.get(0);
                float[] meters=new float[1];
                Location.distanceBetween(location.getLatitude(),location.getLongitude(),pickup.lat,pickup.lng,meters);
                // Straight-line metres divided by 80 metres a minute, rounded: 1,000 m gives
                // Math.round(12.5) = 13 minutes.
                text=String.format(Localization.capitalizedSentence(R.string.my_pickup_eta_is_X_minutes),Math.round(meters[0]/80));
            }
            sendChatMessage(getConversation(booking.Booking.id_booking,null),text);
            callback.onComplete();
        });
    }

    // a driver's message (intent_type 18) or pickup ETA request (17); its local notification opens the chat
    private void receivedChat(JSONObject push)
    {
        // Gson reads the push into Message; keys with no matching field, such as intent_type, are
        // left out of it.
        Message message=CustomGson.get().fromJson(push.toString(),Message.class);
        getConversation(message.id_booking,message.id_user).messages.add(message);
        NotificationCenter.postNotification(NotificationCenter.CSChatMessagesUpdated);
        // A push without intent_type counts as a plain message, 18.
        int intentType=push.optInt("intent_type",18);
        // A plain message while the chat is open needs no notification; a pickup ETA request, 17,
        // always notifies.
        if(intentType==18 && ChatConversationDialogFragment.Companion.isShowing()) return;
        Context context=AppSettings.getDefaultContext();
        // The extras let the default activity open this booking's chat with the right intent type
        // when the notification is tapped.
        Intent intent=new Intent(context,AppSettings.getDefaultActivity().getClass()).putExtra("notificationID",message.id_booking)
                .putExtra("intent_type",intentType).putExtra("chatMessage",push.toString());
        NotificationManagerCompat manager=NotificationManagerCompat.from(context);
        // Creating a channel that already exists with the same id adds nothing new, so it is done
        // on every message.
        manager.createNotificationChannel(new NotificationChannelCompat.Builder("chat",NotificationManagerCompat.IMPORTANCE_HIGH)
                .setName(Localization.capitalizeEachWord(R.string.chat)).build());
        // The booking id serves as both the notification id and the PendingIntent request code, so
        // a newer message about the same booking replaces its notification, and
        // FLAG_UPDATE_CURRENT refreshes the extras instead of keeping the old ones.
        manager.notify(message.id_booking,new NotificationCompat.Builder(context,"chat").setSmallIcon(R.drawable.generic_logo)
                .setContentTitle(Localization.capitalizeEachWord(R.string.chat)).setContentText(message.message).setAutoCancel(true)
                .setContentIntent(PendingIntent.getActivity(context,message.id_booking,intent,
                        PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE)).build());
    }
}
