/*
 * Builds in code a dialog that stacks a spinner, a bold title and a message in a centered column,
 * and keeps references to the two labels so their text can change while the dialog is open. The
 * constructor builds everything once. After that, show, setTitle and setMessage only toggle the
 * window and the label text, and close dismisses the dialog. The user cannot cancel it, so every
 * show needs a matching close.
 */
package driver.insoftdev.androiddriver.userInterface.dialogs.simple;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import driver.insoftdev.androidpassenger.Utilities;
import driver.insoftdev.androidpassenger.managers.ColorManager;
import driver.insoftdev.androidpassenger.managers.appSettings.AppSettings;

// a spinner with an optional title and message over the screen; the user cannot close it, close() does
public class SimpleProgressDialog
{
    private final Dialog dialog;
    private final TextView titleLabel;
    private final TextView messageLabel;

    public SimpleProgressDialog()
    {
        this(AppSettings.getDefaultActivity());
    }

    public SimpleProgressDialog(Context context)
    {
        // requestWindowFeature must run before setContentView below, or the platform throws;
        // dropping the title bar leaves only the built column.
        dialog=new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);
        LinearLayout layout=new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        // This is 20 scaled by screen density, for example 40 pixels at density 2.
        int padding=Utilities.getDPFromPixels(20);
        layout.setPadding(padding,padding,padding,padding);
        layout.addView(new ProgressBar(context));
        titleLabel=addLabel(layout);
        titleLabel.setTypeface(null,Typeface.BOLD);
        messageLabel=addLabel(layout);
        dialog.setContentView(layout);
    }

    private static TextView addLabel(LinearLayout layout)
    {
        TextView label=new TextView(layout.getContext());
        label.setGravity(Gravity.CENTER);
        label.setTextColor(ColorManager.textColor);
        // Labels start hidden so that an unset title or message takes no space in the column.
        label.setVisibility(View.GONE);
        layout.addView(label);
        return label;
    }

    private static void setLabel(TextView label,String text)
    {
        label.setText(text);
        // Null or empty text hides the label, while whitespace-only text still shows it.
        label.setVisibility(text==null || text.isEmpty()?View.GONE:View.VISIBLE);
    }

    public void show()
    {
        // Calls made while the dialog is already open do nothing, so the text can be updated and
        // show called again without opening a second window.
        if(!dialog.isShowing()) dialog.show();
    }

    // shows the spinner with this message and no title
    public void show(String message)
    {
        // Clears any title set earlier, so only the spinner and this message remain.
        setTitle(null);
        setMessage(message);
        show();
    }

    public void close()
    {
        dialog.dismiss();
    }

    public void setTitle(String title)
    {
        setLabel(titleLabel,title);
    }

    public void setMessage(String message)
    {
        setLabel(messageLabel,message);
    }
}
