/*
 * Holds the one booking the passenger is building, together with its travel service and payment
 * method, and sends bookings to the server to be priced, stored or cancelled. Setters that change
 * the price, a custom charge or a tip, ask for a new price at once; the result is merged into the
 * booking and announced through NotificationCenter. Every pricing or posting request is built by
 * bookingsQuery, which needs a logged-in client in AccountManager. resetAllBookingData starts a
 * fresh booking, and the constructor runs it.
 */
package driver.insoftdev.androidpassenger.managers;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.widget.ImageView;

import driver.insoftdev.androidpassenger.R;
import driver.insoftdev.androidpassenger.Utilities;
import driver.insoftdev.androidpassenger.interfaces.QueryCallback;
import driver.insoftdev.androidpassenger.interfaces.StringCallback;
import driver.insoftdev.androidpassenger.managers.appSettings.AppSettings;
import driver.insoftdev.androidpassenger.managers.model.PaymentMethod;
import driver.insoftdev.androidpassenger.managers.notification.GlobalNotifier;
import driver.insoftdev.androidpassenger.managers.notification.NotificationCenter;
import driver.insoftdev.androidpassenger.model.booking.Booking_Obj;
import driver.insoftdev.androidpassenger.model.booking.CarType;
import driver.insoftdev.androidpassenger.model.booking.CustomCharge;
import driver.insoftdev.androidpassenger.model.booking.TravelService;
import driver.insoftdev.androidpassenger.serverQuery.base.SQError;
import driver.insoftdev.androidpassenger.serverQuery.base.ServerQuery;
import driver.insoftdev.androidpassenger.serverQuery.base.gsonUtils.CustomGson;

import com.google.gson.reflect.TypeToken;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

// the booking being made, and the server calls on bookings: price, post, cancel
public class BookingManager
{
    public interface PriceCallback
    {
        /**
         * bookings and totalPrice are null whenever errorString is not NoErr.
         */
        void onComplete(ArrayList<Booking_Obj> bookings,Double totalPrice,String errorString);
    }

    public interface CurrentPriceCallback
    {
        void onComplete(Double totalPrice,String errorString);
    }

    /**
     * The constructor runs resetAllBookingData, so bookingObj exists from the first getInstance
     * call.
     */
    private static final BookingManager instance=new BookingManager();
    public Booking_Obj bookingObj;
    public TravelService travelService;
    public PaymentMethod chosenPaymentMethod;

    private BookingManager()
    {
        resetAllBookingData();
    }

    public static BookingManager getInstance()
    {
        return instance;
    }

    public static ArrayList<Booking_Obj> getCurrentBookings()
    {
        // Wraps the single current booking in a new mutable list; pricing writes into that same
        // booking object.
        return new ArrayList<>(Collections.singletonList(instance.bookingObj));
    }

    public static String getBookingIDsForBookings(List<Booking_Obj> bookings)
    {
        List<String> ids=new ArrayList<>();
        for(Booking_Obj booking:bookings) ids.add(String.valueOf(booking.Booking.id_booking));
        // Joins the ids with a comma and a space: bookings 12 and 15 give "12, 15", and an empty
        // list gives an empty string.
        return String.join(", ",ids);
    }

    public void resetAllBookingData()
    {
        bookingObj=new Booking_Obj();
        // The flag marks this as the booking being made; postCurrentBookings sets it again on the
        // stored copy.
        bookingObj.isCurrentBooking=true;
        travelService=null;
        chosenPaymentMethod=null;
    }

    public CarType getSelectedCarType()
    {
        // Null until a service is chosen, and also when the booking's car type id is not among
        // that service's car types.
        if(travelService==null) return null;
        for(CarType carType:travelService.car_types)
        {
            if(carType.id_car_type.equals(bookingObj.Booking.id_car_type)) return carType;
        }
        return null;
    }

    // a charge changes the price, so the price is asked again
    public void setCustomCharge(CustomCharge charge,String key)
    {
        // A second charge under the same key replaces the first; the price request passes no
        // callback and reports only through notifications.
        bookingObj.Overwrite.put(key,charge);
        requestPriceForCurrentBookings(null);
    }

    public void setBookingExtraField(String value,String key)
    {
        bookingObj.BookingExtraFields.put(key,value);
    }

    public String getBookingExtraField(String key)
    {
        return bookingObj.BookingExtraFields.get(key);
    }

    public void setDriverTip(double tip)
    {
        bookingObj.BookingCharge.driver_tip=tip;
        requestPriceForCurrentBookings(null);
    }

    public void setPaymentMethod(PaymentMethod paymentMethod)
    {
        chosenPaymentMethod=paymentMethod;
        // Only the name goes into the booking sent to the server; the full object stays here.
        bookingObj.Booking.payment_method=paymentMethod.name;
    }

    public void requestPriceForCurrentBookings(CurrentPriceCallback callback)
    {
        requestPriceForBookings(getCurrentBookings(),(bookings,totalPrice,errorString) ->
        {
            // The null check lets setters ask for a price without giving a callback.
            if(callback!=null) callback.onComplete(totalPrice,errorString);
        });
    }

