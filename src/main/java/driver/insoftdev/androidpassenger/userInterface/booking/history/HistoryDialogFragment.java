/*
 * Shows the passenger's bookings in a dialog with three tabs (in progress, upcoming, completed),
 * each backed by a paged server query. Building the view wires up the tabs and clicks the one
 * matching currentSource, which resets the list and requests page 1. It also registers push
 * notifications that trigger the same reload until the dialog is dismissed. Pages are appended to
 * the shared bookings list, and rendering the last row fetches the next page while more remain;
 * requestInProgress and requestNumber keep only the latest request's reply. Each row gets action
 * icons chosen from the booking's status, service type and app settings.
 */
package driver.insoftdev.androidpassenger.userInterface.booking.history;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import driver.insoftdev.androidpassenger.R;
import driver.insoftdev.androidpassenger.databinding.SimpleBookingListLayoutBinding;
import driver.insoftdev.androidpassenger.managers.AccountManager;
import driver.insoftdev.androidpassenger.managers.BookingManager;
import driver.insoftdev.androidpassenger.managers.ColorManager;
import driver.insoftdev.androidpassenger.managers.Localization;
import driver.insoftdev.androidpassenger.managers.appSettings.AppSettings;
import driver.insoftdev.androidpassenger.managers.notification.GlobalNotifier;
import driver.insoftdev.androidpassenger.managers.notification.NotificationObserver;
import driver.insoftdev.androidpassenger.managers.payment.PaymentManager;
import driver.insoftdev.androidpassenger.managers.tracking.TrackingManager;
import driver.insoftdev.androidpassenger.model.NotificationTemplate;
import driver.insoftdev.androidpassenger.model.booking.Booking_Obj;
import driver.insoftdev.androidpassenger.model.booking.TravelService;
import driver.insoftdev.androidpassenger.model.enums.CSBookingStatus;
import driver.insoftdev.androidpassenger.model.enums.CSPaymentMethod;
import driver.insoftdev.androidpassenger.model.enums.CSPaymentStatus;
import driver.insoftdev.androidpassenger.model.enums.CSTransportType;
import driver.insoftdev.androidpassenger.serverQuery.SQGetBookingsPaged;
import driver.insoftdev.androidpassenger.serverQuery.base.SQError;
import driver.insoftdev.androidpassenger.serverQuery.base.SQResult;
import driver.insoftdev.androidpassenger.userInterface.base.BaseDialogFragment;
import driver.insoftdev.androidpassenger.userInterface.booking.SimpleJobDialogFragment;
import driver.insoftdev.androidpassenger.userInterface.booking.SimpleRatingDialog;
import driver.insoftdev.androidpassenger.userInterface.dialogs.simple.SimpleMessageDialog;

