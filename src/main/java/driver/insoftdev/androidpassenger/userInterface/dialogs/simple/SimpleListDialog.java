/*
 * Fills a ListView with the strings and shows it in an AlertDialog. The dialog is kept in a field
 * so that setCancelable reaches the one shown last. A tap closes the dialog and reports the
 * position, which is the index in items.
 */
package driver.insoftdev.androidpassenger.userInterface.dialogs.simple;

import android.app.AlertDialog;
import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import driver.insoftdev.androidpassenger.interfaces.IntegerCallback;
import driver.insoftdev.androidpassenger.managers.appSettings.AppSettings;

import java.util.List;

// a list to pick one item from, under an optional title and message; the callback gets the item's index
public class SimpleListDialog
{
    private AlertDialog dialog;

    public void show(List<String> items,IntegerCallback callback)
    {
        show(null,null,items,callback);
    }

    public void show(String title,String message,List<String> items,IntegerCallback callback)
    {
        Context context=AppSettings.getDefaultActivity();
        ListView listView=new ListView(context);
        listView.setAdapter(new ArrayAdapter<>(context,android.R.layout.simple_list_item_1,items));
        // The click listener is attached after show(), which works because no tap can arrive
        // before this method returns.
        dialog=new AlertDialog.Builder(context).setTitle(title).setMessage(message).setView(listView).show();
        listView.setOnItemClickListener((parent,view,position,id) ->
        {
            // The dialog is dismissed before the callback runs, so the callback finds it already
            // closed and may open another dialog.
            dialog.dismiss();
            callback.onComplete(position);
        });
    }

    // false: the list closes only by picking an item
    public void setCancelable(boolean cancelable)
    {
        dialog.setCancelable(cancelable);
    }
}
