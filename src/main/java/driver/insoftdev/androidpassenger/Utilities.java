/*
 * Gathers stateless static helpers used across the app: price and date formatting, input checks,
 * clipboard and keyboard handling, background image loading, and location and dialer access.
 * Helpers that take no Context read AppSettings' default context, so that context must be set
 * before they run. The date helpers build a new SimpleDateFormat on each call, so no formatter is
 * shared between threads.
 */
package driver.insoftdev.androidpassenger;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Patterns;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;

import androidx.appcompat.widget.AppCompatEditText;
import androidx.core.content.ContextCompat;

import driver.insoftdev.androidpassenger.managers.appSettings.AppSettings;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Currency;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.Executors;

public class Utilities
{
    public static String formatPrice(Double price)
    {
        NumberFormat format=NumberFormat.getCurrencyInstance(Locale.getDefault());
        // The currency comes from the settings code, while symbol placement follows the device
        // locale, and a null price shows as zero. For example, 12.5 with code EUR in a US English
        // locale gives €12.50. An unknown code makes Currency.getInstance throw
        // IllegalArgumentException.
        format.setCurrency(Currency.getInstance(AppSettings.getInstance().CSLocalizationCurrencyCode));
        return format.format(price==null?0:price);
    }

    public static int getDPFromPixels(int dp)
    {
        // Multiplies by density and rounds half up, so 15 at density 1.5 gives 22.5, which is
        // returned as 23.
        return Math.round(dp*AppSettings.getDefaultContext().getResources().getDisplayMetrics().density);
    }

    public static boolean copyToClipboard(String text)
    {
        ClipboardManager clipboard=(ClipboardManager)AppSettings.getDefaultContext().getSystemService(Context.CLIPBOARD_SERVICE);
        // Returns false only when no clipboard service exists; the text is also used as the clip
        // label.
        if(clipboard==null) return false;
        clipboard.setPrimaryClip(ClipData.newPlainText(text,text));
        return true;
    }

    public static boolean validateEmail(String email)
    {
        return email!=null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    public static boolean isValidPhoneNumber(String phone)
    {
        // The whole string must be an optional plus followed by 6 to 20 digits or spaces, so +12
        // 345 678 passes and 123-456 fails on the dash.
        return phone!=null && phone.matches("\\+?[0-9 ]{6,20}");
    }

    public static void dismissKeyboard(AppCompatEditText editText)
    {
        InputMethodManager manager=(InputMethodManager)editText.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if(manager!=null) manager.hideSoftInputFromWindow(editText.getWindowToken(),0);
        editText.clearFocus();
    }

    public static String getNiceStringFromDate(Date date)
    {
        // The device locale picks the weekday and month names; the day has no leading zero and
        // hours run from 0 to 23.
        return new SimpleDateFormat("EEE, d MMM yyyy HH:mm",Locale.getDefault()).format(date);
    }

    public static String getNiceDateStringFromDate(Date date)
    {
        return new SimpleDateFormat("EEE, d MMM yyyy",Locale.getDefault()).format(date);
    }

    public static String getTimeStringFromDate(Date date)
    {
        return new SimpleDateFormat("HH:mm",Locale.getDefault()).format(date);
    }

    // a server date ("yyyy-MM-dd HH:mm:ss") shown as getNiceStringFromDate shows it
    public static String getNiceStringFromDateString(String dateString)
    {
        try
        {
            // Parses with Locale.US so that the device locale cannot change how digits are read.
            // Unparsable or null input is returned unchanged, and a null input returns null.
            return getNiceStringFromDate(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",Locale.US).parse(dateString));
        }
        catch(ParseException|NullPointerException e)
        {
            return dateString;
        }
    }

    // "HH:mm" or "HH:mm:ss" as that time of today
    public static Date getDateFromOnlyTimeString(String time)
    {
        try
        {
            String day=new SimpleDateFormat("yyyy-MM-dd",Locale.US).format(new Date());
            // Length picks the pattern: 08:30 has 5 characters and uses HH:mm, while 08:30:15 has
            // 8 and adds seconds. The day is today in the device time zone.
            String pattern=time.length()>5?"yyyy-MM-dd HH:mm:ss":"yyyy-MM-dd HH:mm";
            return new SimpleDateFormat(pattern,Locale.US).parse(day+" "+time);
        }
        catch(ParseException e)
        {
            // Only ParseException falls back to the current moment; a null time throws from the
            // length check above.
            return new Date();
        }
    }

    // in days, hours and minutes, those that are not 0: "3 hours", "1 day 2 hours", "0 minutes"
    public static String getPrettyCalendaristicDurationFromSeconds(double seconds)
    {
        // Rounds to whole minutes first, so 29 s gives 0 minutes and 30 s gives 1 minute.
        long minutes=Math.round(seconds/60);
        long[] amounts={minutes/(24*60),minutes/60%24,minutes%60};
        String[] units={"day","hour","minute"};
        StringBuilder builder=new StringBuilder();
        for(int i=0;i<3;i++)
        {
            // Zero days and zero hours are always skipped, and zero minutes print only when
            // nothing came before. For example, 93784 s is 1563 minutes, giving 1 day 2 hours 3
            // minutes, while 86400 s gives just 1 day.
            if(amounts[i]==0 && (i<2 || builder.length()>0)) continue;
            builder.append(builder.length()>0?" ":"").append(amounts[i]).append(' ').append(units[i]).append(amounts[i]==1?"":"s");
        }
        return builder.toString();
    }

    public static void loadImage(String url,ImageView imageView)
    {
        if(url==null || url.isEmpty()) return;
        // Each call starts its own thread, and download and decode run off the main thread; only
        // the view update is posted to the main looper. A failure leaves the view unchanged, and
        // an undecodable stream sets a null bitmap. When two calls target one view, the one that
        // finishes later wins.
        Executors.newSingleThreadExecutor().execute(() ->
        {
            try(InputStream in=new URL(url).openStream())
            {
                Bitmap bitmap=BitmapFactory.decodeStream(in);
                new Handler(Looper.getMainLooper()).post(() -> imageView.setImageBitmap(bitmap));
            }
            catch(Exception ignored){}
        });
    }

    public static int getNextViewID()
    {
        return View.generateViewId();
    }

    public static String decodeBase64(String text)
    {
        // The decoded bytes are read as UTF-8, and malformed Base64 throws
        // IllegalArgumentException.
        return new String(Base64.decode(text,Base64.DEFAULT),StandardCharsets.UTF_8);
    }

    public static boolean isLocationEnabled(Context context)
    {
        LocationManager manager=(LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
        // True when either the GPS or the network provider is on.
        return manager!=null && (manager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER));
    }

    public static boolean isLocationPermissionGranted(Context context)
    {
        // Checks fine location only, so a grant of coarse location alone returns false.
        return ContextCompat.checkSelfPermission(context,Manifest.permission.ACCESS_FINE_LOCATION)==PackageManager.PERMISSION_GRANTED;
    }

    public static void callNumber(String number,Activity activity)
    {
        // ACTION_DIAL only opens the dialer with the number filled in, so no call permission is
        // needed.
        activity.startActivity(new Intent(Intent.ACTION_DIAL,Uri.parse("tel:"+number)));
    }
}
