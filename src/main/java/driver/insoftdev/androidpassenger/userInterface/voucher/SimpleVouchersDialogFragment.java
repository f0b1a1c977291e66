/*
 * Shows a dialog listing the passenger's stored vouchers under three tabs: active, inactive and a
 * loyalty view. Every tab button goes through one IntegerCallback, which recolours the buttons and
 * then either loads the loyalty view or refilters DefaultsManager.getVouchers() by isValidVoucher
 * into the shared dataSource list. Tapping a row opens a popup menu whose options depend on
 * currentSource. The chosen option calls AccountManager and then refilters the list. The adapter
 * is built once over dataSource, so every reload changes that list in place, and a notification
 * observer refreshes it until the dialog is dismissed.
 */
package driver.insoftdev.androidpassenger.userInterface.voucher;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import driver.insoftdev.androidpassenger.R;
import driver.insoftdev.androidpassenger.adapters.VoucherAdapter;
import driver.insoftdev.androidpassenger.databinding.SimpleVoucherListLayoutBinding;
import driver.insoftdev.androidpassenger.interfaces.IntegerCallback;
import driver.insoftdev.androidpassenger.managers.AccountManager;
import driver.insoftdev.androidpassenger.managers.ColorManager;
import driver.insoftdev.androidpassenger.managers.DefaultsManager;
import driver.insoftdev.androidpassenger.managers.Localization;
import driver.insoftdev.androidpassenger.managers.appSettings.AppSettings;
import driver.insoftdev.androidpassenger.managers.notification.GlobalNotifier;
import driver.insoftdev.androidpassenger.managers.notification.NotificationCenter;
import driver.insoftdev.androidpassenger.managers.notification.NotificationObserver;
import driver.insoftdev.androidpassenger.model.voucher.Voucher;
import driver.insoftdev.androidpassenger.serverQuery.base.SQError;
import driver.insoftdev.androidpassenger.serverQuery.base.SQResult;
import driver.insoftdev.androidpassenger.userInterface.base.BaseDialogFragment;

import java.util.ArrayList;
import java.util.List;

public class SimpleVouchersDialogFragment extends BaseDialogFragment {

    /**
     * These values match tab indexes 0 and 1. Tab 2 (reward) has no source of its own and leaves
     * currentSource unchanged.
     */
    public static final int SOURCE_ACTIVE = 0;
    public static final int SOURCE_INACTIVE = 1;

    /**
     * Decides both which vouchers reloadListView keeps and which options showOptionsForCell
     * offers. It keeps its last value while the loyalty tab is showing.
     */
    private int currentSource = SOURCE_ACTIVE;

    private NotificationObserver notificationObserver = new NotificationObserver();

    /**
     * Assigned in onCreateView before buildUI runs; buildUI and reloadListView both dereference
     * it.
     */
    SimpleVoucherListLayoutBinding self;
    /**
     * The same list instance is handed to the adapter, so reloadListView clears and refills it
     * rather than replacing it. A new list would leave the adapter showing the old one.
     */
    ArrayList<Voucher> dataSource;
    VoucherAdapter voucherAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        self = SimpleVoucherListLayoutBinding.inflate(inflater);
        buildUI();

