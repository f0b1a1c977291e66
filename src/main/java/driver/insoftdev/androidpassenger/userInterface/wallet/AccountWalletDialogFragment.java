/*
 * Builds the wallet screen in code: a large centred balance label and three full-width buttons
 * that open the top up dialog, the balance history screen and the vouchers screen. The label first
 * shows the cached client.wallet and is then refreshed from AccountManager.fetchBalance. A top up
 * that reports success refreshes it again. The static screen helper gives this screen and the
 * history screen the same vertical layout headed by a top bar.
 */
package driver.insoftdev.androidpassenger.userInterface.wallet;

import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import driver.insoftdev.androidpassenger.R;
import driver.insoftdev.androidpassenger.Utilities;
import driver.insoftdev.androidpassenger.managers.AccountManager;
import driver.insoftdev.androidpassenger.managers.ColorManager;
import driver.insoftdev.androidpassenger.managers.Localization;
import driver.insoftdev.androidpassenger.managers.notification.GlobalNotifier;
import driver.insoftdev.androidpassenger.serverQuery.base.SQError;
import driver.insoftdev.androidpassenger.serverQuery.base.SQResult;
import driver.insoftdev.androidpassenger.userInterface.base.BaseDialogFragment;
import driver.insoftdev.androidpassenger.userInterface.views.SimpleTopBar;
import driver.insoftdev.androidpassenger.userInterface.voucher.SimpleVouchersDialogFragment;

// the menu's wallet: the balance, top up, the balance history and the vouchers
public class AccountWalletDialogFragment extends BaseDialogFragment
{
    TextView balanceLabel;
    TextView topupButton;
    TextView historyButton;
    TextView vouchersButton;

    @Override
    public View onCreateView(LayoutInflater inflater,ViewGroup container,Bundle savedInstanceState)
    {
        LinearLayout root=screen(this,R.string.wallet);
        balanceLabel=new TextView(getContext());
        balanceLabel.setGravity(Gravity.CENTER);
        balanceLabel.setTextColor(ColorManager.textColor);
        balanceLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP,28);
        // The value Utilities.getDPFromPixels gives for 25 is used as padding on all four sides.
        int padding=Utilities.getDPFromPixels(25);
        balanceLabel.setPadding(padding,padding,padding,padding);
        root.addView(balanceLabel);
        // A cancelled or failed top up reports false and leaves the label as it is.
        topupButton=addButton(root,R.string.topup,() -> new AccountBalanceTopupDialog().show(didTopup ->
        {
            if(didTopup) reloadBalance();
        }));
        historyButton=addButton(root,R.string.balance_history,() -> new AccountBalanceHistoryFragment().show());
        vouchersButton=addButton(root,R.string.vouchers,() -> new SimpleVouchersDialogFragment().show());
        // Runs last, once balanceLabel exists, since reloadBalance writes to it.
        reloadBalance();
        return root;
    }

    // a screen with a top bar that closes the dialog
    static LinearLayout screen(BaseDialogFragment dialog,int title)
    {
        // The root is vertical, so the top bar stays first and everything the caller adds stacks
        // below it.
        LinearLayout root=new LinearLayout(dialog.getContext());
        root.setOrientation(LinearLayout.VERTICAL);
        SimpleTopBar topBar=new SimpleTopBar(dialog.getContext());
        topBar.setTitle(Localization.capitalizeEachWord(title));
        // The left chevron dismisses the dialog passed in, so each screen built with this helper
        // closes only itself.
        topBar.setLeftIcon(R.string.fa_chevron_left_solid,dialog::dismiss);
        root.addView(topBar);
        return root;
    }

    /**
     * Adds a rounded button filled with the secondary theme colour; SQResult serves only as a
     * no-argument action run on each click. The padding is the value for 12, the side margins
     * equal it and the top and bottom margins are half of it. For a padding of 24 that gives 24 at
     * the sides and 12 above and below, so two stacked buttons sit one padding apart.
     */
    private TextView addButton(LinearLayout root,int title,SQResult action)
    {
        TextView button=new TextView(getContext());
        button.setGravity(Gravity.CENTER);
        button.setTextColor(ColorManager.textColor);
        button.setText(Localization.capitalizeEachWord(title));
        int padding=Utilities.getDPFromPixels(12);
        button.setPadding(padding,padding,padding,padding);
        ColorManager.setSimpleViewColor(button,ColorManager.secondaryThemeColor,ColorManager.NORMAL_RADIUS);
        LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
        params.setMargins(padding,padding/2,padding,padding/2);
        root.addView(button,params);
        button.setOnClickListener(v -> action.onComplete());
        return button;
    }

    private void reloadBalance()
    {
        // The cached balance is shown at once, so the label has a value while the request runs.
        balanceLabel.setText(Utilities.formatPrice(AccountManager.getInstance().client.wallet));
        AccountManager.getInstance().fetchBalance((balance,error) ->
        {
            // On failure the cached value stays and only a warning is shown.
            if(error.equals(SQError.NoErr)) balanceLabel.setText(Utilities.formatPrice(balance));
            else GlobalNotifier.displayWarningMessage(error);
        });
    }
}