    // the priced route and charge are written into the given bookings, which the callback hands back
    public void requestPriceForBookings(List<Booking_Obj> bookings,PriceCallback callback)
    {
        // Posted before the query starts so screens can show that pricing is in progress.
        NotificationCenter.postNotification(NotificationCenter.CSBookingManagerStartedPriceRequest);
        ServerQuery query=bookingsQuery("booking/price",bookings);
        query.start(() ->
        {
            // On failure the given bookings are left untouched.
            if(!query.errorString.equals(SQError.NoErr))
            {
                NotificationCenter.postNotification(NotificationCenter.CSBookingManagerFinishedComputingPriceFail,query.errorString);
                callback.onComplete(null,null,query.errorString);
                return;
            }
            List<Booking_Obj> priced=parseBookings(query.response.optJSONArray("bookings"));
            // only what was priced: what the user chose meanwhile (e.g. the payment method) stays
            for(int i=0;i<bookings.size();i++)
            {
                // Answers are paired with the sent bookings by position, so two bookings sent give
                // two answers, and the first answer is copied into the first booking.
                Booking_Obj.Booking booking=bookings.get(i).Booking,answer=priced.get(i).Booking;
                booking.pickup_address=answer.pickup_address;
                booking.dropoff_address=answer.dropoff_address;
                booking.duration=answer.duration;
                // BookingCharge is replaced whole, while only the addresses and the duration are
                // copied from Booking.
                bookings.get(i).BookingCharge=priced.get(i).BookingCharge;
            }
            NotificationCenter.postNotification(NotificationCenter.CSBookingManagerFinishedComputingPriceOk);
            // The new list holds the same booking objects; a missing total_price gives NaN from
            // optDouble.
            callback.onComplete(new ArrayList<>(bookings),query.response.optDouble("total_price"),SQError.NoErr);
        });
    }

    // null on success; the booking being made, picked up now, then holds the stored booking
    public void postCurrentBookings(QueryCallback callback)
    {
        // The pickup time is the moment of posting in the device's time zone, formatted with
        // Locale.US so the digits are always ASCII.
        bookingObj.Booking.pickup_time=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",Locale.US).format(new Date());
        ServerQuery query=bookingsQuery("booking",getCurrentBookings());
        query.start(() ->
        {
            if(query.errorString.equals(SQError.NoErr))
            {
                // The booking the server stored replaces the local one, so later calls work on the
                // server's copy.
                bookingObj=parseBookings(query.response.optJSONArray("bookings")).get(0);
                bookingObj.isCurrentBooking=true;
            }
            callback.onComplete(query.error);
        });
    }

    public void cancelBookings(ArrayList<Booking_Obj> bookings,StringCallback callback)
    {
        JSONArray ids=new JSONArray();
        // All ids go in one request, and one error string answers for all of them.
        for(Booking_Obj booking:bookings) ids.put(booking.Booking.id_booking);
        ServerQuery query=new ServerQuery(AppSettings.getDefaultContext(),ServerQuery.POST);
        query.setPath("booking/cancel");
        try
        {
            query.setPostJson(new JSONObject().put("id_bookings",ids));
        }
        catch(JSONException ignored){}
        query.start(() -> callback.onComplete(query.errorString));
    }

    private static ServerQuery bookingsQuery(String path,List<Booking_Obj> bookings)
    {
        ServerQuery query=new ServerQuery(AppSettings.getDefaultContext(),ServerQuery.POST);
        query.setPath(path);
        try
        {
            // The client id comes from AccountManager; the bookings are serialized with the shared
            // Gson and read back as a JSONArray.
            query.setPostJson(new JSONObject().put("id_client",AccountManager.getInstance().client.id_client)
                    .put("bookings",new JSONArray(CustomGson.get().toJson(bookings))));
        }
        catch(JSONException ignored){}
        return query;
    }

    public static ArrayList<Booking_Obj> parseBookings(JSONArray json)
    {
        return CustomGson.get().fromJson(String.valueOf(json),new TypeToken<ArrayList<Booking_Obj>>(){}.getType());
    }

    // the booking's QR code in a dialog, for the driver to scan
    public static void showBookingQR(Booking_Obj booking)
    {
        // Utilities.getDPFromPixels(250) sets one side used for both the bitmap and the QR matrix,
        // so each matrix position maps to exactly one pixel.
        int size=Utilities.getDPFromPixels(250);
        Bitmap bitmap=Bitmap.createBitmap(size,size,Bitmap.Config.RGB_565);
        try
        {
            BitMatrix matrix=new QRCodeWriter().encode(booking.getQRString(),BarcodeFormat.QR_CODE,size,size);
            // Copies the matrix pixel by pixel, with set bits black and all others white.
            for(int x=0;x<size;x++) for(int y=0;y<size;y++) bitmap.setPixel(x,y,matrix.get(x,y)?Color.BLACK:Color.WHITE);
        }
        catch(WriterException e)
        {
            // An encoding failure shows a warning and opens no dialog.
            GlobalNotifier.displayWarningMessage(e.getMessage());
            return;
        }
        ImageView image=new ImageView(AppSettings.getDefaultActivity());
        image.setImageBitmap(bitmap);
        new AlertDialog.Builder(AppSettings.getDefaultActivity())
                .setTitle(Localization.capitalizeEachWord(R.string.booking)+" "+booking.Booking.id_booking)
                .setView(image)
                .setPositiveButton(Localization.capitalizeEachWord(R.string.ok),null)
                .show();
    }
}
