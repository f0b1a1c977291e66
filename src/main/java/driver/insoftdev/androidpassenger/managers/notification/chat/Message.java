/*
 * Gson-mapped chat message, read from and written as chat_message socket events.
 */
package driver.insoftdev.androidpassenger.managers.notification.chat;

// one chat message about a booking between the client and the booking's driver (id_user)
public class Message
{
    public Integer id_booking;
    public Integer id_user;
    public String message;
    /**
     * True for messages sent from this app; false by default when a received push omits it.
     */
    public boolean from_client;
}
