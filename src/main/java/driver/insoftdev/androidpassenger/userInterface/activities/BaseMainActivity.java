/*
 * The main passenger screen. It binds the application service, which then starts location tracking
 * and the socket connection. It also builds the side drawer menu and runs a booking from its first
 * checks through posting, waiting for automatic dispatch, and payment. A booking starts when the
 * CSRequestPostBooking notification fires, and a logout notification unbinds the service and
 * returns to the login screen. Every booking step reads the BookingManager singleton's current
 * booking object and chosen payment method. The UI is locked, unlocked and reset by posting
 * notifications rather than by touching views. No method in this class calls
 * initNotificationListeners, createMenu or startApplicationService, so they run only when a
 * subclass calls them.
 */
package driver.insoftdev.androidpassenger.userInterface.activities;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.IBinder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.gson.Gson;

import driver.insoftdev.androidpassenger.R;
import driver.insoftdev.androidpassenger.Utilities;
import driver.insoftdev.androidpassenger.interfaces.StringCallback;
import driver.insoftdev.androidpassenger.managers.AccountManager;
import driver.insoftdev.androidpassenger.managers.BookingManager;
import driver.insoftdev.androidpassenger.managers.ColorManager;
import driver.insoftdev.androidpassenger.managers.DefaultsManager;
import driver.insoftdev.androidpassenger.managers.Localization;
import driver.insoftdev.androidpassenger.managers.appSettings.AppSettings;
import driver.insoftdev.androidpassenger.managers.model.PaymentMethod;
import driver.insoftdev.androidpassenger.managers.notification.GlobalNotifier;
import driver.insoftdev.androidpassenger.managers.notification.NotificationCenter;
import driver.insoftdev.androidpassenger.managers.notification.NotificationObserver;
import driver.insoftdev.androidpassenger.managers.notification.SNotificationManager;
import driver.insoftdev.androidpassenger.managers.payment.PaymentManager;
import driver.insoftdev.androidpassenger.managers.payment.transaction.paytabs.PayTabsTransaction;
import driver.insoftdev.androidpassenger.managers.service.ApplicationService;
import driver.insoftdev.androidpassenger.managers.tracking.TrackingManager;
import driver.insoftdev.androidpassenger.model.NotificationTemplate;
import driver.insoftdev.androidpassenger.model.booking.ADRule;
import driver.insoftdev.androidpassenger.model.booking.Booking_Obj;
import driver.insoftdev.androidpassenger.model.booking.Client;
import driver.insoftdev.androidpassenger.model.enums.CSBookingStatus;
import driver.insoftdev.androidpassenger.model.enums.CSPaymentMethod;
import driver.insoftdev.androidpassenger.serverQuery.SQGetBookings;
import driver.insoftdev.androidpassenger.serverQuery.base.SQError;
import driver.insoftdev.androidpassenger.serverQuery.base.SQErrorCode;
import driver.insoftdev.androidpassenger.serverQuery.base.SQResult;
import driver.insoftdev.androidpassenger.userInterface.MoboKeyDialogFragment;
import driver.insoftdev.androidpassenger.userInterface.base.BaseActivity;
import driver.insoftdev.androidpassenger.userInterface.booking.BaseBookingForm;
import driver.insoftdev.androidpassenger.userInterface.booking.BookingRegisteredDialog;
import driver.insoftdev.androidpassenger.userInterface.booking.automaticdispatch.SimpleADDriverProfileView;
import driver.insoftdev.androidpassenger.userInterface.booking.automaticdispatch.SimpleADFailedDialog;
import driver.insoftdev.androidpassenger.userInterface.booking.automaticdispatch.SimpleADTimedView;
import driver.insoftdev.androidpassenger.userInterface.booking.history.HistoryDialogFragment;
import driver.insoftdev.androidpassenger.userInterface.dialogs.simple.SimpleInfoDialog;
import driver.insoftdev.androidpassenger.userInterface.dialogs.simple.SimpleListDialog;
import driver.insoftdev.androidpassenger.userInterface.dialogs.simple.SimpleMessageDialog;
import driver.insoftdev.androidpassenger.userInterface.profile.ProfileDialogFragment;
import driver.insoftdev.androidpassenger.userInterface.profile.SimpleContactDialogFragment;
import driver.insoftdev.androidpassenger.userInterface.profile.SimpleReferralDialogFragment;
import driver.insoftdev.androidpassenger.userInterface.profile.SimpleSettingsDialogFragment;
import driver.insoftdev.androidpassenger.userInterface.views.fontawesome.FAIcon;
import driver.insoftdev.androidpassenger.userInterface.wallet.AccountBalanceHistoryFragment;
import driver.insoftdev.androidpassenger.userInterface.wallet.AccountBalanceTopupDialog;
import driver.insoftdev.androidpassenger.userInterface.wallet.AccountWalletDialogFragment;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONObject;

/**
 * Service binding, the drawer menu, the booking and payment flow, the wallet prompt and lifecycle
 * bookkeeping all live in this one activity.
 */