        return self.getRoot();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Stops CSVouchersUpdated from reloading the list after the dialog is gone, however it was
        // closed. The observer is registered once, in buildUI.
        this.notificationObserver.unregisterNotifications();
    }

    private void buildUI() {
        self.getRoot().setBackgroundColor(ColorManager.secondaryThemeColor);
        
        getDialog().setTitle(Localization.capitalizedSentence(R.string.vouchers));
        // no data
        self.noDataIcon.setIcon(R.string.fa_th_solid, 140, ColorManager.labelsColor, 2);
        self.noDataLabel.setTextColor(ColorManager.labelsColor);
        self.noDataLabel.setText(String.format(Localization.capitalizedSentence(R.string.sorry_no_X_bookings_yet), Localization.getString(R.string.in_progress)));
        self.noDataView.setAlpha(0.5f);
        // Stays hidden until reloadListView finds an empty result; that reload also replaces this
        // placeholder text for tabs 0 and 1.
        self.noDataView.setVisibility(View.GONE);

        self.topBar.setTitle(Localization.capitalizeEachWord(R.string.vouchers));
        self.topBar.setLeftIcon(R.string.fa_chevron_left_solid, new SQResult() {
            @Override
            public void onComplete() {
                // Dismissing runs onDismiss, which unregisters the voucher observer.
                SimpleVouchersDialogFragment.this.dismiss();
            }
        });
        self.topBar.setRightText(Localization.capitalizeEachWord(R.string.add), new SQResult() {
            @Override
            public void onComplete() {
                // This callback does not reload the list itself; a refresh comes later from a
                // CSVouchersUpdated notification or a tab click.
                SimpleAddVoucherDialog addVoucherDialog = new SimpleAddVoucherDialog();
                addVoucherDialog.show();
            }
        });

        self.button1.setText(Localization.capitalizeEachWord(R.string.ui_active));
        self.button2.setText(Localization.capitalizeEachWord(R.string.inactive));
        self.button3.setText(Localization.capitalizeEachWord(R.string.reward));

        // The list position is used directly as an index into dataSource, which holds because the
        // adapter is backed by that same list.
        self.listView.setOnItemClickListener((adapterView, view, i, l) -> {
            showOptionsForCell(view, i);
        });

        List<TextView> buttons = new ArrayList<>();
        buttons.add(self.button1);
        buttons.add(self.button2);
        buttons.add(self.button3);

        // tab selection: highlights the chosen button and shows either the voucher list or the loyalty view
        IntegerCallback callback = new IntegerCallback() {
            @Override
            public void onComplete(Integer tabIndex) {
                // For example, tabIndex 1 colours button2 with controlsColor and button1 and
                // button3 with labelsColor.
                for (int k = 0; k < buttons.size(); k++) {
                    TextView button = buttons.get(k);

                    if (tabIndex == k) {
                        button.setTextColor(ColorManager.controlsColor);
                    } else {
                        button.setTextColor(ColorManager.labelsColor);
                    }
                }

                if (tabIndex == 2) {
                    // The buttons are already recoloured for tab 2 before this result arrives. On
                    // an error, clicking button1 reruns this callback with index 0 and falls back
                    // to the active list.
                    self.loyalityVoucherView.reloadData(errorString -> {
                        if (errorString.equals(SQError.NoErr)) {
                            self.noDataView.setVisibility(View.GONE);
                            self.listView.setVisibility(View.GONE);
                            self.loyalityVoucherView.setVisibility(View.VISIBLE);
                        } else {
                            self.button1.callOnClick();
                        }
                    });
                    return;
                }

                self.listView.setVisibility(View.VISIBLE);
                self.loyalityVoucherView.setVisibility(View.GONE);

                // Tab 2 never reaches this point because of the return above.
                if (tabIndex == 0) {
                    currentSource = SOURCE_ACTIVE;
                } else if (tabIndex == 1) {
                    currentSource = SOURCE_INACTIVE;
                }

                reloadListView();
            }
        };

        for (int i = 0; i < buttons.size(); i++) {
            // A per-iteration local gives each lambda its own effectively final index; the loop
            // counter itself cannot be captured.
            int tabIndex = i;
            buttons.get(i).setOnClickListener(v -> {
                callback.onComplete(tabIndex);
            });
        }

        // Selects the active tab at start-up, and this first reloadListView creates the adapter.
        self.button1.callOnClick();

        // After a loyalty voucher is generated, the dialog switches back to the active list.
        self.loyalityVoucherView.onVoucherGenerated = () -> {
            self.button1.callOnClick();
        };

        // Hiding the button only removes the tab from view; its click listener stays attached.
        if (!AppSettings.getInstance().CSEnableLoyaltyVoucher) {
            self.button3.setVisibility(View.GONE);
        }

        // The handler returns null only because the callback type requires a return value.
        this.notificationObserver.registerNotification(NotificationCenter.CSVouchersUpdated, () -> {
            reloadListView();
            return null;
        });
    }

    private void showOptionsForCell(View cell, final int index) {
        // The voucher is read when the row is tapped, before the menu opens, so the menu acts on
        // that voucher.
        Voucher targetVoucher = dataSource.get(index);

        String deleteOption = Localization.capitalizedSentence(R.string.remove);
        String activateOption = Localization.capitalizedSentence(R.string.set_active);
        String reactivateOption = Localization.capitalizedSentence(R.string.reactivate);

        ArrayList<String> options = new ArrayList<>();

        // The active tab offers remove and set-active; the inactive tab offers only reactivate.
        if (currentSource == SOURCE_ACTIVE) {
            options.add(deleteOption);
            options.add(activateOption);
        } else {
            options.add(reactivateOption);
        }

        GlobalNotifier.displayPopupMenu(cell, options, AppSettings.getDefaultContext(), new IntegerCallback() {
            @Override
            public void onComplete(Integer optionIndex) {
                // Options are matched by their text, not their position, because the list differs
                // per source: index 0 is remove on the active tab but reactivate on the inactive
                // one.
                String tag = options.get(optionIndex);

                if (tag.equals(deleteOption)) {
                    // After the local removal, reloadListView rebuilds dataSource from
                    // DefaultsManager.getVouchers().
                    dataSource.remove(index);
                    AccountManager.getInstance().deactivateVoucher(targetVoucher);
                    reloadListView();
                } else if (tag.equals(activateOption)) {
                    AccountManager.getInstance().setPrimaryVoucher(targetVoucher);
                    reloadListView();
                } else if (tag.equals(reactivateOption)) {
                    AccountManager.getInstance().reactivateVoucher(targetVoucher);
                    reloadListView();
                }
            }
        });
    }

    private void reloadListView() {
        // Created lazily on the first reload, which buildUI triggers through the initial button1
        // click.
        if (this.dataSource == null) {
            this.dataSource = new ArrayList<>();
        }

        this.dataSource.clear();

        for (Voucher v : DefaultsManager.getVouchers()) {
            // && binds tighter than ||, so this keeps a voucher when (active tab and valid) or
            // (inactive tab and invalid). On the inactive tab, a voucher whose isValidVoucher() is
            // false is kept.
            if (currentSource == SOURCE_ACTIVE && v.isValidVoucher() || currentSource == SOURCE_INACTIVE && !v.isValidVoucher()) {
                this.dataSource.add(v);
            }
        }

        // Built only on the first call; later calls reuse it and rely on notifyDataSetChanged.
        if (this.voucherAdapter == null) {
            this.voucherAdapter = new VoucherAdapter(AppSettings.getDefaultContext(), this.dataSource);
            self.listView.setAdapter(this.voucherAdapter);
        }

        // An empty result shows the no-data view in place of an empty list, but not over the loyalty tab.
        self.noDataView.setVisibility(this.dataSource.size() == 0 && self.loyalityVoucherView.getVisibility() != View.VISIBLE ? View.VISIBLE : View.GONE);

        // The label names the current source, for example the lowercased active string on tab 0.
        if (currentSource == SOURCE_ACTIVE) {
            self.noDataLabel.setText(String.format(Localization.capitalizedSentence(R.string.you_dont_have_X_vouchers_now), Localization.getString(R.string.ui_active).toLowerCase()));
        } else if (currentSource == SOURCE_INACTIVE) {
            self.noDataLabel.setText(String.format(Localization.capitalizedSentence(R.string.you_dont_have_X_vouchers_now), Localization.getString(R.string.ui_inactive).toLowerCase()));
        }

        // Called after every refill so the ListView redraws from the changed dataSource.
        this.voucherAdapter.notifyDataSetChanged();
    }
}
