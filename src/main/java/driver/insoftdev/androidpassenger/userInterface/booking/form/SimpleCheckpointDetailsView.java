/*
 * Builds and runs the form for one route point of a booking (pickup, via stop or dropoff):
 * recipient name, phone with a country picker, address details and observations, plus, on the last
 * entry only, custom charge checkboxes, extra booking fields, a driver tip, a promo link, the
 * payment method and a live price. Callers set isLastEntry and optionally onValid, then call
 * setup, which fills the views from BookingManager, AccountManager and the saved route checkpoint
 * before attaching listeners. Charges, extra fields, tip and payment are written straight into
 * BookingManager as they change, while name, phone, address and observations reach the route
 * checkpoint only when save runs and then fires the onSave callback. validateForm recomputes
 * validity after each relevant edit and drives the save button and onValid; on the last entry,
 * price notifications show a loading state that also blocks saving. cleanup drops the notification
 * registrations made for the last entry.
 */
package driver.insoftdev.androidpassenger.userInterface.booking.form;

import static driver.insoftdev.androidpassenger.managers.ColorManager.NORMAL_RADIUS;
import static driver.insoftdev.androidpassenger.managers.ColorManager.controlsColor;
import static driver.insoftdev.androidpassenger.managers.ColorManager.labelsColor;
import static driver.insoftdev.androidpassenger.managers.ColorManager.secondaryThemeColor;
import static driver.insoftdev.androidpassenger.managers.ColorManager.setColorForImageView;
import static driver.insoftdev.androidpassenger.managers.ColorManager.setSimpleViewColor;
import static driver.insoftdev.androidpassenger.managers.ColorManager.successColor;
import static driver.insoftdev.androidpassenger.managers.ColorManager.textColor;
import static driver.insoftdev.androidpassenger.managers.ColorManager.themeColor;
import static driver.insoftdev.androidpassenger.managers.notification.NotificationCenter.CSBookingManagerFinishedComputingPriceFail;
import static driver.insoftdev.androidpassenger.managers.notification.NotificationCenter.CSBookingManagerFinishedComputingPriceOk;
import static driver.insoftdev.androidpassenger.managers.notification.NotificationCenter.CSBookingManagerStartedPriceRequest;
import static driver.insoftdev.androidpassenger.managers.notification.NotificationCenter.CSVouchersUpdated;
import static driver.insoftdev.androidpassenger.managers.payment.PaymentManager.selectPaymentMethod;
import static driver.insoftdev.androidpassenger.serverQuery.base.SQError.NoErr;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.core.widget.CompoundButtonCompat;

import com.google.gson.Gson;

import driver.insoftdev.androidpassenger.R;
import driver.insoftdev.androidpassenger.Utilities;
import driver.insoftdev.androidpassenger.databinding.SimpleRouteCheckpointDetailsLayoutBinding;
import driver.insoftdev.androidpassenger.interfaces.BoolCallback;
import driver.insoftdev.androidpassenger.interfaces.IntegerCallback;
import driver.insoftdev.androidpassenger.managers.AccountManager;
import driver.insoftdev.androidpassenger.managers.BookingManager;
import driver.insoftdev.androidpassenger.managers.Localization;
import driver.insoftdev.androidpassenger.managers.appSettings.AppSettings;
import driver.insoftdev.androidpassenger.managers.model.BookingExtraField;
import driver.insoftdev.androidpassenger.managers.model.PaymentMethod;
import driver.insoftdev.androidpassenger.managers.notification.NotificationObserver;
import driver.insoftdev.androidpassenger.managers.payment.PaymentManager;
import driver.insoftdev.androidpassenger.model.booking.CarType;
import driver.insoftdev.androidpassenger.model.booking.CustomCharge;
import driver.insoftdev.androidpassenger.model.booking.CustomChargeLabel;
import driver.insoftdev.androidpassenger.model.booking.TravelService;
import driver.insoftdev.androidpassenger.model.enums.CSFlightType;
import driver.insoftdev.androidpassenger.model.enums.CSTransportType;
import driver.insoftdev.androidpassenger.serverQuery.base.SQResult;
import driver.insoftdev.androidpassenger.userInterface.booking.AirportView;
import driver.insoftdev.androidpassenger.userInterface.booking.BookingDetailsDialog;
import driver.insoftdev.androidpassenger.userInterface.dialogs.simple.SimpleListDialog;
import driver.insoftdev.androidpassenger.userInterface.views.IconEditText;
import driver.insoftdev.androidpassenger.userInterface.voucher.SimpleAddVoucherDialog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * A RelativeLayout whose whole content is inflated from the binding at construction; every child
 * view is reached through self.
 */
