/*
 * Runs the passenger app's main screen. onCreate initialises settings and the wake lock and shows
 * a loading layout. It then picks one path: log in with credentials carried in the launch intent,
 * continue an existing session, log in with saved credentials, or fetch settings and open the
 * login screen. Once logged in, showMainUI builds the map, the menu and a full-screen booking
 * form, and registers notification handlers that switch between that form and a driver tracking
 * view. The bookingForm and driverTrackingViewHandler fields hold which of the two is current, and
 * later intents can carry login data or chat and ETA notification payloads.
 */
package driver.insoftdev.androidpassenger.userInterface.activities;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ImageView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;

import com.google.gson.Gson;

import driver.insoftdev.androiddriver.userInterface.dialogs.simple.NoticeDialog;
import driver.insoftdev.androidpassenger.R;
import driver.insoftdev.androidpassenger.Utilities;
import driver.insoftdev.androidpassenger.managers.AccountManager;
import driver.insoftdev.androidpassenger.managers.BookingManager;
import driver.insoftdev.androidpassenger.managers.DefaultsManager;
import driver.insoftdev.androidpassenger.managers.Localization;
import driver.insoftdev.androidpassenger.managers.WakeLockManager;
import driver.insoftdev.androidpassenger.managers.appSettings.AppSettings;
import driver.insoftdev.androidpassenger.managers.mapmanager.MapManager;
import driver.insoftdev.androidpassenger.managers.notification.GlobalNotifier;
import driver.insoftdev.androidpassenger.managers.notification.NotificationCenter;
import driver.insoftdev.androidpassenger.managers.notification.NotificationObserver;
import driver.insoftdev.androidpassenger.managers.notification.SNotificationManager;
import driver.insoftdev.androidpassenger.managers.notification.chat.Message;
import driver.insoftdev.androidpassenger.managers.tracking.TrackingManager;
import driver.insoftdev.androidpassenger.model.TutorialPage;
import driver.insoftdev.androidpassenger.serverQuery.base.LoginCredentials;
import driver.insoftdev.androidpassenger.serverQuery.base.SQError;
import driver.insoftdev.androidpassenger.userInterface.booking.SimpleDriverTrackingViewHandler;
import driver.insoftdev.androidpassenger.userInterface.booking.form.SimpleBookingForm;
import driver.insoftdev.androidpassenger.userInterface.chat.ChatConversationDialogFragment;
import driver.insoftdev.androidpassenger.userInterface.profile.TutorialDialogFragment;

import org.json.JSONObject;

/**
 * Keeps the base class's usedBookingForm pointing at the current bookingForm, and clears it when
 * tracking takes over the screen.
 */
public class SimpleMainActivity extends BaseMainActivity {

