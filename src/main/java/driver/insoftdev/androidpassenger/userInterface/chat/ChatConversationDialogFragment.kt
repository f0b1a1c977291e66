/*
 * Shows one booking's conversation with a scrolling list of messages above a text field and a Send
 * button. Sending only passes the text to SNotificationManager; the list is redrawn in full from
 * conversation.messages whenever CSChatMessagesUpdated is posted. A static flag records whether
 * such a chat is open, set when shown and cleared when the fragment is destroyed.
 */
package driver.insoftdev.androidpassenger.userInterface.chat

import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import driver.insoftdev.androidpassenger.R
import driver.insoftdev.androidpassenger.Utilities
import driver.insoftdev.androidpassenger.managers.ColorManager
import driver.insoftdev.androidpassenger.managers.Localization
import driver.insoftdev.androidpassenger.managers.notification.NotificationCenter
import driver.insoftdev.androidpassenger.managers.notification.NotificationObserver
import driver.insoftdev.androidpassenger.managers.notification.SNotificationManager
import driver.insoftdev.androidpassenger.managers.notification.chat.Conversation
import driver.insoftdev.androidpassenger.model.booking.Booking_Obj
import driver.insoftdev.androidpassenger.userInterface.base.BaseDialogFragment
import driver.insoftdev.androidpassenger.userInterface.views.SimpleTopBar

// the chat about one booking with its driver: the messages as they come, and a field to send one
class ChatConversationDialogFragment : BaseDialogFragment() {
    companion object {
        /**
         * Shared by every instance, so it answers whether any chat is open, not a particular one.
         */
        private var showing = false

        fun isShowing(): Boolean {
            return showing
        }
    }

    private lateinit var booking: Booking_Obj
    private lateinit var conversation: Conversation
    private lateinit var messagesLayout: LinearLayout
    private val notificationObserver = NotificationObserver()

    /**
     * This overload must be used to open the chat: onCreateView reads booking and conversation,
     * which are lateinit and set only here.
     */
    fun show(booking: Booking_Obj, conversation: Conversation) {
        this.booking = booking
        this.conversation = conversation
        showing = true
        show()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val layout = LinearLayout(context)
        layout.orientation = LinearLayout.VERTICAL
        layout.setBackgroundColor(ColorManager.controlsColor)
        val topBar = SimpleTopBar(context)
        topBar.setTitle(Localization.capitalizeEachWord(R.string.chat) + " - " + Localization.capitalizeEachWord(R.string.booking) + " " + booking.Booking.id_booking)
        topBar.setLeftIcon(R.string.fa_chevron_left_solid) { dismiss() }
        layout.addView(topBar)
        messagesLayout = LinearLayout(context)
        messagesLayout.orientation = LinearLayout.VERTICAL
        val scrollView = ScrollView(context)
        scrollView.addView(messagesLayout)
        // The scroll view gets height 0 with weight 1, so it fills the space between the top bar
        // and the input row.
        layout.addView(scrollView, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))

        val inputLayout = LinearLayout(context)
        val messageField = EditText(context)
        messageField.hint = Localization.capitalizedSentence(R.string.message)
        inputLayout.addView(messageField, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        val sendButton = Button(context)
        sendButton.text = Localization.capitalizeEachWord(R.string.send)
        sendButton.setOnClickListener {
            // Text is trimmed, and a message that is blank after trimming is neither sent nor
            // cleared.
            val text = messageField.text.toString().trim()
            if (text.isNotEmpty()) {
                SNotificationManager.getInstance().sendChatMessage(conversation, text)
                // The sent message is not added here; it appears when the update notification
                // triggers reload.
                messageField.setText("")
            }
        }
        inputLayout.addView(sendButton)
        layout.addView(inputLayout)

        reload()
        // Registered after the first reload, and paired with the unregister in onDestroyView so
        // each created view has exactly one observer.
        notificationObserver.registerNotification(NotificationCenter.CSChatMessagesUpdated) { reload() }
        return layout
    }

    // the client's messages on the right, the driver's on the left
    private fun reload() {
        // Every reload rebuilds all rows from the conversation, so the list always matches it in
        // full.
        messagesLayout.removeAllViews()
        val padding = Utilities.getDPFromPixels(10)
        for (message in conversation.messages) {
            val label = TextView(context)
            label.text = message.message
            label.gravity = if (message.from_client) Gravity.END else Gravity.START
            label.setTextColor(if (message.from_client) ColorManager.themeColor else ColorManager.textColor)
            label.setPadding(padding, padding, padding, 0)
            messagesLayout.addView(label, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        notificationObserver.unregisterNotifications()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cleared in onDestroy, not onDestroyView, so the flag stays set while the fragment
        // exists.
        showing = false
    }
}