public class SimpleCheckpointDetailsView extends RelativeLayout {
    /**
     * Generated binding for the inflated layout, filled in by init before any other method touches
     * a view.
     */
    public SimpleRouteCheckpointDetailsLayoutBinding self;
    /**
     * Entry whose routeCheckpoint supplies saved values in setupUI and receives the form values in
     * save; setup must assign it before either runs.
     */
    public SimpleBookingEntry simpleBookingEntry;
    /**
     * Run by save after the checkpoint has been updated; may be null, in which case save only
     * updates the checkpoint.
     */
    SQResult callback;
    /**
     * Holds the price and voucher subscriptions, which are registered only for the last entry and
     * released by cleanup.
     */
    NotificationObserver notificationObserver = new NotificationObserver();
    /**
     * Read by setupUI and validateForm, so it must be set before setup; true adds charges, promo,
     * extra fields, tip and price, and makes saving wait until no price request is loading.
     */
    public boolean isLastEntry = false;
    /**
     * Receives every validation result, false as well as true; null means nobody is notified.
     */
    public BoolCallback onValid = null;
    /**
     * Result of the latest validateForm pass, returned unchanged by isValid without recomputing.
     */
    private boolean formValid = false;
    /**
     * Inputs of mandatory extra fields; rebuilt by setupUI for the last entry and checked for
     * emptiness on each validation pass.
     */
    public List<IconEditText> requiredExtraFields = new ArrayList<>();
    /**
     * Working copy of the account phone number while leading characters are stripped in setupUI.
     */
    private String toValidate =null;
    private String lastValidate=null;

    public interface ControlActivatedCallback {
        void onComplete(boolean valid, int position);
    }

    /**
     * Each constructor defers to init, so the layout is inflated and styled however the view is
     * created.
     */
    public SimpleCheckpointDetailsView(Context context) {
        super(context);
        init();
    }

    public SimpleCheckpointDetailsView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public SimpleCheckpointDetailsView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * Inflates the layout into this view with the default activity's inflater and applies colors,
     * hints and static labels; anything that depends on the booking waits for setup.
     */
    private void init() {
        self = SimpleRouteCheckpointDetailsLayoutBinding.inflate(AppSettings.getDefaultActivity().getLayoutInflater(), this, true);

        self.getRoot().setBackgroundColor(secondaryThemeColor);
        // The passenger count container gets only the underline here; its inner edit text is
        // styled separately below and gets no focus tinting.
        configureInput(self.seccondaryPassengerNumber, null);
        configureInput(self.nameEditText, self.nameEditText);
        // For the phone, the underline is drawn under the container holding the picker, while
        // focus is tracked on the inner edit text.
        configureInput(self.phoneContainer, self.phoneEditText);
        configureInput(self.addressDetailsField, self.addressDetailsField.self.editText);
        configureInput(self.observationsEditText, self.observationsEditText);

        self.rightTextView.setTextColor(controlsColor);
        self.leftTextView.setTextColor(themeColor);

        self.nameEditText.setTextColor(textColor);
        self.phoneEditText.setTextColor(textColor);
        self.addressDetailsField.self.editText.setTextColor(textColor);
        self.observationsEditText.setTextColor(textColor);
        self.paymentLabel.setTextColor(themeColor);
        self.paymentValueLabel.setTextColor(themeColor);
        self.seccondaryPassengerNumber.self.editText.setTextColor(textColor);
        self.promoLabel.setTextColor(controlsColor);
        self.routePointDetailsLabel.setTextColor(labelsColor);
        self.customBookingFieldsLabel.setTextColor(themeColor);

        // view style
        self.seccondaryPassengerNumber.setIcon(R.string.fa_users_solid, labelsColor, 22);
        self.seccondaryPassengerNumber.self.editText.setTextSize(TypedValue.COMPLEX_UNIT_PX, AppSettings.getDefaultContext().getResources().getDimension(R.dimen.text_17));
        self.seccondaryPassengerNumber.self.editText.setGravity(Gravity.CENTER);

        self.countryCodePicker.setContentColor(textColor);
        self.countryCodePicker.setDialogTextColor(labelsColor);
        self.countryCodePicker.setDialogBackgroundColor(secondaryThemeColor);
        // Links the phone edit text to the picker, so setFullNumber, getFullNumber and
        // isValidFullNumber all work through the digits in that field.
        self.countryCodePicker.registerCarrierNumberEditText(self.phoneEditText);
        self.countryCodePicker.setDefaultCountryUsingNameCode(AppSettings.getInstance().CSLocalizationCountryShort);
        // Moves the current selection to the default country just configured from the app's
        // localization settings.
        self.countryCodePicker.resetToDefaultCountry();

        // placeholders
        self.nameEditText.setHint(Localization.capitalizedSentence(R.string.passenger_name));
        self.phoneEditText.setHint(Localization.capitalizedSentence(R.string.mobile_number));
        self.addressDetailsField.self.editText.setHint(Localization.capitalizedSentence(R.string.house_or_building_name));
        self.observationsEditText.setHint(Localization.capitalizedSentence(R.string.simple_checkpoint_details_observations));

        self.paymentLabel.setText(Localization.capitalizeEachWord(R.string.payment) + ":");
        self.addressDetailsField.setRightLabel(Localization.capitalizeEachWord(R.string.optional));
        self.rightTextView.setText(Localization.capitalizeEachWord(R.string.flight_details));
        self.promoLabel.setText(Localization.getString(R.string.plus_promo).toUpperCase());
        self.customBookingFieldsLabel.setText(Localization.capitalizedSentence(R.string.booking_extras));

        // hint color
        self.nameEditText.setHintTextColor(labelsColor);
        self.phoneEditText.setHintTextColor(labelsColor);
        self.addressDetailsField.self.editText.setHintTextColor(labelsColor);
        self.observationsEditText.setHintTextColor(labelsColor);

        // save button
        setSimpleViewColor(self.saveTextView, labelsColor, NORMAL_RADIUS);
        // Starts disabled and grey; toggleSaveButton restyles only when the enabled state changes,
        // so this initial look must match the disabled colors it would apply.
        self.saveTextView.setEnabled(false);
        self.saveTextView.setTextColor(secondaryThemeColor);
        // Tints the loading spinner shown in place of the price while a price request runs.
        self.paymentLoadingIndicator.getIndeterminateDrawable().setColorFilter(themeColor, PorterDuff.Mode.MULTIPLY);
    }