    /**
     * Non-null only while the booking form is on screen; enterTrackingMode sets it to null, so
     * later hide, show and tracking calls skip it.
     */
    SimpleBookingForm bookingForm;
    /**
     * Created only inside the fetchDriverProfile callback once a profile arrives; resetView and a
     * repeated enterTrackingMode clean it up and null it.
     */
    SimpleDriverTrackingViewHandler driverTrackingViewHandler;
    ConstraintLayout mainView;
    /**
     * Kept because showMainUI may run much later from a login callback and still has to pass the
     * original saved state to MapManager.
     */
    Bundle savedInstanceState;
    /**
     * Registrations are added in initNotificationListeners and dropped in showLoadingUI and
     * onDestroy.
     */
    NotificationObserver notificationObserver = new NotificationObserver();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.savedInstanceState=savedInstanceState;
        // init the global managers
        AppSettings.initSettings(this);
        WakeLockManager.getInstance().initComponents();
        // show loading UI
        showLoadingUI();
        // Login data in the launch intent is checked before any existing session, so it triggers a
        // fresh login even when an account is already logged in.
        LoginCredentials loginCredentials=getAccountLoginIntent(getIntent());
        // if user has preloaded login data
        if(loginCredentials!=null)
        {
            handleLoginIntent(loginCredentials);
            // handleLoginIntent finishes asynchronously and itself ends in showMainUI or
            // showLoginActivity, so onCreate must stop here.
            return;
        }
        else
        {
            // try to get saved credentials
            LoginCredentials credentials=DefaultsManager.getSavedCredentials();
            // if user is already logged continue with the app
            if(AccountManager.getInstance()!=null &&AccountManager.getInstance().isLogged())
            {
                // The launch intent was already found to hold no login data, so here processIntent
                // only handles notification extras.
                processIntent(getIntent());
                showMainUI();
                return;
            }
            // if we have credentials and is not an touch credential saved
            else if(credentials!=null && !DefaultsManager.readStringFromFile("CSFancyFingerprint","email").equals("fingerprint"))
            {
                // try to login with the saved credentials
                handleLoginIntent(credentials);
                // The saved-credentials login is skipped when the stored "email" value under
                // CSFancyFingerprint equals "fingerprint"; that case falls through to the login
                // screen below.
                return;
            }
            else
            {
                // if no valid credentials were found go to login ui
                AppSettings.getInstance().fetchSettings(errorString ->  {
                    // The login screen opens when fetching completes, whatever errorString holds.
                    showLoginActivity();
                });
            }
        }
    }

    /**
     * Runs at startup and again before every login attempt; because it unregisters all
     * notifications, handlers only return when showMainUI calls initNotificationListeners again.
     */
    private void showLoadingUI()
    {
        setContentView(R.layout.loading_layout);
        ((ImageView)findViewById(R.id.logo)).setImageResource(R.drawable.generic_logo);
        stopApplicationService();
        notificationObserver.unregisterNotifications();
    }

    private void showLoginActivity()
    {
        stopLoadingAnimation();
        Intent intent=new Intent(SimpleMainActivity.this,LoginActivity.class);
        // CLEAR_TOP with SINGLE_TOP reuses an existing LoginActivity and drops activities above
        // it, instead of stacking a new one.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        startActivity(intent);
        // Finishing removes this activity, so pressing back on the login screen does not return to
        // the loading layout.
        finish();
        overridePendingTransition(R.anim.fade_in,R.anim.fade_out);
    }

    private void showMainUI()
    {
        stopLoadingAnimation();
        // prepare the application service for tracking
        startApplicationService();
        // Replaces the loading layout; mainView exists only after this, and the map and booking
        // form both depend on it.
        setContentView(R.layout.main_actvity_layout);
        mainView=findViewById(R.id.main_layout);
        // init the map and selected settings
        MapManager.initMapManager(AppSettings.getInstance().CSDisplayedMap,savedInstanceState,mainView);
        // init the main menu and booking elements
        addUIElements();
        // prepare the notification observer
        initNotificationListeners();
        // show tutorial if enabled and this version was not seen
        String tutorialKey=DefaultsManager.readStringFromFile("CSTutorialKey");
        // The tutorial shows when it is enabled, has pages, and the stored key is missing or
        // differs from the identifier computed from the current pages. Changing the page list
        // changes that identifier, so the tutorial appears again.
        if(AppSettings.getInstance().CSTutorialEnabled &&
                AppSettings.getInstance().CSTutorialPages.size()>0 && (tutorialKey==null || !TutorialPage.getUniqueIdentifier(AppSettings.getInstance().CSTutorialPages).equals(tutorialKey)))
        {
            TutorialDialogFragment tutorialDialog = new TutorialDialogFragment();
            tutorialDialog.show(AppSettings.getInstance().CSTutorialPages);
        }
        // A notice carried by the logged-in account is shown once per call, after the main layout
        // is in place.
        if(AccountManager.getInstance().notice!=null)
        {
            NoticeDialog noticeDialog=new NoticeDialog();
            noticeDialog.show(AccountManager.getInstance().notice);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * Runs once from showMainUI; if tracking is already active on startup, the form that was just
     * added is immediately swapped for the tracking view.
     */
    public void addUIElements()
    {
        // create main menu
        createMenu();
        // add booking form
        addBookingForm();
        // reopened while tracking: the tracked booking's view again
        if(TrackingManager.getInstance().isTracking())enterTrackingMode();
    }

    /**
     * Called at startup, after a tracking view is replaced, and from resetView; each call creates
     * a new form instance.
     */
    private void addBookingForm()
    {
        // create booking form and add it to the main view
        bookingForm=new SimpleBookingForm(this);
        // ConstraintSet connects views by id, so the form needs a unique id before it can be
        // constrained.
        bookingForm.setId(Utilities.getNextViewID());
        ConstraintSet constraintSet=new ConstraintSet();
        // Cloning before addView keeps the constraints of the existing children; the new
        // connections take effect only at applyTo.
        constraintSet.clone(mainView);
        mainView.addView(bookingForm);
        // connect to the corners of the parent
        constraintSet.connect(bookingForm.getId(),ConstraintSet.LEFT,ConstraintSet.PARENT_ID,ConstraintSet.LEFT,0);
        constraintSet.connect(bookingForm.getId(),ConstraintSet.RIGHT,ConstraintSet.PARENT_ID,ConstraintSet.RIGHT,0);
        constraintSet.connect(bookingForm.getId(),ConstraintSet.TOP,ConstraintSet.PARENT_ID,ConstraintSet.TOP,0);
        constraintSet.connect(bookingForm.getId(),ConstraintSet.BOTTOM,ConstraintSet.PARENT_ID,ConstraintSet.BOTTOM,0);
        constraintSet.applyTo(mainView);
        // Brought to the front so the form draws above the map and the other children of mainView.
        mainView.bringChildToFront(bookingForm);
        // init the form components and pin button
        bookingForm.initComponents(mainView,this);
        // after pressing the form pin button, we show the menu
        bookingForm.showMenuCallback=()->super.showMainMenu();
        usedBookingForm=bookingForm;
    }

    @Override
    protected void initNotificationListeners()
    {
        super.initNotificationListeners();
        // update the loading UI message
        notificationObserver.registerNotification(NotificationCenter.CSUpdateLoadingText, (jsonObject, intent) ->
        {
            // The intent may be missing; the extra itself is passed on even if it is null.
            if(intent!=null)setLoadingMessage(intent.getStringExtra("message"));
            return null;
        });

        // if tracking manager starts tracking we change the UI to tracking UI
        notificationObserver.registerNotification(NotificationCenter.CSTrackingManagerRequestedTrackingStart,(NotificationObserver.Void) () ->
        {
            enterTrackingMode();
            return null;
        });

        // if tracking manager stopped tracking we are automatically changing the UI
        notificationObserver.registerNotification(NotificationCenter.CSTrackingManagerRequestedTrackingStop,(NotificationObserver.Void) () ->
        {
            exitTrackingMode();
            return null;
        });

        // reset the UI when requested
        notificationObserver.registerNotification(NotificationCenter.CSBaseActivityResetUI,(NotificationObserver.Void) () ->
        {
            resetView();
            return null;
        });

        // Show and hide affect only the booking form, so they do nothing while the tracking view
        // is current.
        notificationObserver.registerNotification(NotificationCenter.CSBaseActivityShowUI,(NotificationObserver.Void) () ->
        {
            showBookingUI();
            return null;
        });

        notificationObserver.registerNotification(NotificationCenter.CSBaseActivityHideUI,(NotificationObserver.Void) () ->
        {
            hideBookingUI();
            return null;
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // this activity should not accept new notifications
        notificationObserver.unregisterNotifications();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void createMenu() {
        super.createMenu();
    }

    /**
     * Reached from addUIElements and from the tracking-start notification. Flow: clear any earlier
     * tracking view, show the loading state, remove the form, then build the tracking view
     * asynchronously once the driver profile arrives.
     */
    private void enterTrackingMode()
    {
        // another booking tracked: the shown one's tracking view ends first, as its close button ends it
        if(driverTrackingViewHandler!=null)
        {
            driverTrackingViewHandler.cleanUp();
            driverTrackingViewHandler=null;
            // A fresh form is added so the guard below passes and there is a form to remove for
            // the newly tracked booking.
            addBookingForm();
        }
        // only enter tracking mode if the form exists and tracking is active
        if(bookingForm==null || !TrackingManager.getInstance().isTracking())return;
        // show that we are tracking the booking
        showLoadingAnimation();
        setLoadingTitle(Localization.capitalizedSentence(R.string.tracking_your_booking));
        setLoadingMessage(Localization.capitalizedSentence(R.string.finding_your_driver));
        // remove the booking form from the main layout
        bookingForm.removeForm();
        if(driverTrackingViewHandler==null)
        {
            // The profile is looked up by the tracked booking's id_driver_to_car. The callback
            // runs after bookingForm has already been set to null below.
            TrackingManager.getInstance().fetchDriverProfile(TrackingManager.getInstance().booking.Booking.id_driver_to_car, (driverProfile, error) ->
            {
                // Stopped on every outcome, including an error or a null profile.
                stopLoadingAnimation();
                // double check that we are still tracking and we found a driver
                if(driverProfile!=null && TrackingManager.getInstance().isTracking())
                {
                    // create a tracking view
                    driverTrackingViewHandler=new SimpleDriverTrackingViewHandler();
                    // use that tracking view to show the menu if the user requested it
                    driverTrackingViewHandler.setMenuCallback(()->super.showMainMenu());
                    // user pressed back from tracking, so we need to reset the view
                    driverTrackingViewHandler.setBookingFormCallback(()->resetView());
                    // Attaches the tracking view to mainView, using this activity for its
                    // callbacks.
                    driverTrackingViewHandler.showTracking(TrackingManager.getInstance().booking,driverProfile,mainView,this);
                }
            });
        }
        else
        {
            stopLoadingAnimation();
        }
        // done editing the form
        bookingForm=null;
        // Clearing the base class reference too keeps it from acting on the removed form.
        usedBookingForm=null;

        // remove any data from the UI
        BookingManager.getInstance().resetAllBookingData();
    }

    /**
     * Does nothing while logged out; otherwise it rebuilds the booking screen through resetView.
     */
    private void exitTrackingMode()
    {
        // if the tracking stopped while we are still logged reset the UI
        if(AccountManager.getInstance().isLogged())resetView();
    }

    /**
     * While tracking, this only calls stopTracking. The screen is rebuilt by a later call made
     * once tracking has ended, such as through the tracking-stop handler via exitTrackingMode.
     */
    protected void resetView()
    {
        // if we are tracking, stop tracking instead of resetting the view
        if(TrackingManager.getInstance().isTracking())
        {
            TrackingManager.getInstance().stopTracking();
        }
        else
        {
            // reset the showed data ( pickup,dropoff )
            BookingManager.getInstance().resetAllBookingData();
            // reset the map
            MapManager.getInstance().resetMap();
            // remove the old from if still exists
            if(bookingForm!=null)bookingForm.removeForm();
            // remove tracking mode UI
            if(driverTrackingViewHandler!=null)driverTrackingViewHandler.cleanUp();
            // Nulled on every reset, so the next enterTrackingMode always fetches a profile and
            // builds a new tracking view.
            driverTrackingViewHandler=null;
            // re-add the booking form
            addBookingForm();
            // hide any loading animation
            stopLoadingAnimation();
        }
    }

    protected void hideBookingUI()
    {
        // A null form means tracking mode or no main UI yet, so the request is ignored.
        if(bookingForm!=null)bookingForm.hideForm();
    }

    protected void showBookingUI()
    {
        if(bookingForm!=null)bookingForm.showForm();
    }

    /**
     * Reads the "login" extra as base64-encoded JSON. email, phone and name are required, because
     * getString throws when a key is missing. id_account is optional: an object with only the
     * three strings yields credentials whose idAccount is null. A missing extra, bad JSON or an
     * invalid email all return null.
     */
    private LoginCredentials getAccountLoginIntent(Intent intent)
    {
        try
        {
            JSONObject jsonObject=new JSONObject(Utilities.decodeBase64(intent.getStringExtra("login")));
            String email=jsonObject.getString("email");
            String phone=jsonObject.getString("phone");
            String name=jsonObject.getString("name");
            Integer idAccount = jsonObject.has("id_account")?jsonObject.getInt("id_account"):null;
            if(Utilities.validateEmail(email))
            {
                return LoginCredentials.account(email, phone, name, idAccount);
            }
            else return null;
        }
        catch(Exception ignored){}
        return null;
    }

    /**
     * Shows the loading layout first, which also drops notification registrations until showMainUI
     * restores them.
     */
    private void handleLoginIntent(LoginCredentials credentials)
    {
        showLoadingUI();
        AccountManager.getInstance().login(credentials,false,(client,errorString,serverError)->
        {
            // Any result other than SQError.NoErr counts as a failure.
            if(errorString.equals(SQError.NoErr))
            {
                showMainUI();
            }
            else
            {
                // TypeGoogle failures go straight to the login screen; other types first show the
                // error text and open the login screen only when the user confirms.
                if(credentials.type.equals(LoginCredentials.TypeGoogle))
                {
                    showLoginActivity();
                }
                else
                {
                    GlobalNotifier.displayUserMessage(Localization.capitalizedSentence(R.string.login_failed)
                            ,errorString,Localization.capitalizedSentence(R.string.ok),()->
                    {
                        showLoginActivity();
                    });
                }
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode,int resultCode,Intent data)
    {
        super.onActivityResult(requestCode,resultCode,data);
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        // The activity is already running here, so the intent is handled in place rather than
        // through onCreate.
        processIntent(intent);
    }

    private void processIntent(Intent uriData)
    {
        if(uriData==null)return;
        // Without extras there is neither login data nor a notification payload to handle.
        if(uriData.getExtras()==null)return;
        // check if the intent is login data
        LoginCredentials credentials=getAccountLoginIntent(uriData);
        if(credentials!=null)
        {
            handleLoginIntent(credentials);
            return;
        }
        try
        {
            Bundle bundle=uriData.getExtras();
            // A missing notificationID reads as 0 through getInt.
            GlobalNotifier.cancelLocalNotification(bundle.getInt("notificationID"),getApplicationContext());
            // A missing intent_type also reads as 0, which matches neither chat type, so nothing
            // further happens.
            int intentType=bundle.getInt("intent_type");
            // 17: pickup ETA request, 18: chat message
            if(AppSettings.getInstance().CSEnableChat && (intentType==17 ||
                    intentType==18))
            {
                // The chat payload supplies id_booking to fetch the booking and id_user to pick
                // the conversation.
                Message message = new Gson().fromJson(bundle.getString("chatMessage"), Message.class);
                // A chat message (18) is dropped while a chat dialog is already open; an ETA
                // request (17) always goes on, because the ETA still has to be sent.
                if(!ChatConversationDialogFragment.Companion.isShowing() || intentType==17)
                {
                    showLoadingAnimation();
                    // The booking is fetched asynchronously, and the loading animation covers the
                    // wait.
                    TrackingManager.getInstance().fetchBooking(message.id_booking, (booking, errorString) ->
                    {
                        stopLoadingAnimation();
                        if(booking!=null)
                        {
                            if (intentType == 18)
                            {
                                // open a new chat UI only if the chat UI is not showed already
                                if (!ChatConversationDialogFragment.Companion.isShowing())
                                {
                                    // Checked again after the fetch, since a chat dialog may have
                                    // opened while the booking was loading.
                                    new ChatConversationDialogFragment().show(booking, SNotificationManager.getInstance().getConversation(message.id_booking, message.id_user));
                                }
                            }
                            else if (intentType == 17)
                            {
                                // The chat dialog opens only after sendPickupETA calls back, so
                                // the conversation it shows follows the ETA send.
                                SNotificationManager.getInstance().sendPickupETA(booking, () ->
                                {
                                    // open a new chat UI only if the chat UI is not showed already
                                    if (!ChatConversationDialogFragment.Companion.isShowing())
                                    {
                                        new ChatConversationDialogFragment().show(booking, SNotificationManager.getInstance().getConversation(message.id_booking, message.id_user));
                                    }
                                });
                            }
                        }
                    });
                }
            }
        }
        catch (Exception ignored) {}
    }
}
