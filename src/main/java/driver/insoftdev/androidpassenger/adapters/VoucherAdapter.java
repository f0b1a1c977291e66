/*
 * Feeds a ListView with rows built from the platform's two-line list item. It reads vouchers
 * straight from the caller's list, which it keeps by reference rather than copying. The caller
 * changes that list and then calls notifyDataSetChanged so the rows follow.
 */
package driver.insoftdev.androidpassenger.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import driver.insoftdev.androidpassenger.R;
import driver.insoftdev.androidpassenger.managers.ColorManager;
import driver.insoftdev.androidpassenger.managers.Localization;
import driver.insoftdev.androidpassenger.model.voucher.Voucher;

import java.util.ArrayList;

// voucher rows: code and value, then the expiry date; shows the list it was given, as that list changes
public class VoucherAdapter extends BaseAdapter
{
    private final Context context;
    private final ArrayList<Voucher> vouchers;

    public VoucherAdapter(Context context,ArrayList<Voucher> vouchers)
    {
        this.context=context;
        this.vouchers=vouchers;
    }

    @Override
    public int getCount()
    {
        return vouchers.size();
    }

    @Override
    public Voucher getItem(int position)
    {
        return vouchers.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        // The position doubles as the id, so ids are not stable when items are inserted or
        // removed.
        return position;
    }

    @Override
    public View getView(int position,View convertView,ViewGroup parent)
    {
        // Reuses a recycled row when one is given. Colours and both texts are set every time, so
        // no text from an earlier voucher survives in a reused row.
        View cell=convertView!=null?convertView:LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_2,parent,false);
        Voucher voucher=getItem(position);
        TextView title=cell.findViewById(android.R.id.text1);
        TextView subtitle=cell.findViewById(android.R.id.text2);
        title.setTextColor(ColorManager.textColor);
        subtitle.setTextColor(ColorManager.labelsColor);
        title.setText(String.format("%s  %s",voucher.code,voucher.getValueDescription()));
        // The localized expiry string serves as the format pattern, with the date as its argument;
        // a voucher with no date gets an empty subtitle.
        subtitle.setText(voucher.expiry_date==null?"":String.format(Localization.capitalizedSentence(R.string.expires_X),voucher.expiry_date));
        return cell;
    }
}