    /**
     * Gives an input an underline tinted labelsColor on the given container view; when an edit
     * text is passed, it also becomes single line and styled, and the container's underline turns
     * controlsColor while it has focus. Passing null, as for the passenger count, skips all edit
     * text setup.
     */
    public void configureInput(final View view, final AppCompatEditText editText) {
        if(editText != null) {
            // configure line type
            editText.setSingleLine();
            editText.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);

            // set color
            editText.setTextColor(textColor);
            editText.setHintTextColor(labelsColor);

            // set font size
            editText.setTextSize(TypedValue.COMPLEX_UNIT_PX, AppSettings.getDefaultContext().getResources().getDimension(R.dimen.text_17));
            editText.setPadding(Utilities.getDPFromPixels(2), 0, Utilities.getDPFromPixels(2), 0);

            // set focus change listener
            editText.setOnFocusChangeListener((textField, focused) -> {
                // Rebuilds the underline on each focus change, tinted controlsColor when focused
                // and labelsColor otherwise, and sets it on the container view rather than on the
                // edit text.
                Drawable drawable = AppCompatResources.getDrawable(AppSettings.getDefaultContext(), R.drawable.edit_text_line_background);
                drawable = DrawableCompat.wrap(drawable);
                DrawableCompat.setTint(drawable, focused ? controlsColor : labelsColor);
                view.setBackground(drawable);
            });
            // Done and Next only close the keyboard; returning true consumes every editor action,
            // so the keyboard never moves focus to another field by itself.
            editText.setOnEditorActionListener((textView, actionId, event) -> {
                if(actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_NEXT)
                    Utilities.dismissKeyboard(editText);
                return true;
            });
        }

