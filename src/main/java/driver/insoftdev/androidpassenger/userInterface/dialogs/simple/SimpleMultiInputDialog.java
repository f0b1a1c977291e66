/*
 * Builds one single-line EditText per hint in a padded column and wraps the column in a
 * non-cancelable AlertDialog. It then maps the button titles, in order, onto the positive,
 * negative and neutral slots. Each button's handler reads every field when pressed and passes
 * their texts along with the button's position. show() keeps no state between calls and builds
 * fresh fields each time, so one instance can be shown again.
 */
package driver.insoftdev.androidpassenger.userInterface.dialogs.simple;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.LinearLayout;

import driver.insoftdev.androidpassenger.Utilities;
import driver.insoftdev.androidpassenger.managers.appSettings.AppSettings;

import java.util.ArrayList;
import java.util.List;

// a message with one text field per hint and up to three buttons; the listener gets the pressed button's index
// (in the order given) and the fields' texts
public class SimpleMultiInputDialog
{
    public interface InputListener
    {
        void modalClose(int index,List<String> values);
    }

    /**
     * The slot for button index i, so the order of the list decides which AlertDialog slot each
     * title lands in.
     */
    private static final int[] BUTTONS={DialogInterface.BUTTON_POSITIVE,DialogInterface.BUTTON_NEGATIVE,DialogInterface.BUTTON_NEUTRAL};

    private final String title;
    private final String message;
    private final List<String> buttons;
    private final List<String> fieldHints;
    /**
     * May be null or shorter than the hints; fields without an entry start empty.
     */
    private final List<String> initialValues;

    public SimpleMultiInputDialog(String title,String message,List<String> buttons,List<String> fieldHints)
    {
        this(title,message,buttons,fieldHints,null);
    }

    public SimpleMultiInputDialog(String title,String message,List<String> buttons,List<String> fieldHints,List<String> initialValues)
    {
        this.title=title;
        this.message=message;
        this.buttons=buttons;
        this.fieldHints=fieldHints;
        this.initialValues=initialValues;
    }

    public void show(InputListener listener)
    {
        Context context=AppSettings.getDefaultActivity();
        LinearLayout layout=new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        int padding=Utilities.getDPFromPixels(20);
        layout.setPadding(padding,0,padding,0);
        List<EditText> fields=new ArrayList<>();
        // The number of fields follows the hints, so the values passed to the listener have the
        // same length and order as fieldHints.
        for(int i=0;i<fieldHints.size();i++)
        {
            EditText field=new EditText(context);
            field.setSingleLine();
            field.setHint(fieldHints.get(i));
            // Example: three hints and initialValues ["a"] fill only the first field.
            if(initialValues!=null && i<initialValues.size()) field.setText(initialValues.get(i));
            fields.add(field);
            layout.addView(field);
        }
        AlertDialog dialog=new AlertDialog.Builder(context).setTitle(title).setMessage(message).setView(layout).setCancelable(false).create();
        // Titles past the third are dropped, since an AlertDialog has only three button slots.
        for(int i=0;i<buttons.size() && i<BUTTONS.length;i++)
        {
            final int index=i;
            // Example: buttons ["Save","Cancel"] and hints ["Name","Phone"]; tapping Cancel calls
            // modalClose(1, [name text, phone text]).
            dialog.setButton(BUTTONS[i],buttons.get(i),(d,which) ->
            {
                List<String> values=new ArrayList<>();
                // Read at click time, so the values are what the user typed, not the initial
                // values.
                for(EditText field:fields) values.add(field.getText().toString());
                listener.modalClose(index,values);
            });
        }
        dialog.show();
    }
}
