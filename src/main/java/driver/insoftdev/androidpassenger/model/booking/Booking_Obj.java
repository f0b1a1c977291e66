/*
 * Holds a booking in the server's JSON shape, with nested Booking, Payment and BookingCharge
 * sections whose field names match the server's keys. Every section and collection starts
 * non-null. copy makes a deep copy through a Gson round trip and keeps the transient
 * isCurrentBooking flag. pickupDate and getQRString turn raw fields into values the app can use.
 */
package driver.insoftdev.androidpassenger.model.booking;

import driver.insoftdev.androidpassenger.serverQuery.base.gsonUtils.CustomGson;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

// one booking as the server stores it: its record, payment, charge, chosen custom charges, extra fields and route
public class Booking_Obj
{
    public static class Booking
    {
        public Integer id_booking;
        public Integer id_service;
        public Integer id_car_type;
        public Integer id_driver_to_car;
        public Integer id_voucher;
        public String status;
        public String payment_method;
        public String passenger_email;
        /**
         * 1 unless the JSON gives another number.
         */
        public Integer passengers_number=1;
        public String flight_type;
        public String flight_number;
        // seconds
        public Double duration;
        public String pickup_address;
        public String dropoff_address;
        // "yyyy-MM-dd HH:mm:ss"; null is now
        public String pickup_time;
        public String qr_code;
    }

    public static class Payment
    {
        public String payment_status;
        public String order_id;
    }

    public static class BookingCharge
    {
        public Double total_journey;
        public Double autorized_amount;
        public Double driver_tip;
    }

    public Booking Booking=new Booking();
    public Payment Payment=new Payment();
    public BookingCharge BookingCharge=new BookingCharge();
    // custom charges by key
    public HashMap<String,CustomCharge> Overwrite=new HashMap<>();
    public HashMap<String,String> BookingExtraFields=new HashMap<>();
    // pickup first, then via points, the dropoff last
    public List<RouteCheckpoint> RouteCheckpoints=new ArrayList<>();
    public String old_payment_method;
    // the booking being made in the app; never sent
    public transient boolean isCurrentBooking;

    public boolean hasDropoff()
    {
        // The pickup alone is one checkpoint; any second one means there is a dropoff.
        return RouteCheckpoints.size()>1;
    }

    public Date pickupDate()
    {
        try
        {
            // Locale.US keeps the parsing independent of the device's locale, and a new
            // SimpleDateFormat per call avoids sharing one across threads.
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",Locale.US).parse(Booking.pickup_time);
        }
        catch(Exception e)
        {
            // A null or malformed pickup_time falls back to the current time, which fits null
            // meaning now.
            return new Date();
        }
    }

    public Booking_Obj copy()
    {
        // Gson skips transient fields, so the flag is copied by hand.
        Booking_Obj copy=CustomGson.get().fromJson(CustomGson.get().toJson(this),Booking_Obj.class);
        copy.isCurrentBooking=isCurrentBooking;
        return copy;
    }

    public String getQRString()
    {
        // An empty code counts as no code.
        return Booking.qr_code==null || Booking.qr_code.isEmpty()?null:Booking.qr_code;
    }
}
