/*
 * Builds a list screen of the client's balance movements. The view is created with an empty list
 * and a GET to the client's movements path starts at once. Its answer refills the shared movements
 * list in place, and then the adapter is told to redraw. Each movement becomes one two-line row:
 * date and description, then amount with the balance after it in brackets.
 */
package driver.insoftdev.androidpassenger.userInterface.wallet;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import driver.insoftdev.androidpassenger.R;
import driver.insoftdev.androidpassenger.Utilities;
import driver.insoftdev.androidpassenger.managers.AccountManager;
import driver.insoftdev.androidpassenger.managers.ColorManager;
import driver.insoftdev.androidpassenger.managers.appSettings.AppSettings;
import driver.insoftdev.androidpassenger.managers.notification.GlobalNotifier;
import driver.insoftdev.androidpassenger.serverQuery.base.SQError;
import driver.insoftdev.androidpassenger.serverQuery.base.ServerQuery;
import driver.insoftdev.androidpassenger.userInterface.base.BaseDialogFragment;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

// the wallet's movements from the server, newest first: date, description, amount and the balance after it
public class AccountBalanceHistoryFragment extends BaseDialogFragment
{
    /**
     * The adapter's backing list, so it is cleared and refilled in place rather than replaced.
     */
    final ArrayList<String> movements=new ArrayList<>();
    ArrayAdapter<String> adapter;

    @Override
    public View onCreateView(LayoutInflater inflater,ViewGroup container,Bundle savedInstanceState)
    {
        LinearLayout root=AccountWalletDialogFragment.screen(this,R.string.balance_history);
        ListView listView=new ListView(getContext());
        // Rows use the platform's single-text row, recoloured so the text follows the app's text
        // colour.
        adapter=new ArrayAdapter<String>(getContext(),android.R.layout.simple_list_item_1,movements)
        {
            @Override
            public View getView(int position,View convertView,ViewGroup parent)
            {
                // The simple_list_item_1 row is a TextView, which the cast below relies on.
                View cell=super.getView(position,convertView,parent);
                ((TextView)cell).setTextColor(ColorManager.textColor);
                return cell;
            }
        };
        listView.setAdapter(adapter);
        root.addView(listView);
        // Started only after the adapter exists, because the answer's callback uses it.
        reloadData();
        return root;
    }

    private void reloadData()
    {
        ServerQuery query=new ServerQuery(AppSettings.getDefaultContext(),ServerQuery.GET);
        // Needs a signed-in client, since the path is built from its id_client.
        query.setPath("client/"+AccountManager.getInstance().client.id_client+"/balance/movements");
        query.start(() ->
        {
            if(!query.errorString.equals(SQError.NoErr))
            {
                GlobalNotifier.displayWarningMessage(query.errorString);
                return;
            }
            // Cleared only on success, so a failed reload keeps the rows already shown.
            movements.clear();
            JSONArray items=query.response.optJSONArray("items");
            for(int i=0;i<items.length();i++)
            {
                JSONObject movement=items.optJSONObject(i);
                // optString and optDouble give an empty string or NaN for an absent key instead of
                // throwing. For example, amount 12.5 and balance 40 make the second line
                // formatPrice(12.5) followed by formatPrice(40) in brackets.
                movements.add(String.format("%s  %s\n%s  (%s)",movement.optString("date"),movement.optString("description"),
                        Utilities.formatPrice(movement.optDouble("amount")),Utilities.formatPrice(movement.optDouble("balance"))));
            }
            adapter.notifyDataSetChanged();
        });
    }
}
