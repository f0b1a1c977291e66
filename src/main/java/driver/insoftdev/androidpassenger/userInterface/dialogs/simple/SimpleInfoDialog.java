/*
 * Builds a centred column of an icon, a bold title and a plain message, and hands it as the custom
 * view to the shared builder in SimpleMessageDialog. The buttons, the non-cancelable behaviour and
 * the true/false callback therefore work exactly as they do there. The builder gets a null title
 * and message because both are drawn inside the column instead.
 */
package driver.insoftdev.androidpassenger.userInterface.dialogs.simple;

import android.content.Context;
import android.graphics.Typeface;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import driver.insoftdev.androidpassenger.Utilities;
import driver.insoftdev.androidpassenger.interfaces.BoolCallback;
import driver.insoftdev.androidpassenger.managers.ColorManager;
import driver.insoftdev.androidpassenger.managers.appSettings.AppSettings;
import driver.insoftdev.androidpassenger.userInterface.views.fontawesome.FAIcon;

// a message under a large icon, with a positive and a negative button; the callback gets true for the positive one
public class SimpleInfoDialog
{
    public void show(int faStringRes,int color,String title,String message,String positiveTitle,String negativeTitle,BoolCallback callback)
    {
        Context context=AppSettings.getDefaultActivity();
        LinearLayout layout=new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER_HORIZONTAL);
        int padding=Utilities.getDPFromPixels(15);
        // No bottom padding, because the dialog's button row follows the message directly.
        layout.setPadding(padding,padding,padding,0);
        FAIcon icon=new FAIcon(context);
        // A 50 dp glyph in the given colour, with 5 dp of padding around it.
        icon.setIcon(faStringRes,50,color,5);
        layout.addView(icon);
        layout.addView(label(context,title,Typeface.BOLD));
        layout.addView(label(context,message,Typeface.NORMAL));
        SimpleMessageDialog.builder(null,null,positiveTitle,negativeTitle,callback).setView(layout).show();
    }

    /**
     * Used for both the title and the message, which differ only in typeface style; both take the
     * theme text colour.
     */
    private static TextView label(Context context,String text,int style)
    {
        TextView label=new TextView(context);
        label.setGravity(Gravity.CENTER);
        label.setTextColor(ColorManager.textColor);
        label.setTypeface(null,style);
        label.setText(text);
        return label;
    }
}
