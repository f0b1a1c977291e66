/*
 * Builds three centred labels in a padded column: the points, a description of the exchange rate,
 * and a button label. reloadData fetches the loyalty data for AccountManager's current client and
 * fills the labels. It enables and colours the button only when the points reach the price of a
 * voucher. A tap on the enabled button posts to the voucher path. On success the returned voucher
 * is added to the account and onVoucherGenerated runs, while the labels keep their old values
 * until reloadData runs again.
 */
package driver.insoftdev.androidpassenger.userInterface.voucher;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import driver.insoftdev.androidpassenger.R;
import driver.insoftdev.androidpassenger.Utilities;
import driver.insoftdev.androidpassenger.interfaces.StringCallback;
import driver.insoftdev.androidpassenger.managers.AccountManager;
import driver.insoftdev.androidpassenger.managers.ColorManager;
import driver.insoftdev.androidpassenger.managers.Localization;
import driver.insoftdev.androidpassenger.managers.appSettings.AppSettings;
import driver.insoftdev.androidpassenger.managers.notification.GlobalNotifier;
import driver.insoftdev.androidpassenger.model.voucher.Voucher;
import driver.insoftdev.androidpassenger.serverQuery.base.SQError;
import driver.insoftdev.androidpassenger.serverQuery.base.SQResult;
import driver.insoftdev.androidpassenger.serverQuery.base.ServerQuery;
import driver.insoftdev.androidpassenger.serverQuery.base.gsonUtils.CustomGson;

// the reward tab: the client's loyalty points, and a button that turns them into a voucher once there are enough
public class LoyaltyVoucherView extends LinearLayout
{
    /**
     * Optional; it is called after a voucher has been created and stored.
     */
    public SQResult onVoucherGenerated;
    final TextView pointsLabel;
    final TextView descriptionLabel;
    final TextView generateButton;

    public LoyaltyVoucherView(Context context,AttributeSet attrs)
    {
        super(context,attrs);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER_HORIZONTAL);
        int padding=Utilities.getDPFromPixels(20);
        setPadding(padding,padding,padding,padding);
        pointsLabel=addLabel(ColorManager.textColor);
        descriptionLabel=addLabel(ColorManager.labelsColor);
        generateButton=addLabel(ColorManager.textColor);
        generateButton.setText(Localization.capitalizeEachWord(R.string.get_voucher));
        generateButton.setPadding(padding,padding,padding,padding);
        generateButton.setOnClickListener(v -> generateVoucher());
    }

    /**
     * Creates, colours and appends a label, so the order of the calls in the constructor is the
     * order on screen.
     */
    private TextView addLabel(int color)
    {
        TextView label=new TextView(getContext());
        label.setGravity(Gravity.CENTER);
        label.setTextColor(color);
        addView(label);
        return label;
    }

    // loads the points; the callback gets NoErr or the error
    public void reloadData(StringCallback callback)
    {
        ServerQuery query=new ServerQuery(AppSettings.getDefaultContext(),ServerQuery.GET);
        query.setPath("client/"+AccountManager.getInstance().client.id_client+"/loyalty");
        // The callback runs on every result, success or not, after any label updates.
        query.start(() ->
        {
            if(query.errorString.equals(SQError.NoErr))
            {
                // optInt gives 0 for a missing key.
                int points=query.response.optInt("points");
                int pointsPerVoucher=query.response.optInt("points_per_voucher");
                pointsLabel.setText(String.format(Localization.capitalizedSentence(R.string.reward_points_X),points));
                descriptionLabel.setText(String.format(Localization.getString(R.string.X_points_give_voucher_of_X),pointsPerVoucher,
                        Utilities.formatPrice(query.response.optDouble("voucher_value"))));
                // Example: 120 points at 100 per voucher enables the button and paints it
                // controlsColor; 80 points disables it and paints it labelsColor.
                generateButton.setEnabled(points>=pointsPerVoucher);
                ColorManager.setSimpleViewColor(generateButton,points>=pointsPerVoucher?ColorManager.controlsColor:ColorManager.labelsColor,ColorManager.NORMAL_RADIUS);
            }
            // Receives NoErr after a success or the error string otherwise; on failure the labels
            // are left as they were.
            callback.onComplete(query.errorString);
        });
    }

    private void generateVoucher()
    {
        ServerQuery query=new ServerQuery(AppSettings.getDefaultContext(),ServerQuery.POST);
        query.setPath("client/"+AccountManager.getInstance().client.id_client+"/loyalty/voucher");
        query.start(() ->
        {
            // On failure the user sees the error message and nothing is stored.
            if(!query.errorString.equals(SQError.NoErr))
            {
                GlobalNotifier.displayUserFailMessage(query.errorString);
                return;
            }
            // The JSON response is mapped to a Voucher with the app's Gson setup before it is
            // added to the account.
            AccountManager.getInstance().addVoucher(CustomGson.get().fromJson(query.response.toString(),Voucher.class));
            if(onVoucherGenerated!=null) onVoucherGenerated.onComplete();
        });
    }
}