public class BaseMainActivity extends BaseActivity {
    //<editor-fold desc="Application Service">
    boolean serviceIsBound = false;
    /**
     * The binder callback for ApplicationService. On connect it publishes the service in the
     * static sharedInstance, marks the binding, then starts the GPS and socket sub-services. On
     * disconnect it only clears the flag and leaves sharedInstance as it was.
     */
    protected ServiceConnection mConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The cast only works for a service in this process that hands back its LocalBinder.
            ApplicationService.LocalBinder binder = (ApplicationService.LocalBinder) service;
            ApplicationService.sharedInstance = binder.getService();
            serviceIsBound = true;
            // sharedInstance is set first because startGPSSubService starts the location client
            // only when sharedInstance is non-null.
            startGPSSubService();
            startSocketSubService();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            serviceIsBound = false;
        }
    };

    /**
     * Binds only when not already bound, and BIND_AUTO_CREATE creates the service if it is not
     * running. Binding is asynchronous, so the sub-services start later in onServiceConnected, not
     * here.
     */
    protected void startApplicationService() {
        Intent serviceIntent = new Intent(this, ApplicationService.class);
        if (!serviceIsBound) {
            bindService(serviceIntent, mConnection, Context.BIND_AUTO_CREATE);
        }
    }

    /**
     * Unbinds only when the flag says bound, and swallows any exception from unbindService.
     * sharedInstance is cleared in every case, even when nothing was bound.
     */
    public void stopApplicationService() {
        if (serviceIsBound) {
            try {
                unbindService(mConnection);
                // The flag is reset only after unbindService returns normally, so if it throws,
                // serviceIsBound stays true.
                serviceIsBound = false;
            } catch (Exception ignored) {

            }
        }

        ApplicationService.sharedInstance = null;
    }

    protected void startSocketSubService() {
        SNotificationManager.getInstance().initSocketIO();
    }

    /**
     * Needs both coarse and fine location permission. With both granted it starts the location
     * client, if the service is connected. Otherwise it asks for both under request code 12, whose
     * answer arrives in onRequestPermissionsResult and onActivityResult. It uses the context and
     * activity stored in AppSettings, which onResume sets to this activity, and any exception is
     * swallowed.
     */
    protected void startGPSSubService() {
        try {
            if (ContextCompat.checkSelfPermission(AppSettings.getDefaultContext(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
                    && ContextCompat.checkSelfPermission(AppSettings.getDefaultContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED){

                // If the service has not connected yet, nothing starts here, and
                // onServiceConnected calls this method again once it has.
                if (ApplicationService.sharedInstance != null) {
                    ApplicationService.sharedInstance.startLocationClient();
                }
            } else {
                String[] permissions = {
                        Manifest.permission.ACCESS_COARSE_LOCATION,
                        Manifest.permission.ACCESS_FINE_LOCATION
                };

                ActivityCompat.requestPermissions(AppSettings.getDefaultActivity(), permissions, 12);
            }
        }
        catch (Exception ignored) {

        }


    }
    //</editor-fold>

    protected BaseBookingForm usedBookingForm;

    /**
     * The single exit of the pre-booking checks. An errorString other than SQError.NoErr aborts
     * with that message. A non-null adRule takes the automatic dispatch path, and a null rule
     * posts the booking directly.
     */
    private interface PostBookingBlock {
        void post(ADRule adRule, String errorString);
    }

    /**
     * Holds the notification registrations made in initNotificationListeners, and onDestroy drops
     * them all.
     */
    private NotificationObserver mNotificationObserver = new NotificationObserver();

    protected void initNotificationListeners() {
        mNotificationObserver.registerNotification(NotificationCenter.CSRequestPostBooking, () -> {
            postBooking();

            return null;
        });

        // On logout it unbinds the service, removes the booking form if one exists, opens
        // LoginActivity with CLEAR_TOP and NEW_TASK, and finishes this activity.
        mNotificationObserver.registerNotification(NotificationCenter.CSNotificationAccountManagerLogout, () -> {
            stopApplicationService();

            if (usedBookingForm != null)
            usedBookingForm.removeForm();

            Intent intent = new Intent(BaseMainActivity.this, LoginActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
            finish();

            didInit = false;

            return null;
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Each time the activity is created, it checks the active voucher and then may show the
        // low-balance prompt.
        AccountManager.getInstance().checkActiveVoucher();

        checkAccountBalance();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the incoming context with the active language before the framework attaches it, so
        // resources from this activity resolve in that language.
        newBase = Localization.updateActiveLanguage(newBase);
        super.attachBaseContext(newBase);
    }

    @Override
    public void onStart() {
        super.onStart();

    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Code 12 is shared with the permission request. PayTabs results go to the pending
        // transaction, if any.
        if (requestCode == 12) {
            // Restarts GPS only if location is switched on by the time the result returns.
            if (Utilities.isLocationEnabled(this)) {
                startGPSSubService();
            }
        } else if (requestCode == PayTabsTransaction.REQUEST_CODE && PayTabsTransaction.currentTransaction != null){
            PayTabsTransaction.currentTransaction.paymentComplete(data, resultCode);
        }
    }

    //<editor-fold desc="Menu">
    private DrawerLayout menuDrawer;

    /**
     * Toggles the drawer from the START edge. menuDrawer is assigned in createMenu, so this must
     * not run before createMenu.
     */
    protected void showMainMenu() {
        if (menuDrawer.isDrawerOpen(GravityCompat.START)) {
            menuDrawer.closeDrawer(GravityCompat.START);
        } else {
            menuDrawer.openDrawer(GravityCompat.START);
        }
    }

    /**
     * One drawer entry: its title, a font-icon string resource id, and the action run through
     * onComplete when the row is tapped.
     */
    protected class MainMenuItem {
        public String title;
        public int icon;
        public SQResult callback;

        public MainMenuItem(String title, int icon, SQResult callback) {
            this.title = title;
            this.icon = icon;
            this.callback = callback;
        }
    }

    /**
     * Builds the entries in display order, adding some only when a condition holds. It then wires
     * the drawer toggle, the company logo, the list adapter and the click handler. The list is a
     * local captured by the adapter, so entries cannot change after this call.
     */
    protected void createMenu() {
        ArrayList<MainMenuItem> menuItems = new ArrayList<>();

        // Profile entry. A Gson round trip makes a separate copy of the stored client so edits in
        // the dialog work on that copy. If serialization throws, it falls back to the same stored
        // instance.
        menuItems.add(new MainMenuItem(Localization.capitalizeEachWord(R.string.my_profile), R.string.fa_user_circle_solid, () -> {
            Client client;
            Gson gson = new Gson();
            try {
                client = gson.fromJson(gson.toJson(AccountManager.getInstance().client), Client.class);
            } catch (Exception ex) {
                client = AccountManager.getInstance().client;
            }

            // The stored password is assigned to the copy afterwards, so the dialog's client
            // carries it whichever path produced the object.
            client.password = AccountManager.getInstance().client.password;

            ProfileDialogFragment fragment = new ProfileDialogFragment();
            fragment.client = client;

            // Without an account id the dialog opens at once. With one, it opens after getAccount
            // returns, with the returned account assigned whether or not an error came back.
            if (client.id_account == null) {
                fragment.show();
            } else {
                showLoadingAnimation();

                AccountManager.getInstance().getAccount(client.id_account, (account, error) -> {
                    stopLoadingAnimation();

                    fragment.account = account;

                    fragment.show();
                });
            }
        }));

        menuItems.add(new MainMenuItem(Localization.capitalizeEachWord(R.string.wallet), R.string.fa_wallet_solid, () -> {
            new AccountWalletDialogFragment().show();
        }));

        menuItems.add(new MainMenuItem(Localization.capitalizeEachWord(R.string.my_bookings), R.string.fa_list_alt_solid, () -> {
           new HistoryDialogFragment().show();
        }));

        // The referral entry appears only when referrals are enabled in settings and the client
        // has a referral code.
        if (AppSettings.getInstance().CSReferalEnabled && AccountManager.getInstance().client.referral_code != null)
        menuItems.add(new MainMenuItem(Localization.capitalizeEachWord(R.string.referral), R.string.fa_gift_solid, () -> {
            new SimpleReferralDialogFragment().show();
        }));

        menuItems.add(new MainMenuItem(Localization.capitalizeEachWord(R.string.contact), R.string.fa_comment_alt_solid, () -> {
            new SimpleContactDialogFragment().show();
        }));

        menuItems.add(new MainMenuItem(Localization.capitalizeEachWord(R.string.ui_settings), R.string.fa_cogs_solid, () -> {
            new SimpleSettingsDialogFragment().show();
        }));

        // This entry is added only when the default company ID string matches this one value.
        if (DefaultsManager.getDefaultCompanyID().equals("248")) {
            menuItems.add(new MainMenuItem("MoboKey", R.string.fa_car_alt_solid, () -> {
                new MoboKeyDialogFragment().show();
            }));
        }

        menuDrawer = (DrawerLayout)findViewById(R.id.drawer);

        // A toggle with no toolbar, using the save string for both the open and close
        // descriptions. syncState matches its indicator to the drawer's current state.
        ActionBarDrawerToggle mDrawerToggle = new ActionBarDrawerToggle(this, menuDrawer, null, R.string.save, R.string.save);

        menuDrawer.addDrawerListener(mDrawerToggle);

        mDrawerToggle.syncState();

        ImageView logoView = (ImageView)menuDrawer.findViewById(R.id.companyLogo);
        // The logo image is loaded from the URL set in AppSettings.
        Utilities.loadImage(AppSettings.getInstance().CSCompanyLogoURL, logoView);

        RelativeLayout menuView = (RelativeLayout)menuDrawer.findViewById(R.id.menu_layout);
        ListView listView = (ListView)menuView.findViewById(R.id.listView);

        menuView.setBackgroundColor(ColorManager.themeColor);

        listView.setBackgroundColor(Color.TRANSPARENT);

        // The adapter reads straight from the captured menuItems list, and position is the only
        // key it uses.
        listView.setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                return menuItems.size();
            }

            @Override
            public Object getItem(int position) {
                return menuItems.get(position);
            }

            @Override
            public long getItemId(int position) {
                // Every row reports id 0, and the click handler looks rows up by position instead.
                return 0;
            }

            @SuppressLint("InflateParams")
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                FAIcon iconView;
                TextView labelView;
                // A fresh cell is inflated only when no recycled view comes in. Text colour and
                // background are set once at inflation, because recycled cells keep them. Icon and
                // label are rebound on every call.
                if (convertView == null) {
                    // Inflated with a null parent, which the InflateParams suppression above
                    // allows.
                    convertView = getLayoutInflater().inflate(R.layout.main_menu_option_cell, null);

                    iconView = (FAIcon) convertView.findViewById(R.id.icon);
                    labelView = (TextView) convertView.findViewById(R.id.label);
                    labelView.setTextColor(ColorManager.menuTextColor);
                    labelView.setBackgroundColor(Color.TRANSPARENT);
                }
                else {
                    iconView = (FAIcon) convertView.findViewById(R.id.icon);
                    labelView = (TextView) convertView.findViewById(R.id.label);
                }

                MainMenuItem item = menuItems.get(position);

                iconView.setIcon(item.icon, 25, ColorManager.menuTextColor, 2);

                labelView.setText(item.title);

                return convertView;
            }
        });



        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Runs the entry's action first, then closes the drawer.
                menuItems.get(position).callback.onComplete();
                menuDrawer.closeDrawer(GravityCompat.START);
            }
        });
    }
    //</editor-fold>

    //<editor-fold desc="Booking">
    protected void postBooking() {
        // Locks the UI, then runs these steps in order: check for an earlier dispatch window,
        // fetch the automatic dispatch rule, check payment, then hand off to postBookings. Every
        // path ends in postBookings, the payment flow, or a dialog that unlocks the UI.
        showLoadingAnimation();
        hideUI();

        // The result of the checks. An error unlocks the UI and shows the message, a rule starts
        // automatic dispatch, and no rule posts directly and then pays.
        PostBookingBlock postBookings = (adRule, errorString) -> {
            if (!errorString.equals(SQError.NoErr)) {
                GlobalNotifier.displayUserMessage(errorString);
                unlockUI();
            } else if (adRule != null) {
                showLoadingAnimation(Localization.capitalizedSentence(R.string.finding_you_a_cab_now));

                // Deep copies of the current bookings, so the cancel and dispatch callbacks work
                // on a snapshot of their own. After a successful post the snapshot is rebuilt from
                // the posted bookings.
                ArrayList<Booking_Obj> bookingsBackup = new ArrayList<>();
                for (Booking_Obj booking : BookingManager.getCurrentBookings()) {
                    bookingsBackup.add(booking.copy());
                }

                SimpleADTimedView cancelAfterView = SimpleADTimedView.create(BookingManager.getInstance().bookingObj, adRule);

                // Only with nearby drivers is the countdown shown and a driver listener set.
                // Without any, neither happens, but the post below still goes ahead.
                if (AccountManager.getInstance().getAvailableNearbyDrivers().size() > 0) {
                    stopLoadingAnimation();

                    // Either way the dispatch listener is switched off. A cancel cancels the
                    // snapshot bookings and reports the outcome, and running out of time opens the
                    // no-driver dialog.
                    cancelAfterView.show(didCancel -> {
                        showLoadingAnimation();
                        SNotificationManager.getInstance().disableADListener();

                        if (didCancel) {
                            setTitle(Localization.capitalizedSentence(R.string.please_wait));

                            BookingManager.getInstance().cancelBookings(bookingsBackup, cancelError -> {
                                unlockUI();
                                if (!cancelError.equals(SQError.NoErr)) {
                                    GlobalNotifier.displayUserMessage(Localization.capitalizedSentence(R.string.your_booking_could_not_be_cancelled) + "\n" + Localization.capitalizedSentence(R.string.contact_customer_support));
                                } else {
                                    GlobalNotifier.displayUserMessage(Localization.capitalizedSentence(R.string.your_booking_has_been_cancelled));
                                }
                            });
                        } else {
                            completeCurrentBookingWithNoDriverFoundForAdRule(adRule, bookingsBackup);
                        }
                    });

                    // When a driver is found, the first snapshot booking's status is set from the
                    // screen notification name, then payment starts with that driver's car id.
                    // When none is found, the no-driver dialog opens. The countdown closes in both
                    // cases.
                    SNotificationManager.getInstance().fetchADBookingDriverForBooking(BookingManager.getInstance().bookingObj, (success, id_driver_to_car, notificationName) -> {

                        if (success) {
                            if (bookingsBackup.size() > 0) {
                                Booking_Obj bookingObj = bookingsBackup.get(0);
                                // For example, ScreenDOW sets the DOW status. A name matching none
                                // of the four leaves the status unchanged.
                                if (notificationName.equals(NotificationTemplate.ScreenConfirm)) {
                                    bookingObj.Booking.status = CSBookingStatus.Confirmed;
                                } else if (notificationName.equals(NotificationTemplate.ScreenDOW)) {
                                    bookingObj.Booking.status = CSBookingStatus.DOW;
                                } else if (notificationName.equals(NotificationTemplate.ScreenDAP)) {
                                    bookingObj.Booking.status = CSBookingStatus.DAP;
                                } else if (notificationName.equals(NotificationTemplate.ScreenPOB)) {
                                    bookingObj.Booking.status = CSBookingStatus.POB;
                                }
                            }

                            startPayment(id_driver_to_car, bookingsBackup, BookingManager.getInstance().chosenPaymentMethod);
                        } else {
                            completeCurrentBookingWithNoDriverFoundForAdRule(adRule, bookingsBackup);
                        }

                        cancelAfterView.close();
                    });
                }

                // Posts whether or not drivers were nearby. On error it unlocks the UI, shows the
                // failure, closes the countdown, stops the dispatch listener and returns early.
                BookingManager.getInstance().postCurrentBookings(postError -> {
                    if (postError != null) {
                        unlockUI();
                        displayBookingFailedMessage(postError);
                        cancelAfterView.close();
                        SNotificationManager.getInstance().disableADListener();
                        return;
                    }

                    bookingsBackup.clear();
                    for (Booking_Obj booking : BookingManager.getCurrentBookings()) {
                        bookingsBackup.add(booking.copy());
                    }

                    if (cancelAfterView.isListening()) {
                        // The first posted booking goes to the dispatch listener while the
                        // countdown is still listening, so at least one current booking must exist
                        // here. If the countdown is not listening, the no-driver dialog opens.
                        SNotificationManager.getInstance().updateADBooking(bookingsBackup.get(0));
                    } else {
                        completeCurrentBookingWithNoDriverFoundForAdRule(adRule, bookingsBackup);
                    }
                });
            } else {
                // Without a dispatch rule, a null postError means success, and payment starts with
                // no driver id on the current bookings.
                BookingManager.getInstance().postCurrentBookings(postError -> {
                    if (postError == null) {
                        startPayment(null, BookingManager.getCurrentBookings(), BookingManager.getInstance().chosenPaymentMethod);
                    } else {
                        displayBookingFailedMessage(postError);
                        unlockUI();
                    }
                });
            }
        };

        // Fetches the automatic dispatch rule for the current booking. It then makes sure a
        // payment method is chosen before running the payment checks.
        SQResult reqADRule = () -> AppSettings.getInstance().getADRule(BookingManager.getInstance().bookingObj, aRule -> {
            SQResult paymentBlock = () -> {
                // A card is required only when all four hold: the booking has no drop-off, the
                // automatic credit status setting is not Unallocated, the method can pay at the
                // end, and no active card is stored.
                if (!BookingManager.getInstance().bookingObj.hasDropoff()
                        && !AppSettings.getInstance().CSPaymentAutomaticCreditStatus.equals(CSBookingStatus.Unallocated)
                        && BookingManager.getInstance().chosenPaymentMethod.canPayAtTheEnd()
                        && AccountManager.getInstance().getActiveCreditCard() == null) {
                    postBookings.post(aRule, Localization.capitalizedSentence(R.string.credit_card_required_for_payment_method));
                } else if (BookingManager.getInstance().chosenPaymentMethod.name.equals(CSPaymentMethod.Account)) {
                    // For account payment, the PIN check's result string goes straight to
                    // postBookings, so anything other than NoErr aborts.
                    AccountManager.getInstance().validateAccountPin(validationError -> postBookings.post(aRule, validationError));
                } else {
                    postBookings.post(aRule, SQError.NoErr);
                }
            };

            // With no method chosen, the user picks one. The choice is stored, the price is
            // fetched again for it, and the payment checks run on it. unlockUI is passed to the
            // selector as its third callback.
            if (BookingManager.getInstance().chosenPaymentMethod == null) {
                PaymentManager.selectPaymentMethod(PaymentManager.getPaymentMethods(), (chosenMethod, selError) -> {
                    if (selError.equals(SQError.NoErr)) {
                        setLoadingMessage(Localization.capitalizedSentence(R.string.fetching_price));
                        BookingManager.getInstance().setPaymentMethod(chosenMethod);
                        BookingManager.getInstance().requestPriceForCurrentBookings((totalPrice, error) -> {
                            if (error.equals(SQError.NoErr)) {
                                paymentBlock.onComplete();
                            } else {
                                postBookings.post(aRule, error);
                            }
                        });
                    } else {
                        postBookings.post(aRule, selError);
                    }
                }, this::unlockUI);
            } else {
                paymentBlock.onComplete();
            }
        });

        // The earlier dispatch window is stored as millisecond strings. If a key is missing or
        // does not parse, the exception is swallowed and the dates stay null, so the window check
        // below is skipped.
        Date startDate = null;
        Date endDate = null;

        try {
            startDate = new Date(Long.parseLong(DefaultsManager.readUserStringFromFile("CSAutomaticDispatchStartTime")));
            endDate = new Date(Long.parseLong(DefaultsManager.readUserStringFromFile("CSAutomaticDispatchStopTime")));
        } catch (Exception ignored) {
        }

        // While an earlier automatic dispatch interval is active, block new bookings if one is still unallocated
        if (endDate != null && startDate != null && startDate.compareTo(new Date()) < 0 && endDate.compareTo(new Date()) > 0) {
            SQGetBookings getBookings = new SQGetBookings(this);
            // An effectively final copy of endDate, so the lambda below may capture it.
            Date stopDate = endDate;
            getBookings.fetchForInterval(startDate, endDate, () -> {
                if (!getBookings.errorString.equals(SQError.NoErr)) {
                    // A failed fetch aborts the booking with the query's error string and a null
                    // rule.
                    postBookings.post(null, getBookings.errorString);
                    return;
                }
                boolean hasWaitingBooking = false;
                for (Booking_Obj booking : getBookings.bookings) {
                    if (booking.Booking.status.equals(CSBookingStatus.Unallocated)) {
                        hasWaitingBooking = true;
                        break;
                    }
                }

                if (hasWaitingBooking) {
                    // The remaining time in seconds. A stop time 180000 ms after now gives 180.0,
                    // which is turned into a readable duration in the wait message.
                    double remSec = (stopDate.getTime() - (new Date()).getTime()) / 1000.0;
                    String msg = String.format(Localization.capitalizedSentence(R.string.searching_for_driver_for_prev_booking_wait_X), Utilities.getPrettyCalendaristicDurationFromSeconds(remSec));

                    postBookings.post(null, msg);
                } else {
                    reqADRule.onComplete();
                }

            });
        } else {
            // Outside the window, or with no window stored, both keys are cleared so the check is
            // skipped next time, and the booking proceeds.
            DefaultsManager.writeUserStringToFile(null, "CSAutomaticDispatchStartTime");
            DefaultsManager.writeUserStringToFile(null, "CSAutomaticDispatchStopTime");

            reqADRule.onComplete();
        }
    }

    /**
     * A RestrictedInterval error reads the first entry under more.restrictedIntervals.0 and shows
     * its from and to times with the pickup date. If that parsing fails, or for any other error, a
     * list dialog offers Email or OK.
     */
    private void displayBookingFailedMessage(final SQError error) {
        StringCallback block = errorMessage -> {
            ArrayList<String> options = new ArrayList<>();
            // The listener below opens the email only for index 0, so Email must stay first.
            options.add(0, Localization.capitalizedSentence(R.string.email));
            options.add(1, Localization.capitalizedSentence(R.string.ok));

            new SimpleListDialog().show(Localization.capitalizedSentence(R.string.failed), errorMessage, options, index -> {
                if (index == 0) {
                    composeBookingEmail(BookingManager.getInstance().bookingObj, errorMessage);
                }
            });
        };

        if (error.appCode == SQErrorCode.RestrictedInterval) {
            try {
                JSONObject interval = error.records().getJSONObject("more").getJSONObject("restrictedIntervals").getJSONObject("0");
                Date start = Utilities.getDateFromOnlyTimeString(interval.getString("from"));
                Date end = Utilities.getDateFromOnlyTimeString(interval.getString("to"));
                Date bookingDate = BookingManager.getInstance().bookingObj.pickupDate();

                String msg = String.format(Localization.capitalizedSentence(R.string.services_closed_between_X_and_X_on_X), Utilities.getTimeStringFromDate(start), Utilities.getTimeStringFromDate(end), Utilities.getNiceDateStringFromDate(bookingDate));
                String title = Localization.capitalizeEachWord(R.string.temporary_closed);
                new SimpleMessageDialog().show(title, msg);
            } catch (Exception ex) {
                // Any missing or malformed field in the interval record falls back to the generic
                // failure dialog.
                block.onComplete(error.errorString);
            }
        } else {
            block.onComplete(error.errorString);
        }
    }


    /**
     * Unlocks the UI, then offers to reset the form or open history, which opens on its
     * upcoming bookings.
     */
    private void completeCurrentBookingWithNoDriverFoundForAdRule(ADRule adRule, final ArrayList<Booking_Obj> bookings) {
        // The dialog gets the bookings snapshot and the dispatch rule. Resetting the form goes
        // through the CSBaseActivityResetUI notification.
        unlockUI();

        SimpleADFailedDialog dialog = new SimpleADFailedDialog();
        dialog.bookings = bookings;
        dialog.adRule = adRule;
        dialog.resetBookingFormCallback = this::resetUI;

        dialog.showBookingsCallback = () -> {
            HistoryDialogFragment fragment = new HistoryDialogFragment();
            fragment.currentSource = HistoryDialogFragment.SOURCE_UNALLOCATED;

            fragment.show();
        };

        dialog.show();
    }

    /**
     * On success it unlocks the UI. Then, if no trip is being tracked, it resets the form and
     * shows the success dialog for the first paid booking, and otherwise only a success message.
     * On failure it cancels the bookings first, and reports only after that cancel returns.
     */
    private void startPayment(final Integer id_driver_to_car, final ArrayList<Booking_Obj> bookings, final PaymentMethod paymentMethod) {
        showLoadingAnimation();

        PaymentManager.payWith(paymentMethod, bookings, (paidBookings, error) -> {

            if (error == null) {
                unlockUI();

                if (!TrackingManager.getInstance().isTracking()) {
                    resetUI();
                    displayBookingSuccessDialog(paidBookings.get(0), id_driver_to_car);
                } else {
                    GlobalNotifier.displaySuccessMessage(Localization.capitalizedSentence(R.string.payment_complete));
                }
            } else {
                BookingManager.getInstance().cancelBookings(bookings, errorString -> {
                    unlockUI();
                    resetUI();
                    // With insufficient funds the balance history opens, and a payment that was
                    // cancelled shows nothing more.
                    if (error.appCode == SQErrorCode.InsufficientFunds) {
                        new AccountBalanceHistoryFragment().show();
                    }
                    else if (!error.errorString.equals(SQError.CanceledError)) {
                        String title = String.format("%s %s", Localization.capitalizedSentence(R.string.booking), BookingManager.getBookingIDsForBookings(bookings));
                        // The message is the payment error, then the cancel outcome (with the
                        // cancel error appended if cancelling failed), then the question about
                        // calling the operator, each part separated by a blank line.
                        String message = String.format("%s.\n%s.\n\n%s",
                                error.errorString,
                                errorString.equals(SQError.NoErr) ? Localization.capitalizedSentence(R.string.your_booking_has_been_cancelled) : Localization.capitalizedSentence(R.string.your_booking_could_not_be_cancelled) + " : " + errorString,
                                Localization.capitalizedSentence(R.string.call_operator_question));

                        new SimpleMessageDialog().show(title, message, Localization.capitalizedSentence(R.string.call), Localization.capitalizedSentence(R.string.cancel), didCall -> {
                            if (didCall) {
                                // Calls the first company number if one is set, and otherwise
                                // shows a warning.
                                if (AppSettings.getInstance().CSCompanyPhoneNumber1 != null) {
                                    Utilities.callNumber(AppSettings.getInstance().CSCompanyPhoneNumber1, AppSettings.getDefaultActivity());
                                } else {
                                    GlobalNotifier.displayWarningMessage(Localization.capitalizedSentence(R.string.phone_call_failed_invalid_number));
                                }
                            }
                        });
                    }
                });
            }
        });
    }

    /**
     * Tracking is checked again here. With no driver id it shows the registration dialog, and with
     * one it fetches the driver's profile and shows it with whatever profile came back.
     */
    private void displayBookingSuccessDialog(final Booking_Obj bookingObj, Integer id_driver_to_car) {
        if (!TrackingManager.getInstance().isTracking()) {
            if (id_driver_to_car == null) {
                new BookingRegisteredDialog(this).show(bookingObj);
            } else {
                showLoadingAnimation();

                TrackingManager.getInstance().fetchDriverProfile(id_driver_to_car, (driverProfile, error) -> {
                    stopLoadingAnimation();

                    SimpleADDriverProfileView profileView = new SimpleADDriverProfileView();
                    profileView.booking = bookingObj;
                    profileView.driverProfile = driverProfile;

                    profileView.show();
                });
            }
        }
    }
    //</editor-fold>

    //<editor-fold desc="Wallet">
    private void checkAccountBalance() {
        // Prompts only when the wallet is enabled, a client and wallet value exist, and the
        // balance is below the recharge minimum. For example, a balance of 3 against a minimum of
        // 5 shows the prompt.
        if (AppSettings.getInstance().CSWalletEnabled
                && AccountManager.getInstance().client != null
                && AccountManager.getInstance().client.wallet != null
                && AccountManager.getInstance().client.wallet < AppSettings.getInstance().CSWalletRechargeMinValue) {

            new SimpleInfoDialog().show(
                    R.string.fa_info_circle_solid, ColorManager.controlsColor,
                    Localization.capitalizedSentence(R.string.account_balance),
                    String.format(Localization.capitalizedSentence(R.string.account_balance_is_X_top_up_question), Utilities.formatPrice(AccountManager.getInstance().client.wallet)),
                    Localization.capitalizedSentence(R.string.topup), Localization.capitalizedSentence(R.string.later), didTopup -> {
                        if (didTopup) {
                            // The balance history opens only after a top-up that succeeded.
                            new AccountBalanceTopupDialog().show(toppedUp -> {
                                if (toppedUp) {
                                    new AccountBalanceHistoryFragment().show();
                                }
                            });
                        }
                    });
        }
    }
    //</editor-fold>

    //<editor-fold desc="UI">
    private void unlockUI() {
        // The loading animation stops before the UI is shown again.
        stopLoadingAnimation();
        showUI();
    }

    private void resetUI() {
        // These three helpers only post notifications, and whatever observes them does the actual
        // hiding, showing or resetting.
        NotificationCenter.postNotification(NotificationCenter.CSBaseActivityResetUI);
    }

    private void hideUI() {
        NotificationCenter.postNotification(NotificationCenter.CSBaseActivityHideUI);
    }

    private void showUI() {
        NotificationCenter.postNotification(NotificationCenter.CSBaseActivityShowUI);
    }
    //</editor-fold>

    protected boolean didInit = false;

    public void logout() {
        // The move to the login screen is made by the CSNotificationAccountManagerLogout listener,
        // not here.
        AccountManager.getInstance().logout();
    }

    //<editor-fold desc="LifeCycle">
    @Override
    public void onDestroy() {
        super.onDestroy();

        // Unregistering stops the observer's closures, which hold this activity, from running
        // after it is destroyed.
        mNotificationObserver.unregisterNotifications();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The app-state flags are kept in AppSettings, and onPause sets appInBackground back to
        // true.
        AppSettings.appInBackground = false;
        AppSettings.appIsRunning = true;

        // A one-shot 100 ms timer, so the became-active notification is posted after onResume
        // returns rather than during it.
        CountDownTimer countDownTimer = new CountDownTimer(100, 100) {
            @Override
            public void onTick(long l) {

            }

            @Override
            public void onFinish() {
                NotificationCenter.postNotification(NotificationCenter.CSNotificationApplicationBecameActive);
            }
        };

        countDownTimer.start();

        // startGPSSubService and the payment call dialog read these, so they point at whichever
        // activity resumed last.
        AppSettings.setDefaultContext(this);
        AppSettings.setDefaultActivity(this);
    }

    @Override
    protected void onPause() {
        super.onPause();

        AppSettings.appInBackground = true;

        // The background notification goes out after the flag is set, so its observers see
        // appInBackground as true.
        NotificationCenter.postNotification(NotificationCenter.CSNotificationApplicationDidEnterBackground);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // Set on the first focus change of this instance, and the logout handler clears it.
        if (!didInit) {
            didInit = true;
        }
        super.onWindowFocusChanged(hasFocus);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Answers the request made with code 12 in startGPSSubService, and retries GPS only once
        // permission is granted.
        if (requestCode == 12 && Utilities.isLocationPermissionGranted(this)) {
            startGPSSubService();
        }
    }
    //</editor-fold>

    //<editor-fold desc="Helper">
    private void composeBookingEmail(Booking_Obj booking, String error) {
        // With no support email configured, it shows a failure message instead of composing an
        // email.
        if (AppSettings.getInstance().CSCompanyEmail == null || AppSettings.getInstance().CSCompanyEmail.equals("")) {
            GlobalNotifier.displayUserMessage(Localization.capitalizedSentence(R.string.failed), Localization.capitalizedSentence(R.string.email_failed_to_send) + "\n" + Localization.capitalizedSentence(R.string.no_support_email), Localization.capitalizedSentence(R.string.ok), null);
        } else {
            Intent emailIntent = new Intent(Intent.ACTION_SEND);
            emailIntent.setType("message/rfc822");
            emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{AppSettings.getInstance().CSCompanyEmail});

            String emailMessage = "";
            // The body uses the from-to-at template when there is a drop-off, and the from-at
            // template otherwise.
            if (booking.hasDropoff()) {
                emailMessage += String.format(Localization.capitalizedSentence(R.string.request_booking_from_X_to_Y_at_Z), booking.Booking.pickup_address, booking.Booking.dropoff_address, Utilities.getNiceStringFromDateString(booking.Booking.pickup_time));
            } else {
                emailMessage += String.format(Localization.capitalizedSentence(R.string.request_booking_from_X_at_Z), booking.Booking.pickup_address, Utilities.getNiceStringFromDateString(booking.Booking.pickup_time));
            }

            emailMessage += "\n";
            emailMessage += "\n";
            emailMessage += Localization.capitalizedSentence(R.string.app_failed_with_error) + "\n";
            // The error is quoted on its own line, followed by a blank line before the contact
            // phone.
            emailMessage += "\"" + error + "\"\n";
            emailMessage += "\n";

            emailMessage += String.format(Localization.capitalizedSentence(R.string.my_contact_phone_is), AccountManager.getInstance().client.mobile_number);

            // the mail subject
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, Localization.capitalizeEachWord(R.string.booking));
            emailIntent.putExtra(Intent.EXTRA_TEXT, emailMessage);
            try {
                // A chooser opens for the send intent, and if no app can handle it,
                // ActivityNotFoundException shows the install notice.
                startActivity(Intent.createChooser(emailIntent, Localization.capitalizedSentence(R.string.booking)));
            } catch (ActivityNotFoundException e) {
                GlobalNotifier.displayWarningMessage(Localization.capitalizedSentence(R.string.install_email_client_notice));
            }
        }
    }
    //</editor-fold>
}