        // set line color
        final Drawable drawable = DrawableCompat.wrap(AppCompatResources.getDrawable(AppSettings.getDefaultContext(), R.drawable.edit_text_line_background));
        DrawableCompat.setTint(drawable, labelsColor);
        view.setBackground(drawable);
    }

    /**
     * Stores the entry and save callback, then runs setupUI before setupActions; text restored
     * during setupUI therefore never reaches the validation watchers added afterwards, which is
     * why setupUI makes its own validation pass.
     */
    public void setup(final SimpleBookingEntry bookingEntry, final SQResult onSave) {
        simpleBookingEntry = bookingEntry;
        callback = onSave;
        setupUI();
        setupActions();
    }

    /**
     * Fills the form from the shared booking state and decides which sections are shown for this
     * entry type, transport type, flight type and last-entry flag.
     */
    private void setupUI() {
        final TravelService travelService = BookingManager.getInstance().travelService;
        final CarType carType = BookingManager.getInstance().getSelectedCarType();

        // pickup summary
        String label = String.format(Localization.capitalizedSentence(R.string.pickup_at_X), Utilities.getNiceStringFromDate(BookingManager.getInstance().bookingObj.pickupDate()));
        // Rental bookings with a selected car type add a second line with the upper-cased car type
        // and the booking duration.
        if(travelService.transport_type.equals(CSTransportType.Rental) && carType != null) {
            label += "\n" + String.format(Localization.capitalizedSentence(R.string.rent_X_for_X), carType.car_type.toUpperCase(), Utilities.getPrettyCalendaristicDurationFromSeconds(BookingManager.getInstance().bookingObj.Booking.duration));
        }
        self.leftTextView.setText(label);

        // optional details
        if(travelService.enable_optional_details == 1) {
            self.routePointDetailsLabel.setVisibility(VISIBLE);

            // entryType 0 is labelled as pickup and 1 as a via location, and any other value as
            // dropoff; the same numbering drives the defaults and visibility below.
            if (simpleBookingEntry.entryType == 0)
                self.routePointDetailsLabel.setText(String.format("%s %s", Localization.capitalizeEachWord(R.string.pickup_information), " :"));

            else if (simpleBookingEntry.entryType == 1)
                self.routePointDetailsLabel.setText(String.format("%s %s", Localization.capitalizeEachWord(R.string.via_location), " :"));

            else
                self.routePointDetailsLabel.setText(String.format("%s %s", Localization.capitalizeEachWord(R.string.dropoff_information), " :"));
        }

        else {
            self.routePointDetailsLabel.setVisibility(GONE);
        }

        // default details
        if(simpleBookingEntry.entryType == 0) {
            // Only the pickup entry is prefilled with the account holder's name and mobile number.
            self.nameEditText.setText(AccountManager.getInstance().client.name);
            self.countryCodePicker.setFullNumber(AccountManager.getInstance().client.mobile_number);
            toValidate =AccountManager.getInstance().client.mobile_number;
            // strip leading characters until the picker accepts the number
            while(!self.countryCodePicker.isValidFullNumber() && toValidate.length()>4){
                lastValidate=toValidate;
                toValidate=lastValidate.substring(1);
                self.countryCodePicker.setFullNumber(toValidate);
            }
            // If stripping went down to four characters without a valid result, the full original
            // number is restored; for a ten-character number that never validates, the loop strips
            // to four characters and this check puts all ten back.
            if(toValidate.length()<5){
                self.countryCodePicker.setFullNumber(AccountManager.getInstance().client.mobile_number);
            }
        }

        // The submit label is the same for every entry type.
        self.saveTextView.setText(Localization.capitalizeEachWord(R.string.submit_booking));

        // from saved
        if(simpleBookingEntry.routeCheckpoint.recipient_name != null)
            self.nameEditText.setText(simpleBookingEntry.routeCheckpoint.recipient_name);
        // Saved values are restored only when non-null, and they replace any account defaults set
        // above.
        if(simpleBookingEntry.routeCheckpoint.phone_number != null)
            self.countryCodePicker.setFullNumber(simpleBookingEntry.routeCheckpoint.phone_number);
        if(simpleBookingEntry.routeCheckpoint.address_details != null)
            self.addressDetailsField.self.editText.setText(simpleBookingEntry.routeCheckpoint.address_details);
        if(simpleBookingEntry.routeCheckpoint.observations != null)
            self.observationsEditText.setText(simpleBookingEntry.routeCheckpoint.observations);

        // hide custom charges container by default
        self.customChargesContainer.setVisibility(GONE);

        // add custom charges
        if(isLastEntry) {
            // Rebuilt from scratch each time setupUI runs for the last entry, so repeated setup
            // does not duplicate rows.
            self.customChargesContainer.removeAllViews();
            LinearLayout chargeEntryContainer = null;
            // Walks the travel service's charge keys in order, packing enabled charges two per
            // horizontal row.
            for(int i=0; i<travelService.custom_charges.size(); i++) {
                final String key = travelService.custom_charges.get(i);
                final CustomChargeLabel customChargeLabel = AppSettings.getInstance().getCharge(key);

                // A disabled charge adds no checkbox but still reaches the row check below, so a
                // pending one-checkbox row is still added when the final key is disabled.
                if(customChargeLabel.enabled == 1) {
                    if(chargeEntryContainer == null) {
                        chargeEntryContainer = new LinearLayout(getContext());
                        chargeEntryContainer.setOrientation(LinearLayout.HORIZONTAL);
                        // With a weight sum of 2 and each checkbox weighted 1, each checkbox takes
                        // half a row.
                        chargeEntryContainer.setWeightSum(2);
                    }

                    AppCompatCheckBox chargeCheckbox = new AppCompatCheckBox(getContext());
                    chargeCheckbox.setText(customChargeLabel.label);
                    chargeCheckbox.setTextColor(textColor);
                    int[][] states = new int[][] {
                            new int[] { android.R.attr.state_checked},
                            new int[] {}
                    };
                    int[] colors = new int[] {
                            themeColor,
                            textColor
                    };
                    CompoundButtonCompat.setButtonTintList(chargeCheckbox, new ColorStateList(states, colors));

                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                    params.weight = 1;
                    params.gravity = Gravity.START;
                    chargeEntryContainer.addView(chargeCheckbox, params);

                    // The booking's Overwrite object is turned into JSON with Gson to look the
                    // charge up by key; a missing key or any parse failure is swallowed and leaves
                    // the box unchecked.
                    boolean hasOverwrite = false;
                    try {
                        final String overwriteJson = new Gson().toJson(BookingManager.getInstance().bookingObj.Overwrite);
                        final JSONObject jsonObject = new JSONObject(overwriteJson);
                        hasOverwrite = jsonObject.getJSONObject(key).optInt("overwrite", 0) == 1;
                    }
                    catch (final Exception ignored){ }

                    // Checked before the listener is attached, so restoring the saved state does
                    // not call setCustomCharge.
                    chargeCheckbox.setChecked(hasOverwrite);
                    chargeCheckbox.setOnCheckedChangeListener((buttonView, isChecked) -> {
                        // Checking stores overwrite 1 with the label's value; unchecking stores
                        // overwrite 0 with a null value.
                        CustomCharge charge = new CustomCharge();
                        charge.overwrite = isChecked ? 1 : 0;
                        charge.value = isChecked ? customChargeLabel.value : null;
                        BookingManager.getInstance().setCustomCharge(charge, key);
                    });
                }

                // two charges per row; flush the last, possibly incomplete, row
                if(chargeEntryContainer != null && (chargeEntryContainer.getChildCount() > 1 || i == travelService.custom_charges.size() - 1)) {
                    // For three enabled charges, the first two form a row added when the second
                    // checkbox is placed, and the third is added alone at the last index; the
                    // outer container becomes visible only once a row is added.
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                    self.customChargesContainer.addView(chargeEntryContainer, params);
                    self.customChargesContainer.setVisibility(VISIBLE);
                    chargeEntryContainer = null;
                }
            }

            // promo code
            self.promoLabel.setVisibility(VISIBLE);
            // The promo row opens the voucher dialog, preselecting the booking's current voucher
            // if any.
            self.promoLabel.setOnClickListener(v -> showVoucherDialog());

            // notifications
            showPriceLoading(false);
            // Together with the call before it, this clears the loading state, which also
            // validates, and shows whatever total the booking already holds.
            updatePrice(null);
            // While a price request is in flight, the price is hidden and saving is disabled; each
            // outcome below clears the loader, which revalidates, then refreshes the price label.
            notificationObserver.registerNotification(CSBookingManagerStartedPriceRequest, () -> {
                showPriceLoading(true);
                return null;
            });
            notificationObserver.registerNotification(CSBookingManagerFinishedComputingPriceOk, () -> {
                showPriceLoading(false);
                updatePrice(NoErr);
                return null;
            });
            // On failure the label shows the localized failure text followed by the message extra
            // carried by the notification's intent.
            notificationObserver.registerNotification(CSBookingManagerFinishedComputingPriceFail, (jsonObject, intent) -> {
                showPriceLoading(false);
                updatePrice(Localization.capitalizedSentence(R.string.price_request_failed) + "\n" + intent.getStringExtra("message"));
                return null;
            });
            // a voucher added from the promo row changes the price
            notificationObserver.registerNotification(CSVouchersUpdated, () -> {
                BookingManager.getInstance().requestPriceForCurrentBookings(null);
                return null;
            });
        }

        else {
            // Non-last entries show neither the promo link nor the payment section.
            self.promoLabel.setVisibility(GONE);
            self.paymentLayout.setVisibility(GONE);
        }

        // additional controls visibility
        // number of passengers
        if(simpleBookingEntry.entryType == 0) {
            // Only the pickup entry can show the passenger count, and rental or delivery services
            // hide it there too.
            if(travelService != null && travelService.transport_type.equals(CSTransportType.Rental)) {
                // hide passenger number and address details for rental travel service
                self.seccondaryPassengerNumber.setVisibility(GONE);
                self.addressDetailsField.setVisibility(GONE);
            }

            else if(travelService != null && travelService.transport_type.equals(CSTransportType.Delivery)) {
                self.seccondaryPassengerNumber.setVisibility(GONE);
            }

            else {
                // The count is always read from the booking, not from the dialog's result: the
                // dialog's completion rereads passengers_number whatever its success flag, and the
                // edit text is made unfocusable so tapping the container opens the dialog instead
                // of a keyboard.
                IntegerCallback setPassengers = number -> self.seccondaryPassengerNumber.self.editText.setText(number.toString());
                self.seccondaryPassengerNumber.setOnClickListener(v -> new BookingDetailsDialog(getContext()).show(BookingManager.getInstance().bookingObj, carType, success -> setPassengers.onComplete(BookingManager.getInstance().bookingObj.Booking.passengers_number)));
                self.seccondaryPassengerNumber.self.editText.setFocusable(false);
                setPassengers.onComplete(BookingManager.getInstance().bookingObj.Booking.passengers_number);
            }
        }

        else {
            // hide passenger number
            self.seccondaryPassengerNumber.setVisibility(GONE);
        }

        // address details
        if(BookingManager.getInstance().bookingObj.Booking.flight_type != null) {
            // address details
            self.addressDetailsField.setVisibility(VISIBLE);

            // pickup location for an arriving flight
            if(simpleBookingEntry.entryType == 0 && BookingManager.getInstance().bookingObj.Booking.flight_type.equals(CSFlightType.Arrival))
                self.addressDetailsField.setVisibility(GONE);

                // dropoff location for a departing flight
            else if(simpleBookingEntry.entryType == 2 && BookingManager.getInstance().bookingObj.Booking.flight_type.equals(CSFlightType.Departure))
                self.addressDetailsField.setVisibility(GONE);

            // flight details button
            self.rightTextView.setVisibility(VISIBLE);
            // When a flight type is set, this block runs after the transport-type checks and so
            // decides the final visibility of the address details: shown, except at the pickup of
            // an arrival or the dropoff of a departure. The flight button opens AirportView for
            // the booking's flight type and ignores its result.
            self.rightTextView.setOnClickListener(v -> new AirportView(getContext()).show(BookingManager.getInstance().bookingObj.Booking.flight_type, false, success -> { }));
        }

        else {
            // Without a flight type, the flight details button is hidden and the address
            // visibility chosen above stands.
            self.rightTextView.setVisibility(GONE);
        }

        // delivery booking
        if(travelService != null && travelService.transport_type.equals(CSTransportType.Delivery)) {
            // Delivery bookings relabel the section as sender or recipient details, replacing the
            // text chosen above without changing its visibility.
            if(simpleBookingEntry.entryType == 0)
                self.routePointDetailsLabel.setText(Localization.capitalizeEachWord(R.string.sender_details));
            else
                self.routePointDetailsLabel.setText(Localization.capitalizeEachWord(R.string.recipient_details));

            self.nameEditText.setHint(Localization.capitalizedSentence(R.string.name));
            self.phoneEditText.setHint(Localization.capitalizedSentence(R.string.mobile_number));
        }

        // Runs before requiredExtraFields is rebuilt below, so this pass does not cover the extra
        // fields created afterwards; their own listeners revalidate later.
        validateForm();

        // extra fields and tip
        if(isLastEntry) {
            // Both the mandatory list and the container are cleared first, so repeated setup
            // neither duplicates fields nor validates stale inputs.
            requiredExtraFields.clear();
            self.customBookingFieldsContainer.removeAllViews();
            self.customBookingFieldsContainer.setVisibility(VISIBLE);
            self.customBookingFieldsLabel.setVisibility(VISIBLE);

            for (String key : travelService.booking_extra_fields) {
                // Keys with no configured field definition are skipped.
                BookingExtraField customField = AppSettings.getInstance().getCustomBookingField(key);

                if (customField == null)
                    continue;

                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, Utilities.getDPFromPixels(38));
                params.weight = 1;
                params.gravity = Gravity.START;
                params.topMargin = Utilities.getDPFromPixels(5);

                IconEditText customFieldInput = new IconEditText(getContext());
                customFieldInput.self.editText.setHint(customField.label);
                configureInput(customFieldInput, customFieldInput.self.editText);

                // Single-type fields and any field with no values to pick from get free text
                // input; all others get a pick list.
                if (customField.type.equals(BookingExtraField.TypeSingle) || customField.values.size() == 0) {
                    // The watcher is attached before the saved value is restored below, so
                    // restoring it writes the value back into BookingManager and revalidates.
                    customFieldInput.self.editText.addTextChangedListener(new TextWatcher() {
                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                        }

                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count) {
                        }

                        @Override
                        public void afterTextChanged(Editable s) {
                            // For optional fields, the optional label shows only while the text is
                            // empty.
                            if (customField.mandatory == 0) {
                                customFieldInput.self.rightLabel.setVisibility(s.toString().equals("") ? VISIBLE : GONE);
                            }
                            BookingManager.getInstance().setBookingExtraField(s.toString(), key);
                            validateForm();
                        }
                    });
                } else {
                    // List fields suppress the soft keyboard, and this focus listener replaces the
                    // one set by configureInput, so it applies the tinted underline itself before
                    // opening the list.
                    customFieldInput.self.editText.setShowSoftInputOnFocus(false);
                    customFieldInput.self.editText.setOnFocusChangeListener((view, focused) -> {
                        Drawable drawable = AppCompatResources.getDrawable(AppSettings.getDefaultContext(), R.drawable.edit_text_line_background);
                        drawable = DrawableCompat.wrap(drawable);
                        DrawableCompat.setTint(drawable, focused ? controlsColor : labelsColor);
                        view.setBackground(drawable);

                        // The list opens on gaining focus and is made non-cancelable, so the user
                        // must pick a value; clearing focus after the pick lets a later tap focus
                        // the field again and reopen it.
                        if (focused) {
                            SimpleListDialog listDialog = new SimpleListDialog();
                            listDialog.show(customField.label, null, customField.values, index -> {
                                // List fields have no text watcher, so the chosen value is stored
                                // in BookingManager here and only mandatory fields trigger a new
                                // validation.
                                customFieldInput.self.editText.setText(customField.values.get(index));
                                BookingManager.getInstance().setBookingExtraField(customField.values.get(index), key);
                                if (customField.mandatory == 0) {
                                    customFieldInput.self.rightLabel.setVisibility(GONE);
                                }

                                if(customField.mandatory == 1) validateForm();
                                customFieldInput.self.editText.clearFocus();
                            });
                            listDialog.setCancelable(false);
                        }
                    });
                }

                // A previously stored value is shown again; a null value leaves the hint visible.
                final String fieldValue = BookingManager.getInstance().getBookingExtraField(key);
                if (fieldValue != null)
                    customFieldInput.self.editText.setText(fieldValue);

                // Optional fields get an optional label; mandatory ones join the list that
                // validateForm checks for emptiness.
                if (customField.mandatory == 0) {
                    customFieldInput.setRightLabel(Localization.capitalizedSentence(R.string.optional));
                }

                else {
                    requiredExtraFields.add(customFieldInput);
                }

                self.customBookingFieldsContainer.addView(customFieldInput, params);
            }

            // driver tip
            if(travelService.driver_tip == 1) {
                // The tip input uses the same layout params as the extra fields and goes into the
                // same container after them.
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, Utilities.getDPFromPixels(38));
                params.weight = 1;
                params.gravity = Gravity.START;
                params.topMargin = Utilities.getDPFromPixels(5);

                final Double savedTip = BookingManager.getInstance().bookingObj.BookingCharge.driver_tip;
                final IconEditText driverTipInput = new IconEditText(getContext());
                // A missing or zero saved tip leaves the field empty so the hint shows.
                if(savedTip != null && savedTip != 0)
                    driverTipInput.self.editText.setText(savedTip.toString());

                driverTipInput.self.editText.setHint(Localization.capitalizedSentence(R.string.driver_tip));
                // Allows decimal digits only.
                driverTipInput.self.editText.setRawInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                configureInput(driverTipInput, driverTipInput.self.editText);
                self.customBookingFieldsContainer.addView(driverTipInput, params);

                // observe users change
                driverTipInput.setDelayedTextChanged(0.2, s -> {
                    // Text that does not parse, such as an empty field after clearing, sends a tip
                    // of 0; "12.5" sends 12.5.
                    double tip = 0;
                    try {
                        tip = Double.parseDouble(s);
                    }
                    catch (final Exception ignored) { }

                    BookingManager.getInstance().setDriverTip(tip);
                });
            }

            // hide extra fields if there is nothing to display
            if(self.customBookingFieldsContainer.getChildCount() == 0) {
                // With no extra fields built and the tip disabled, the extras label and container
                // stay hidden.
                self.customBookingFieldsLabel.setVisibility(GONE);
                self.customBookingFieldsContainer.setVisibility(GONE);
            }
        }

        else {
            // Extra fields and tip belong only to the last entry.
            self.customBookingFieldsLabel.setVisibility(GONE);
            self.customBookingFieldsContainer.setVisibility(GONE);
        }
    }

    /**
     * Opens the voucher dialog, preselecting the voucher already on the booking if it has one.
     */
    public void showVoucherDialog() {
        final SimpleAddVoucherDialog addVoucherDialog = new SimpleAddVoucherDialog();
        if(BookingManager.getInstance().bookingObj.Booking.id_voucher != null) {
            addVoucherDialog.setCurrentVoucher(AccountManager.getInstance().getVoucher(BookingManager.getInstance().bookingObj.Booking.id_voucher));
        }
        addVoucherDialog.show();
    }

    /**
     * Hiding uses alpha, so the price keeps its space while the spinner shows; turning loading off
     * revalidates, so saving comes back only when the form is otherwise valid.
     */
    public void showPriceLoading(final boolean show) {
        if(show) {
            self.paymentValueContainer.setAlpha(0f);
            self.paymentLoadingIndicator.setVisibility(VISIBLE);
            toggleSaveButton(false);
        }

        else {
            self.paymentValueContainer.setAlpha(1f);
            self.paymentLoadingIndicator.setVisibility(GONE);
            validateForm();
        }
    }

    /**
     * A null error or NoErr shows the booking's total journey price, formatted, but only when a
     * total exists and the booking has a dropoff; otherwise the label is blanked. Any other string
     * is shown as the error text.
     */
    public void updatePrice(final String error) {
        if(error != null && !error.equals(NoErr)) {
            self.paymentValueLabel.setText(error);
        }

        else {
            final Double totalAmount = BookingManager.getInstance().bookingObj.BookingCharge.total_journey;
            if(totalAmount != null && BookingManager.getInstance().bookingObj.hasDropoff())
                self.paymentValueLabel.setText(Utilities.formatPrice(totalAmount));
            else
                self.paymentValueLabel.setText("");
        }
    }

    /**
     * Wires the save button, payment selector and validation watchers; runs after setupUI so
     * restored values do not fire these watchers.
     */
    private void setupActions() {
        self.saveTextView.setOnClickListener(view -> save());

        // Returns false, so no key event is consumed by this view.
        setOnKeyListener((v, keyCode, event) -> false);

        // payment
        SQResult updateSelectedPaymentMethod = () -> {
            // Refreshes the payment row from BookingManager's chosen method: its name and icon, or
            // a prompt to pick one when none is chosen.
            PaymentMethod currentPaymentMethod = BookingManager.getInstance().chosenPaymentMethod;

            if(currentPaymentMethod != null) {
                self.currentPaymentIcon.setVisibility(VISIBLE);
                // The method's default icon is shown first and replaced by its remote icon when an
                // icon address is present.
                self.currentPaymentIcon.setImageResource(currentPaymentMethod.getDefaultIcon());

                if (!currentPaymentMethod.icon.equals("")) {
                    Utilities.loadImage(currentPaymentMethod.icon, self.currentPaymentIcon);
                }

                self.currentPaymentLabel.setText(currentPaymentMethod.friendlyName);

                // Template icons are tinted with the controls color; other icons have any earlier
                // tint removed.
                if (currentPaymentMethod.iconIsTemplate()) {
                    setColorForImageView(self.currentPaymentIcon, controlsColor);
                } else {
                    self.currentPaymentIcon.clearColorFilter();
                }
            }

            else {
                self.currentPaymentIcon.setVisibility(GONE);
                self.currentPaymentLabel.setText(Localization.capitalizedSentence(R.string.select_payment_method));
            }

            self.currentPaymentLabel.setTextColor(controlsColor);
            // Redraws the payment button with a controls-colored border on every refresh.
            setSimpleViewColor(self.paymentButton, 0, controlsColor, 2, NORMAL_RADIUS);
        };

        self.paymentButton.setOnClickListener(v -> {
            // A non-null selection becomes the booking's payment method; the row is refreshed
            // either way, so a cancelled selection keeps the previous method.
            selectPaymentMethod(PaymentManager.getPaymentMethods(), (result, error) -> {
                if (result != null) {
                    BookingManager.getInstance().setPaymentMethod(result);
                }
                updateSelectedPaymentMethod.onComplete();
            }, null);
        });
        // Paints the current method once when the form is set up.
        updateSelectedPaymentMethod.onComplete();

        // validation
        TextWatcher validationWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }
            @Override
            public void afterTextChanged(Editable s) { validateForm(); }
        };
        // Name and phone edits revalidate on every change; the phone watcher sits on the edit text
        // the picker reads from.
        self.nameEditText.addTextChangedListener(validationWatcher);
        self.phoneEditText.addTextChangedListener(validationWatcher);

        // address details
        self.addressDetailsField.self.editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The optional label shows only while the address details are empty; this field
                // does not affect validity.
                self.addressDetailsField.self.rightLabel.setVisibility(self.addressDetailsField.self.editText.getText().toString().equals("") ? VISIBLE : GONE);
            }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override
            public void afterTextChanged(Editable s) { }
        });
    }

    /**
     * Checks, in order, a non-empty name, a non-empty and valid phone and each mandatory extra
     * field, marking or clearing the error on each; on the last entry a passing form still fails
     * while the price is loading. For example, a filled name and valid phone with one empty
     * mandatory extra gives false and marks only that extra.
     */
    private boolean validateForm() {
        formValid = true;

        if(self.nameEditText.getText().toString().equals("")) {
            formValid = false;
            self.nameEditText.setError(Localization.capitalizedSentence(R.string.required));
        }
        else {
            self.nameEditText.setError(null);
        }

        if(self.phoneEditText.getText().toString().equals("")) {
            formValid = false;
            self.phoneEditText.setError(Localization.capitalizedSentence(R.string.required));
        }
        // validate phone number
        else if(!Utilities.isValidPhoneNumber(self.phoneEditText.getText().toString())) {
            formValid = false;
            self.phoneEditText.setError(Localization.capitalizedSentence(R.string.invalid_phone_number));
        }
        else {
            self.phoneEditText.setError(null);
        }

        // mandatory custom fields
        for(IconEditText inputField : requiredExtraFields) {
            if(inputField.self.editText.getText().toString().equals("")) {
                formValid = false;
                inputField.self.editText.setError(Localization.capitalizedSentence(R.string.required));
            }
            else {
                inputField.self.editText.setError(null);
            }
        }

        // update save button
        if(formValid && isLastEntry) {
            // Saving on the last entry also waits for the price spinner to be hidden.
            formValid = (self.paymentLoadingIndicator.getVisibility() == GONE);
        }

        // The result both styles the save button and is reported to onValid.
        toggleSaveButton(formValid);

        if(onValid != null)
            onValid.onComplete(formValid);

        return formValid;
    }

    /**
     * Returns the cached result of the last validation without checking the fields again.
     */
    public boolean isValid() {
        return formValid;
    }

    /**
     * Acts only when the requested state differs from the current one: enabled shows the success
     * color, disabled the labels color.
     */
    private void toggleSaveButton(final Boolean enabled) {
        if(enabled != self.saveTextView.isEnabled()) {
            int buttonColor = enabled ? successColor : labelsColor;
            self.saveTextView.setEnabled(enabled);
            self.saveTextView.setTextColor(secondaryThemeColor);
            setSimpleViewColor(self.saveTextView, buttonColor, NORMAL_RADIUS);
        }
    }

    /**
     * Copies whatever is in the fields into the route checkpoint; validity is enforced only
     * through the save button's enabled state. The stored phone is the localization dialing prefix
     * followed by the picker's full number.
     */
    public void save() {
        simpleBookingEntry.routeCheckpoint.recipient_name = self.nameEditText.getText().toString();
        simpleBookingEntry.routeCheckpoint.phone_number = AppSettings.getInstance().CSLocalizationDialingPrefix + self.countryCodePicker.getFullNumber();

        simpleBookingEntry.routeCheckpoint.address_details = self.addressDetailsField.self.editText.getText().toString();
        simpleBookingEntry.routeCheckpoint.observations = self.observationsEditText.getText().toString();

        // Runs only after every checkpoint field has been written.
        if(callback != null)
            callback.onComplete();
    }

    /**
     * Unregisters the price and voucher observers registered for the last entry.
     */
    public void cleanup() {
        notificationObserver.unregisterNotifications();
    }
}
