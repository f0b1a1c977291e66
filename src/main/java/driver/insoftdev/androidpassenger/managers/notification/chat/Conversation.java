/*
 * Per-booking chat state that SNotificationManager creates on first use, appends to and reads when
 * sending.
 */
package driver.insoftdev.androidpassenger.managers.notification.chat;

import java.util.ArrayList;
import java.util.List;

// the chat about one booking with its driver, oldest message first
public class Conversation
{
    public final Integer id_booking;
    /**
     * Null until a received message or a caller supplies the driver's user id.
     */
    public Integer id_user;
    public final List<Message> messages=new ArrayList<>();

    public Conversation(Integer id_booking)
    {
        this.id_booking=id_booking;
    }
}
