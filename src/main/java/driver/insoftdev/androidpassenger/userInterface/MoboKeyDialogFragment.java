/*
 * Builds a dialog in code: a top bar, a label for incoming key codes, and a column of buttons that
 * each call one MoboKeyManager command. Scan lists the found devices by address; picking one
 * stores it and enables Connect, so Connect cannot be tapped before a key is chosen. The manager's
 * operations stream updates the label while the view exists and is cleared when the view is
 * destroyed.
 */
package driver.insoftdev.androidpassenger.userInterface;

import android.bluetooth.le.ScanResult;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import driver.insoftdev.androidpassenger.R;
import driver.insoftdev.androidpassenger.Utilities;
import driver.insoftdev.androidpassenger.managers.ColorManager;
import driver.insoftdev.androidpassenger.managers.Localization;
import driver.insoftdev.androidpassenger.managers.mobokey.MoboKeyManager;
import driver.insoftdev.androidpassenger.managers.notification.GlobalNotifier;
import driver.insoftdev.androidpassenger.serverQuery.base.SQError;
import driver.insoftdev.androidpassenger.serverQuery.base.SQResult;
import driver.insoftdev.androidpassenger.userInterface.base.BaseDialogFragment;
import driver.insoftdev.androidpassenger.userInterface.views.SimpleTopBar;

import java.util.ArrayList;

// the MoboKey car key: scan, pick the key, connect, then the key's commands; the key's codes show as they come
public class MoboKeyDialogFragment extends BaseDialogFragment
{
    private LinearLayout layout;
    private TextView codeLabel;
    private Button connectButton;
    /**
     * Null until a device is picked from the scan list, and replaced by each later pick.
     */
    private ScanResult selectedKey;

    @Override
    public View onCreateView(LayoutInflater inflater,ViewGroup container,Bundle savedInstanceState)
    {
        MoboKeyManager manager=MoboKeyManager.getInstance();
        layout=new LinearLayout(getContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        SimpleTopBar topBar=new SimpleTopBar(getContext());
        topBar.setTitle("MoboKey");
        topBar.setLeftIcon(R.string.fa_chevron_left_solid,this::dismiss);
        layout.addView(topBar);
        codeLabel=new TextView(getContext());
        // Ten units converted by Utilities.getDPFromPixels, applied on all four sides of the
        // label.
        int padding=Utilities.getDPFromPixels(10);
        codeLabel.setPadding(padding,padding,padding,padding);
        codeLabel.setTextColor(ColorManager.textColor);
        layout.addView(codeLabel);
        addButton(R.string.scan,this::scan);
        // The lambda reads selectedKey when tapped, not when built, so it connects to the latest
        // pick. Only errors are reported to the user.
        connectButton=addButton(R.string.connect,() -> manager.connect(selectedKey,errorString ->
        {
            if(!errorString.equals(SQError.NoErr)) GlobalNotifier.displayWarningMessage(errorString);
        }));
        // Stays disabled until a scan result is picked in the list picker.
        connectButton.setEnabled(false);
        // The command buttons are enabled from the start; they call the manager regardless of
        // connection state.
        addButton(R.string.disconnect,manager::disconnect);
        addButton(R.string.lock,manager::lock);
        addButton(R.string.unlock,manager::unlock);
        addButton(R.string.ignition,manager::accOn);
        addButton(R.string.power_on,manager::powerOn);
        addButton(R.string.start_engine,manager::start);
        addButton(R.string.power_off,manager::powerOff);
        addButton(R.string.auto_lock_on,manager::autoLockOn);
        addButton(R.string.auto_lock_off,manager::autoLockOff);
        addButton(R.string.car_type_push,manager::setCarTypePush);
        addButton(R.string.car_type_self,manager::setCarTypeSelf);
        // Each code is formatted into the key_code_X text. The stream may fire at any time until
        // it is cleared in onDestroyView.
        manager.setOperationsStream(code -> codeLabel.setText(String.format(Localization.capitalizedSentence(R.string.key_code_X),code)));
        ScrollView scrollView=new ScrollView(getContext());
        scrollView.setBackgroundColor(ColorManager.controlsColor);
        // Wrapping the column in a ScrollView keeps every button reachable when the column is
        // taller than the screen.
        scrollView.addView(layout);
        return scrollView;
    }

    /**
     * SQResult is reused as a plain no-argument action, and each button is appended below the
     * previous ones in layout.
     */
    private Button addButton(int titleRes,SQResult action)
    {
        Button button=new Button(getContext());
        button.setText(Localization.capitalizedSentence(titleRes));
        button.setOnClickListener(v -> action.onComplete());
        layout.addView(button);
        return button;
    }

    private void scan()
    {
        // The animation is stopped in the callback on both success and error.
        showLoadingAnimation();
        MoboKeyManager.getInstance().scan((listFound,errorString) ->
        {
            stopLoadingAnimation();
            if(!errorString.equals(SQError.NoErr))
            {
                GlobalNotifier.displayWarningMessage(errorString);
                return;
            }
            ArrayList<String> keys=new ArrayList<>();
            // Addresses are listed in the same order as listFound, so the picked index maps back
            // to its ScanResult.
            for(ScanResult key:listFound) keys.add(key.getDevice().getAddress());
            GlobalNotifier.displayListPicker("MoboKey",keys,index ->
            {
                selectedKey=listFound.get(index);
                connectButton.setEnabled(true);
            });
        });
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        // Clearing the stream stops the manager from writing to codeLabel after the view is gone.
        MoboKeyManager.getInstance().setOperationsStream(null);
    }
}