import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public class HistoryDialogFragment extends BaseDialogFragment {
    SimpleBookingListLayoutBinding binding;

    /**
     * Accumulates every page loaded so far for the current tab; the adapter reads it directly, and
     * it is cleared only by reloadCurrentData.
     */
    List<Booking_Obj> bookings = new ArrayList<>();
    /**
     * Number of the last page received from the server, 0 when nothing is loaded yet, so the next
     * request asks for currentPage + 1 (pages start at 1).
     */
    int currentPage = 0;
    /**
     * True while a page request is outstanding; it blocks further page requests from the last-row
     * trigger until a reply arrives or a reload resets it.
     */
    boolean requestInProgress = false;
    /**
     * Sequence counter incremented per request; each reply compares its captured value with this
     * one so only the newest request's reply is applied.
     */
    int requestNumber = 0;
    private BaseAdapter bookingsAdapter;
    NotificationObserver notificationObserver = new NotificationObserver();
    /**
     * Set after a successful page when more pages remain, and called by the adapter when the last
     * row is drawn; null means no more pages should be requested.
     */
    private SQResult onLastItemLoaded = null;
    /**
     * Tab identifiers: each selects which AccountManager query fetchBookingsForDataSource calls
     * and which status label is highlighted.
     */
    public static final int SOURCE_ALLOCATED = 0;
    public static final int SOURCE_UNALLOCATED = 1;
    public static final int SOURCE_DONE_CANCELED = 2;

    /**
     * Public so a caller can choose the initial tab before the view is created; buildUI reads it
     * to decide which tab to click.
     */
    public int currentSource = SOURCE_ALLOCATED;

    public HistoryDialogFragment() {

    }

    /*
        Fragment methods override
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The binding must exist before buildUI, because every UI step and the data fetch go
        // through it.
        binding = SimpleBookingListLayoutBinding.inflate(inflater);
        buildUI();
        return binding.getRoot();
    }

    private void buildUI() {
        binding.getRoot().setBackgroundColor(ColorManager.secondaryThemeColor);
        binding.lineView.setBackgroundColor(ColorManager.labelsColor);
        binding.topBar.setTitle(Localization.capitalizeEachWord(R.string.my_bookings));
        binding.topBar.setLeftIcon(R.string.fa_chevron_left_solid, this::dismiss);
        initListView();
        binding.status1.setText(Localization.capitalizedSentence(R.string.in_progress));
        binding.status2.setText(Localization.capitalizedSentence(R.string.upcoming));
        binding.status3.setText(Localization.capitalizedSentence(R.string.completed));
        binding.noDataIcon.setIcon(R.string.fa_th_solid, 140, ColorManager.labelsColor, 2);
        binding.noDataLabel.setTextColor(ColorManager.labelsColor);
        binding.noDataLabel.setText(String.format(Localization.capitalizedSentence(R.string.sorry_no_X_bookings_yet), Localization.getString(R.string.in_progress)));
        binding.noDataView.setAlpha(0.5f);

        List<TextView> statusViews = new ArrayList<>();
        statusViews.add(binding.status1);
        statusViews.add(binding.status2);
        statusViews.add(binding.status3);
        // Shared by all three tabs: it highlights the clicked label, greys out the others, sets
        // the empty-state text for that tab and switches the data source.
        View.OnClickListener changeStatusClick = view -> {
            int sourceIndex = 0;
            for (TextView statusView : statusViews) {
                if (view.equals(statusView)) {
                    statusView.setTextColor(ColorManager.controlsColor);
                } else {
                    statusView.setTextColor(ColorManager.labelsColor);
                }

                // Exactly one of these branches matches, because the listener is only attached to
                // the three status views; the result is the same on every loop pass.
                if (view.equals(binding.status1)) {
                    sourceIndex = SOURCE_ALLOCATED;
                    binding.noDataLabel.setText(String.format(Localization.capitalizedSentence(R.string.sorry_no_X_bookings_yet), Localization.getString(R.string.in_progress)));
                } else if (view.equals(binding.status2)) {
                    sourceIndex = SOURCE_UNALLOCATED;
                    binding.noDataLabel.setText(String.format(Localization.capitalizedSentence(R.string.sorry_no_X_bookings_yet), Localization.getString(R.string.upcoming)));
                } else if (view.equals(binding.status3)) {
                    sourceIndex = SOURCE_DONE_CANCELED;
                    binding.noDataLabel.setText(String.format(Localization.capitalizedSentence(R.string.sorry_no_X_bookings_yet), Localization.getString(R.string.completed)));
                }
            }
            // Switching tabs always reloads from page 1, even when the same tab is clicked again.
            changeDataSource(sourceIndex);
        };
        for (TextView statusView : statusViews) {
            statusView.setOnClickListener(changeStatusClick);
        }

        // Clicking the tab programmatically runs the same listener as a user tap, so the initial
        // highlight, empty text and first fetch come from one path; each value of currentSource
        // clicks at most one tab.
        if (currentSource == SOURCE_UNALLOCATED) {
            binding.status2.callOnClick();
        } else  if (currentSource == SOURCE_DONE_CANCELED) {
            binding.status3.callOnClick();
        }

        if (currentSource == SOURCE_ALLOCATED) {
            binding.status1.callOnClick();
        }
        // Registered here, after the first fetch is started, and released in onDismiss.
        initNotifications();
    }

    private void changeDataSource(int newSource) {
        currentSource = newSource;
        reloadCurrentData();
    }

    private void initListView() {
        // The adapter reads the bookings list live, so any change must be followed by
        // notifyDataSetChanged, which the fetch callback does.
        bookingsAdapter = new BaseAdapter() {
            @Override
            public int getCount() {
                return bookings.size();
            }

            @Override
            public Booking_Obj getItem(int i) {
                return bookings.get(i);
            }

            @Override
            public long getItemId(int i) {
                // Every row reports the same id; the list relies on position rather than stable
                // ids.
                return 0;
            }

            @Override
            public View getView(int i, View view, ViewGroup viewGroup) {
                SimpleBookingListCell cell;
                // Recycled rows are reused as SimpleBookingListCell, so every view given to this
                // list must be of that type.
                if (view == null) {
                    cell = new SimpleBookingListCell(getContext());
                } else {
                    cell = (SimpleBookingListCell) view;
                }

                cell.update(this.getItem(i));
                // Drawing the last row is the paging trigger: for example, with 20 bookings
                // loaded, showing position 19 requests the next page if onLastItemLoaded is set.
                if (i == this.getCount() - 1 && onLastItemLoaded != null) {
                    onLastItemLoaded.onComplete();
                }
                // Action icons are added on every getView call, including for recycled cells, with
                // the booking at this position.
                addOptionsForCell(cell, this.getItem(i));
                return cell;
            }
        };

        binding.listView.setAdapter(bookingsAdapter);
    }

    /**
     * Adds the row's tap and icon actions; each condition below is checked separately, so a
     * booking can get several icons, and a missing travel service is treated as not Rental and not
     * Delivery.
     */
    private void addOptionsForCell(SimpleBookingListCell cell, Booking_Obj someBookingObj) {
        TravelService bookingService = AccountManager.getInstance().getTravelService(someBookingObj.Booking.id_service);
        cell.moreDetailsIcon.setOnClickListener(view -> {
            SimpleJobDialogFragment jobFragment = new SimpleJobDialogFragment();
            jobFragment.booking = someBookingObj;
            // With a driver assigned, the profile is fetched before the details dialog opens; if
            // that fails, a warning is shown and the dialog still opens, without the profile.
            if (someBookingObj.Booking.id_driver_to_car != null) {
                showLoadingAnimation();
                TrackingManager.getInstance().fetchDriverProfile(someBookingObj.Booking.id_driver_to_car, (driverProfile, errorString) -> {
                    stopLoadingAnimation();
                    if (errorString.equals(SQError.NoErr)) {
                        jobFragment.driverProfile = driverProfile;
                    } else {
                        GlobalNotifier.displayWarningMessage(errorString);
                    }
                    jobFragment.show();
                });
            } else {
                jobFragment.show();
            }
        });

        // The cancel icon appears only for statuses the app settings list as cancellable.
        if (AppSettings.getInstance().CSBookingCancelStatuses.contains(someBookingObj.Booking.status)) {
            cell.addDetail(R.string.fa_times_solid, ColorManager.failColor, () -> new SimpleMessageDialog().show(
                    Localization.capitalizedSentence(R.string.cancel_booking),
                    Localization.capitalizedSentence(R.string.cancel_booking_question),
                    Localization.capitalizeEachWord(R.string.yes),
                    Localization.capitalizeEachWord(R.string.no),
                    confirmed -> {
                        if (confirmed) {
                            showLoadingAnimation();
                            // cancelBookings takes a list, so the single booking is wrapped in a
                            // one-element list.
                            BookingManager.getInstance().cancelBookings(new ArrayList<Booking_Obj>() {{
                                add(someBookingObj);
                            }}, cancelResult -> {
                                stopLoadingAnimation();
                                if (cancelResult.equals(SQError.NoErr)) {
                                    GlobalNotifier.displaySuccessMessage(Localization.capitalizedSentence(R.string.booking_cancelled));
                                } else {
                                    GlobalNotifier.displayWarningMessage(Localization.capitalizedSentence(R.string.cancel_booking_failed) + "\n" + cancelResult);
                                }
                                // Reloads whether or not the cancel succeeded, so the list
                                // reflects the server's current state either way.
                                reloadCurrentData();
                            });
                        }
                    }
            ));
        }

        // The pay icon requires all of these: an active trip status, at least one pay-later
        // method, automatic credit at Unallocated in settings, an unpaid booking and a drop-off.
        if ((someBookingObj.Booking.status.equals(CSBookingStatus.Confirmed)
                || someBookingObj.Booking.status.equals(CSBookingStatus.DOW)
                || someBookingObj.Booking.status.equals(CSBookingStatus.DAP)
                || someBookingObj.Booking.status.equals(CSBookingStatus.POB))
                && PaymentManager.getPayLaterMethods().size() > 0
                && AppSettings.getInstance().CSPaymentAutomaticCreditStatus.equals(CSBookingStatus.Unallocated)
                && !someBookingObj.Payment.payment_status.equals(CSPaymentStatus.Paid)
                && someBookingObj.hasDropoff()) {
            cell.addDetail(R.string.fa_credit_card_solid, () -> {
                showLoadingAnimation(Localization.capitalizedSentence(R.string.waiting_for_payment));
                PaymentManager.postBookingPayment(someBookingObj, (payLaterResult, error) -> {
                    stopLoadingAnimation();
                    if (error != null) {
                        // A canceled payment flow is not reported to the user; any other error
                        // string is shown as is.
                        if (!error.errorString.equals(SQError.CanceledError)) {
                            GlobalNotifier.displayUserMessage(error.errorString);
                        }
                    } else {
                        // A missing result without an error counts as an unreadable reply; the
                        // list is still reloaded below.
                        if (payLaterResult == null) {
                            GlobalNotifier.displayUserMessage(Localization.capitalizedSentence(R.string.uderstand_server_response_failed));
                        }
                        else if (payLaterResult.Booking.payment_method.equals(CSPaymentMethod.Cash)) {
                            GlobalNotifier.displaySuccessMessage(Localization.capitalizedSentence(R.string.payment_method_updated));
                        } else {
                            GlobalNotifier.displaySuccessMessage(Localization.capitalizedSentence(R.string.payment_complete));
                        }
                        // Runs only when no error was returned, after any of the three success or
                        // null-result messages.
                        reloadCurrentData();
                    }
                });
            });
        }

        // Live tracking is offered for non-rental services when tracking is enabled and the
        // booking is in DOW, DAP or POB.
        if (!(bookingService != null && bookingService.transport_type.equals(CSTransportType.Rental))
                && AppSettings.getInstance().CSTrackingEnabled
                && (someBookingObj.Booking.status.equals(CSBookingStatus.DOW)
                || someBookingObj.Booking.status.equals(CSBookingStatus.DAP)
                || someBookingObj.Booking.status.equals(CSBookingStatus.POB))) {
            cell.addDetail(R.string.fa_map_marked_alt_solid, () -> {
                showLoadingAnimation();
                TrackingManager.getInstance().trackBookingWithId(someBookingObj.Booking.id_booking, errorString -> {
                    stopLoadingAnimation();
                    // On success the tracking view takes over, so this dialog closes; on failure
                    // it stays open with a fail message.
                    if (errorString.equals(SQError.NoErr)) {
                        // close bookings view
                        HistoryDialogFragment.this.dismiss();
                    } else {
                        GlobalNotifier.displayUserFailMessage(errorString);
                    }
                });
            });
        }

        // Rating needs a finished booking that had a driver assigned.
        if (someBookingObj.Booking.status.equals(CSBookingStatus.Done)
                && someBookingObj.Booking.id_driver_to_car != null) {
            cell.addDetail(R.string.fa_star_solid, () -> new SimpleRatingDialog().show(someBookingObj, null));
        }

        // Ready-for-pickup is offered for services that are neither Rental nor Delivery while the
        // booking is Allocated, DOW or DAP.
        if (!((bookingService != null && bookingService.transport_type.equals(CSTransportType.Rental))
                || (bookingService != null && bookingService.transport_type.equals(CSTransportType.Delivery)))
                && (someBookingObj.Booking.status.equals(CSBookingStatus.Allocated)
                || someBookingObj.Booking.status.equals(CSBookingStatus.DOW)
                || someBookingObj.Booking.status.equals(CSBookingStatus.DAP))) {
            cell.addDetail(R.string.fa_street_view_solid, () -> new SimpleMessageDialog().show(
                    Localization.capitalizedSentence(R.string.ready_for_pickup),
                    Localization.capitalizedSentence(R.string.ready_for_pickup_question),
                    Localization.capitalizeEachWord(R.string.yes),
                    Localization.capitalizeEachWord(R.string.no),
                    confirmed -> {
                        if (confirmed) {
                            // No loading animation and no reload follow this call; only an error
                            // string other than NoErr is shown, as a warning.
                            AccountManager.getInstance().readyForPickup(someBookingObj, errorString -> {
                                if (!errorString.equals(SQError.NoErr)) {
                                    GlobalNotifier.displayWarningMessage(errorString);
                                }
                            });
                        }
                    }
            ));
        }

        // The QR icon appears only when the booking yields a QR string and the service is not
        // Rental.
        if (!(bookingService != null && bookingService.transport_type.equals(CSTransportType.Rental))
                && someBookingObj.getQRString() != null) {
            cell.addDetail(R.string.fa_qrcode_solid, () -> {
                BookingManager.showBookingQR(someBookingObj);
            });
        }
    }

    /**
     * Resets paging to page 1 for the current tab; the cleared list is shown only after the next
     * reply calls notifyDataSetChanged.
     */
    private void reloadCurrentData() {
        currentPage = 0;
        bookings.clear();
        // Clearing the flag lets a reload start even while an older request is running; that older
        // reply is then ignored because requestNumber moves on.
        requestInProgress = false;
        fetchBookingsForDataSource();
    }

    public void fetchBookingsForDataSource() {
        // Only one page request runs at a time. Repeated triggers from the last row while a
        // request is running are ignored; a reload starts a new request, and the reply of the one
        // it replaced is dropped.
        if (requestInProgress) {
            return;
        }

        requestInProgress = true;
        // Captured by the callback below: if two requests start as 4 and 5, a late reply for 4
        // sees requestNumber 5 and returns early.
        int request = ++requestNumber;
        binding.noDataView.setVisibility(View.GONE);
        SQGetBookingsPaged.BookingsPagingCallback onResult = (jobs, maxPages, pageNr, errorString) -> {
            // A stale reply changes nothing, not even the loading indicator or requestInProgress,
            // which belong to the newer request.
            if (request != requestNumber) {
                return;
            }
            binding.listView.setLoading(false);
            requestInProgress = false;
            if (!errorString.equals(SQError.NoErr)) {
                GlobalNotifier.displayWarningMessage(errorString);
                // After an error the list keeps what it had, but paging stops until a reload.
                onLastItemLoaded = null;
            } else {
                if (bookings == null) {
                    bookings = new ArrayList<>();
                }
                // The page number comes from the reply, so the next request continues from what
                // the server actually returned.
                currentPage = pageNr;
                bookings.addAll(jobs);
                // Example: with maxPages 3, pages 1 and 2 set the trigger and page 3 clears it, so
                // exactly three requests load the full list.
                if (currentPage < maxPages) {
                    // fetch the next page once the last loaded item is shown
                    onLastItemLoaded = new SQResult() {
                        @Override
                        public void onComplete() {
                            fetchBookingsForDataSource();
                        }
                    };
                } else {
                    onLastItemLoaded = null;
                }
                // The empty view appears only after a successful reply leaves the list empty; it
                // is hidden at the start of every request.
                binding.noDataView.setVisibility(bookings.size() != 0 ? View.GONE : View.VISIBLE);
                bookingsAdapter.notifyDataSetChanged();
            }
        };

        binding.listView.setLoading(true);
        // The same callback serves all three queries; only the query method differs per tab.
        if (currentSource == SOURCE_ALLOCATED) {
            AccountManager.getInstance().getAllocatedBookings(currentPage + 1, onResult);
        } else if (currentSource == SOURCE_UNALLOCATED) {
            AccountManager.getInstance().getUnallocatedBookings(currentPage + 1, onResult);
        } else if (currentSource == SOURCE_DONE_CANCELED) {
            AccountManager.getInstance().getDoneBookings(currentPage + 1, onResult);
        }
    }

    /*
        Notifications
     */
    public void initNotifications() {
        // One reload action is shared by all the notifications below; each of them reloads the
        // current tab from page 1.
        Function0<Unit> reloadData = new Function0<Unit>() {
            @Override
            public Unit invoke() {
                reloadCurrentData();
                return null;
            }
        };

        notificationObserver.registerNotification(NotificationTemplate.ScreenDecline, reloadData);
        notificationObserver.registerNotification(NotificationTemplate.ScreenConfirm, reloadData);
        notificationObserver.registerNotification(NotificationTemplate.ScreenUpdate, reloadData);
        notificationObserver.registerNotification(NotificationTemplate.ScreenDAP, reloadData);
        notificationObserver.registerNotification(NotificationTemplate.ScreenDOW, reloadData);
        notificationObserver.registerNotification(NotificationTemplate.ScreenPOB, reloadData);
        notificationObserver.registerNotification(NotificationTemplate.ScreenDone, reloadData);
        notificationObserver.registerNotification(NotificationTemplate.SMSCancelled, reloadData);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Unregistering stops later notifications from reloading a dialog that is no longer shown.
        notificationObserver.unregisterNotifications();
    }
}
