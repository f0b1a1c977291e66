/*
 * Template names kept as string constants, so switch cases and list checks can use them.
 */
package driver.insoftdev.androidpassenger.model;

// names of the server's notification templates; a push about a booking is posted on NotificationCenter under its name
public class NotificationTemplate
{
    public static final String EmailReferralInvite="EmailReferralInvite";
    public static final String ScreenDecline="ScreenDecline";
    /**
     * ScreenConfirm, ScreenDOW, ScreenDAP and ScreenPOB are the names SNotificationManager treats
     * as a driver having the booking.
     */
    public static final String ScreenConfirm="ScreenConfirm";
    public static final String ScreenUpdate="ScreenUpdate";
    public static final String ScreenDAP="ScreenDAP";
    public static final String ScreenDOW="ScreenDOW";
    public static final String ScreenPOB="ScreenPOB";
    public static final String ScreenDone="ScreenDone";
    /**
     * Ends an automatic-dispatch wait with failure.
     */
    public static final String SMSCancelled="SMSCancelled";
}
