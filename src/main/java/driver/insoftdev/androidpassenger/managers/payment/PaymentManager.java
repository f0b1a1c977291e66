/*
 * Runs the passenger side of booking payments: it holds three static lists of payment methods
 * (regular, pay-later and wallet), drives the dialogs for choosing a method and a card, charges
 * bookings and reports their payment state to the server. payWith is the central path: it either
 * charges now through a PaymentTransaction or only records the method for a later automatic
 * charge, then calls updateBookingsPayment, which sends one PUT per booking. When a charge fails,
 * paymentFailed lets the user retry, switch method or cancel, and those choices lead back into
 * payWith. postBookingPayment wraps that path for paying an existing booking after repricing it.
 * Two static fields, paymentOngoing and pendingTrackingBooking, are shared across calls and are
 * settled by payWith's completion before the caller hears back.
 */
package driver.insoftdev.androidpassenger.managers.payment;

import com.google.gson.Gson;

import driver.insoftdev.androidpassenger.R;
import driver.insoftdev.androidpassenger.Utilities;
import driver.insoftdev.androidpassenger.interfaces.CreditCardCallback;
import driver.insoftdev.androidpassenger.interfaces.ObjectCallback;
import driver.insoftdev.androidpassenger.interfaces.PaymentMethodCallback;
import driver.insoftdev.androidpassenger.interfaces.QueryCallback;
import driver.insoftdev.androidpassenger.interfaces.SimpleCreditCardCallback;
import driver.insoftdev.androidpassenger.managers.AccountManager;
import driver.insoftdev.androidpassenger.managers.BookingManager;
import driver.insoftdev.androidpassenger.managers.Localization;
import driver.insoftdev.androidpassenger.managers.appSettings.AppSettings;
import driver.insoftdev.androidpassenger.managers.model.PaymentMethod;
import driver.insoftdev.androidpassenger.managers.notification.GlobalNotifier;
import driver.insoftdev.androidpassenger.managers.notification.NotificationCenter;
import driver.insoftdev.androidpassenger.managers.payment.transaction.PaymentTransaction;
import driver.insoftdev.androidpassenger.managers.tracking.TrackingManager;
import driver.insoftdev.androidpassenger.model.booking.Booking_Obj;
import driver.insoftdev.androidpassenger.model.booking.Client;
import driver.insoftdev.androidpassenger.model.enums.CSBookingStatus;
import driver.insoftdev.androidpassenger.model.enums.CSPaymentMethod;
import driver.insoftdev.androidpassenger.model.enums.CSPaymentStatus;
import driver.insoftdev.androidpassenger.model.payment.CardDetails;
import driver.insoftdev.androidpassenger.serverQuery.base.SQError;
import driver.insoftdev.androidpassenger.serverQuery.base.SQHelper;
import driver.insoftdev.androidpassenger.serverQuery.base.SQResult;
import driver.insoftdev.androidpassenger.serverQuery.base.ServerQuery;
import driver.insoftdev.androidpassenger.userInterface.booking.payment.PaymentsListDialogFragment;
import driver.insoftdev.androidpassenger.userInterface.creditCard.CreditCardDialog;
import driver.insoftdev.androidpassenger.userInterface.creditCard.CreditCardInputDialog;
import driver.insoftdev.androidpassenger.userInterface.creditCard.CreditCardListDialogFragment;
import driver.insoftdev.androidpassenger.userInterface.dialogs.PaymentFailedDialog;
import driver.insoftdev.androidpassenger.userInterface.dialogs.simple.SimpleMessageDialog;
import driver.insoftdev.androidpassenger.userInterface.dialogs.simple.SimpleMultiInputDialog;
import driver.insoftdev.androidpassenger.userInterface.wallet.AccountBalanceHistoryFragment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

public class PaymentManager {
    /**
     * Success is signalled by a null error. payWith passes null when it skips charging, and the
     * server-update step passes null on success. postBookingPayment and other callers therefore
     * test error == null rather than comparing with SQError.NoErr.
     */
    public interface BookingsPaymentCompleted {
        void onComplete(List<Booking_Obj> bookings, SQError error);
    }

    /**
     * Used by postBookingPayment. On success it carries the first booking of the paid list, and on
     * failure or cancel it usually carries null.
     */
    public interface BookingPaymentCompleted {
        void onComplete(Booking_Obj booking, SQError error);
    }

    /**
     * These hold the raw lists exactly as the setters store them, since the setters keep the given
     * reference without copying. The getters build a new filtered list on each call, so a change
     * made to a returned list never reaches these fields.
     */
    private static List<PaymentMethod> paymentMethods = new ArrayList<>();
    private static List<PaymentMethod> payLaterMethods = new ArrayList<>();
    private static List<PaymentMethod> walletMethods = new ArrayList<>();
    /**
     * Set to true at the very start of payWith, before any dialog appears, and back to false only
     * inside payWith's wrapped completion. isPaymentOngoing therefore reports true through card
     * selection, charging and the server update.
     */
    private static Boolean paymentOngoing = false;
    /**
     * Holds a booking id to track once the current payment ends. The completion in payWith hands
     * it to TrackingManager and clears it before the caller's callback runs, so tracking always
     * starts before the caller continues.
     */
    private static Integer pendingTrackingBooking = null;

    /**
     * The result is rebuilt from the current client on every call, so it can differ after a login
     * or a PIN change without any setter being called.
     */
    public static List<PaymentMethod> getPaymentMethods() {
        return filterPaymentMethods(paymentMethods);
    }

    public static void setPaymentMethods(List<PaymentMethod> paymentMethods) {
        PaymentManager.paymentMethods = paymentMethods;
    }

    public static List<PaymentMethod> getPayLaterMethods() {
        return filterPaymentMethods(payLaterMethods);
    }

    public static void setPayLaterMethods(List<PaymentMethod> payLaterMethods) {
        PaymentManager.payLaterMethods = payLaterMethods;
    }

    public static List<PaymentMethod> getWalletMethods() {
        return filterPaymentMethods(walletMethods);
    }

    public static void setWalletMethods(List<PaymentMethod> walletMethods) {
        PaymentManager.walletMethods = walletMethods;
    }

    /**
     * Copies every method in order, but an entry named CSPaymentMethod.Account is kept only when
     * there is no client or the client's pin is a non-empty string. For example, a client with pin
     * "" loses the Account entry, and the same list read with no client keeps it.
     */
    private static List<PaymentMethod> filterPaymentMethods(List<PaymentMethod> methods) {
        List<PaymentMethod> localMethods = new ArrayList<>();

        Client client = AccountManager.getInstance().client;

        for (PaymentMethod info : methods) {
            if (info.name.equals(CSPaymentMethod.Account)) {

                // account payments are hidden for a logged-in client without a PIN
                if (client == null || (client.pin != null && !client.pin.equals(""))) {
                    localMethods.add(info);
                }

            } else {
                localMethods.add(info);
            }
        }

        return localMethods;
    }

    public static boolean isPaymentOngoing() { return paymentOngoing; }

    public static void setPendingTrackedBooking(Integer bookingID) { pendingTrackingBooking = bookingID; }

    /**
     * Searches the filtered regular, pay-later and wallet lists in that order and ignores case,
     * returning the first match. A name present in several lists resolves to its regular entry,
     * and an Account entry that filterPaymentMethods hides is never found. A null name returns
     * null straight away.
     */
    public static PaymentMethod getPaymentForName(String name) {
        if (name == null) return null;

        List<PaymentMethod> payments = new ArrayList<>();
        payments.addAll(getPaymentMethods());
        payments.addAll(getPayLaterMethods());
        payments.addAll(getWalletMethods());

        for (PaymentMethod info : payments) {
            if (info.name.toLowerCase().equals(name.toLowerCase())) {
                return info;
            }
        }

        return null;
    }

    /**
     * Uses the same case-insensitive search as getPaymentForName but returns friendlyName, falling
     * back to the localized "unknown" text. There is no null check here, so paymentName must be
     * non-null.
     */
    public static String getFriendlyPaymentNameFor(String paymentName) {
        List<PaymentMethod> payments = new ArrayList<>();
        payments.addAll(getPaymentMethods());
        payments.addAll(getPayLaterMethods());
        payments.addAll(getWalletMethods());

        for (PaymentMethod info : payments) {
            if (info.name.toLowerCase().equals(paymentName.toLowerCase())) {
                return info.friendlyName;
            }
        }

        return Localization.capitalizedSentence(R.string.unknown);
    }

    /**
     * With an empty list it reports a null method and a localized error message. With exactly one
     * method, that method is reported with NoErr and no dialog is shown. Only two or more methods
     * open PaymentsListDialogFragment.
     */
    public static void selectPaymentMethod(final List<PaymentMethod> availablePaymentMethods, final PaymentMethodCallback completionBlock, SQResult onCancelCallback) {
        if (availablePaymentMethods.size() == 0) {
            if (completionBlock != null) {
                completionBlock.onComplete(null, Localization.capitalizedSentence(R.string.cannot_initiate_payment_all_disabled));
            }

        } else if (availablePaymentMethods.size() == 1) {
            if (completionBlock != null) completionBlock.onComplete(availablePaymentMethods.get(0), SQError.NoErr);

        } else {
            PaymentsListDialogFragment fragment = new PaymentsListDialogFragment();
            fragment.setPaymentMethods(availablePaymentMethods);
            // Only CanceledError goes to onCancelCallback. Every other outcome from the dialog
            // reaches completionBlock as the chosen method with NoErr.
            fragment.setOnPaymentSelected((chosenMethod, choseError) -> {

                if (choseError.equals(SQError.CanceledError)) {
                    if (onCancelCallback != null) {
                        onCancelCallback.onComplete();
                    }
                } else {
                    if (completionBlock != null) {
                        completionBlock.onComplete(chosenMethod, SQError.NoErr);
                    }
                }
            });

            fragment.show();
        }
    }

    public static void showAccountCardDetails(CardDetails cardToDisplay, final CreditCardCallback completionBlock) {
        showAccountCardDetails(cardToDisplay, false, completionBlock);
    }

    /**
     * Picks the card to show in this order: the given card, then the account's active card, then a
     * dialog to enter a new card. In payment mode every path ends in completionBlock, either with
     * a card and NoErr or with CanceledError or an error.
     */
    public static void showAccountCardDetails(CardDetails cardToDisplay, boolean forPayment, final CreditCardCallback completionBlock) {

        // changeCard shows CreditCardDialog with three actions. The first confirms the card. The
        // second cancels in payment mode or deletes the card otherwise. The third opens the
        // saved-card list.
        SimpleCreditCardCallback changeCard = cardDetail -> new CreditCardDialog().show(forPayment, cardDetail,

                () -> {
                    if (completionBlock != null) {
                        completionBlock.onComplete(cardDetail, SQError.NoErr);
                    }
                },

                () -> {
                    if (forPayment) {
                        if (completionBlock != null) {
                            completionBlock.onComplete(cardDetail, SQError.CanceledError);
                        }
                    } else {
                        // After a successful delete this method runs again with a null card, so
                        // the next active card is shown, or the input dialog if none remains. A
                        // failed delete reports a null card with the delete error.
                        AccountManager.getInstance().deleteCreditCard(cardDetail.id_card, deleteError -> {
                            if (deleteError.equals(SQError.NoErr)) {
                                showAccountCardDetails(null, forPayment, completionBlock);
                            } else if (completionBlock != null) {
                                completionBlock.onComplete(null, deleteError);
                            }
                        });
                    }
                },

                () -> {
                    CreditCardListDialogFragment listFragment = new CreditCardListDialogFragment();

                    // Choosing a card from the list restarts this flow with that card, keeping the
                    // same forPayment mode and callback.
                    listFragment.setSelectionCallback(card -> {
                        showAccountCardDetails(card, forPayment, completionBlock);
                        return null;
                    });

                    // Closing the card list reports a null card with CanceledError to the caller.
                    listFragment.setOnDismiss(() -> {
                        if (completionBlock != null) { completionBlock.onComplete(null, SQError.CanceledError); }
                    });

                    listFragment.show();
                }
        );

        if (cardToDisplay == null) {
            cardToDisplay = AccountManager.getInstance().getActiveCreditCard();

            if (cardToDisplay == null) {
                // A non-null entered card is reported with NoErr, and a null result (the user
                // backed out) is reported as CanceledError.
                new CreditCardInputDialog().show(Localization.capitalizedSentence(R.string.pay_with_credit_card), cardDetail -> {
                    if (cardDetail != null) {
                        if (completionBlock != null) {
                            completionBlock.onComplete(cardDetail, SQError.NoErr);
                        }

                    } else {
                        if (completionBlock != null) {
                            completionBlock.onComplete(null, SQError.CanceledError);
                        }
                    }
                });

            } else {
                changeCard.onComplete(cardToDisplay);
            }

        } else {
            changeCard.onComplete(cardToDisplay);
        }
    }

    /**
     * Shows a one-field dialog. Button index 0 (Done) returns the typed text with NoErr. Any other
     * index returns null, with the localized "you cancelled" text as the error instead of an
     * SQError constant.
     */
    public static void requestCardHolderName(final ObjectCallback callback) {
        String done = Localization.capitalizeEachWord(R.string.done);
        String cancel = Localization.capitalizeEachWord(R.string.cancel);
        new SimpleMultiInputDialog(Localization.capitalizedSentence(R.string.card_details),
                Localization.capitalizedSentence(R.string.enter_card_holder_name),
                Arrays.asList(done, cancel),
                Arrays.asList(Localization.capitalizedSentence(R.string.cardholder_name))).show(( selectedIndex,  fieldsData) -> {
                    if (selectedIndex == 0){
                        if (callback != null) { callback.onComplete(fieldsData.get(0), SQError.NoErr); }
                    } else {
                        if (callback != null) { callback.onComplete(null, Localization.capitalizedSentence(R.string.you_cancelled)); }
                    }
        });
    }

    /**
     * Works like requestCardHolderName. The same localized prompt is used both as the message and
     * as the field label.
     */
    public static void requestCardHolderID(final ObjectCallback callback) {
        String done = Localization.capitalizeEachWord(R.string.done);
        String cancel = Localization.capitalizeEachWord(R.string.cancel);
        new SimpleMultiInputDialog(Localization.capitalizedSentence(R.string.card_details),
                Localization.capitalizedSentence(R.string.enter_card_holder_ID),
                Arrays.asList(done, cancel),
                Arrays.asList(Localization.capitalizedSentence(R.string.enter_card_holder_ID))).show(( selectedIndex,  fieldsData) -> {
            if (selectedIndex == 0){
                if (callback != null) { callback.onComplete(fieldsData.get(0), SQError.NoErr); }
            } else {
                if (callback != null) { callback.onComplete(null, Localization.capitalizedSentence(R.string.you_cancelled)); }
            }
        });
    }

    /**
     * Computes the batch total, then either skips charging, charges now, or records the method for
     * an automatic charge later. Every exit goes through the local complete wrapper, including
     * exits that pass through paymentFailed, because it is handed along as the completion.
     */
    public static void payWith(PaymentMethod paymentMethod, ArrayList<Booking_Obj> objs, BookingsPaymentCompleted callback) {
        paymentOngoing = true;
        // Runs once per payWith outcome. It clears paymentOngoing, then, if a booking is waiting
        // to be tracked, starts tracking and calls the caller only after tracking replies,
        // whatever the tracking error.
        BookingsPaymentCompleted complete = (bookingObjects, error) -> {
            paymentOngoing = false;
            if (pendingTrackingBooking != null) {
                TrackingManager.getInstance().trackBookingWithId(pendingTrackingBooking, trackingError -> {
                    pendingTrackingBooking = null;
                    if (callback != null) { callback.onComplete(bookingObjects, error); }
                });
            } else {
                if (callback != null) { callback.onComplete(bookingObjects, error); }
            }
        };

        // The sum of total_journey across the batch. For example, bookings of 12.5 and 7.5 give
        // 20.0. That single figure is the charge amount for the whole batch and, with
        // preauthorization, the authorized amount stored on each booking.
        Double amount = 0.0;
        List<Integer> bookingIDs = new ArrayList<>();
        boolean hasFixedPrice = false;

        for (Booking_Obj obj : objs) {
            amount += obj.BookingCharge.total_journey;
            bookingIDs.add(obj.Booking.id_booking);

            // One booking without a drop-off is enough to set this flag for the whole batch.
            if (!obj.hasDropoff()) { hasFixedPrice = true; }
        }

        NotificationCenter.postNotification(NotificationCenter.CSUpdateLoadingText, Localization.capitalizedSentence(R.string.waiting_for_payment));

        // Any booking without a drop-off makes the batch finish immediately with a null error. No
        // charge and no server update take place.
        if (hasFixedPrice) {
            complete.onComplete(objs, null);

        } else if (AppSettings.getInstance().CSPaymentAutomaticCreditStatus.equals(CSBookingStatus.Unallocated) || !paymentMethod.canPayAtTheEnd() || (paymentMethod.name.equals(CSPaymentMethod.Stripe) && AppSettings.getInstance().CSPaymentPreauthEnabled)) {
            PaymentTransaction transaction = PaymentTransaction.create(paymentMethod);

            // PaymentTransaction.create returns null for a method it has no transaction for, and
            // the batch then fails with the "not supported" message without calling paymentFailed.
            if (transaction == null) {
                complete.onComplete(null, SQError.fromMessage(Localization.capitalizedSentence(R.string.cannot_initiate_payment_not_supported)));

            } else {
                final String description = Localization.capitalizedSentence(R.string.booking) + " " + BookingManager.getBookingIDsForBookings(objs);
                final Double finalAmount = amount;

                // This is used both as the card dialog's callback and as a direct call with a null
                // card. Any error other than NoErr, including a cancelled card choice, is sent to
                // paymentFailed so the user can retry or switch method.
                CreditCardCallback chargeCard = (card, error) -> {
                    if (error.equals(SQError.NoErr)) {
                        transaction.charge(card, description, finalAmount, objs, (orderID, chargeError) -> {
                            if (chargeError == null) {
                                // Every booking gets the same orderID. Cash and BankTransfer
                                // become Pending. Stripe with preauthorization becomes
                                // Preauthorized, with autorized_amount set to the batch total
                                // (20.0 on each booking in the example above). Everything else
                                // becomes Paid.
                                for (Booking_Obj obj : objs) {
                                    obj.Payment.order_id = orderID;

                                    if (paymentMethod.name.equals(CSPaymentMethod.Cash) || paymentMethod.name.equals(CSPaymentMethod.BankTransfer)) {
                                        obj.Payment.payment_status = CSPaymentStatus.Pending;

                                    } else if (paymentMethod.name.equals(CSPaymentMethod.Stripe) && AppSettings.getInstance().CSPaymentPreauthEnabled) {
                                        obj.Payment.payment_status = CSPaymentStatus.Preauthorized;
                                        obj.BookingCharge.autorized_amount = finalAmount;

                                    } else {
                                        obj.Payment.payment_status = CSPaymentStatus.Paid;
                                    }
                                }

                                // The caller hears of success only after the server accepts the
                                // update, and then the error passed on is the update's null.
                                updateBookingsPayment(objs, paymentMethod, updateError -> complete.onComplete(objs, updateError));

                            } else {
                                paymentFailed(paymentMethod, objs, chargeError, complete);
                            }
                        });

                    } else {
                        paymentFailed(paymentMethod, objs, SQError.fromMessage(error), complete);
                    }
                };

                // Methods that need a card go through showAccountCardDetails in payment mode. The
                // others charge at once with a null card.
                if (transaction.requiresCreditCard()) {
                    showAccountCardDetails(null, true, chargeCard);
                } else {
                    chargeCard.onComplete(null, SQError.NoErr);
                }
            }

        } else {
            setAutomaticCreditPayment(objs, paymentMethod, error -> complete.onComplete(objs, error));
        }
    }


    /**
     * Runs its checks in order: an active card must exist, the card must not expire before the
     * pickup, and for wallet methods the balance must cover the total. Only after all checks pass
     * are the bookings sent to the server. No charge is made here, and objs must contain at least
     * one booking because its last element is read.
     */
    public static void setAutomaticCreditPayment(List<Booking_Obj> objs, PaymentMethod paymentMethod, QueryCallback callback) {
        CardDetails card = AccountManager.getInstance().getActiveCreditCard();

        if (card == null) {
            callback.onComplete(SQError.fromMessage(Localization.capitalizedSentence(R.string.credit_card_required_for_payment_method)));

        } else if (card.getExpiryDate().compareTo(objs.get(objs.size() - 1).pickupDate()) < 0) {
            callback.onComplete(SQError.fromMessage(Localization.capitalizedSentence(R.string.pickup_date_cannot_be_less_than_card_expiry)));

        } else if (paymentMethod.type.equals(CSPaymentMethod.TypeWallet)) {
            // The balance is compared with the summed totals, and only a strictly smaller balance
            // fails. For example, a balance of 15.0 against a total of 20.0 is rejected, while
            // 20.0 against 20.0 passes.
            AccountManager.getInstance().fetchBalance((balance, balanceError) -> {
                if (balanceError.equals(SQError.NoErr)) {
                    Double amount = 0d;

                    for (Booking_Obj obj : objs) {
                        amount += obj.BookingCharge.total_journey;
                    }

                    if (balance < amount) {
                        callback.onComplete(SQError.fromMessage(Localization.capitalizedSentence(R.string.account_insufficient_funds_for_transaction)));

                    } else {
                        updateBookingsPayment(objs, paymentMethod, callback);
                    }

                } else {
                    callback.onComplete(SQError.fromMessage(balanceError));
                }
            });

        } else {
            // Non-wallet methods need only the card checks above before the server update.
            updateBookingsPayment(objs, paymentMethod, callback);
        }
    }


    /**
     * Builds one PUT to booking/<id> for each booking that is not skipped, carrying its Payment,
     * Booking and BookingCharge sections, and runs them together through SQHelper. On success it
     * updates local state and calls callback with null. On failure it shows a retry dialog, so the
     * callback is reached only after a round succeeds.
     */
    public static void updateBookingsPayment(List<Booking_Obj> objs, PaymentMethod paymentMethod, QueryCallback callback) {
        NotificationCenter.postNotification(NotificationCenter.CSUpdateLoadingText, Localization.capitalizedSentence(R.string.sending_payment_details));

        List<ServerQuery> queries = new ArrayList<>();

        // A booking already on this method whose status is neither Paid nor Preauthorized gets no
        // query. Bookings on another method, or already paid or preauthorized, are sent.
        for (Booking_Obj obj : objs) {
            if (obj.Booking.payment_method.equals(paymentMethod.name) && !obj.Payment.payment_status.equals(CSPaymentStatus.Paid) && !obj.Payment.payment_status.equals(CSPaymentStatus.Preauthorized)) {
                continue;
            }

            JSONObject updateObjs = new JSONObject();
            try {
                JSONObject paymentDetail = new JSONObject();
                paymentDetail.put("payment_status", obj.Payment.payment_status);
                // An explicit JSONObject.NULL keeps the order_id key in the body even when there
                // is no order.
                if (obj.Payment.order_id != null) { paymentDetail.put("order_id", obj.Payment.order_id);
                } else { paymentDetail.put("order_id", JSONObject.NULL); }

                JSONObject bookingDetail = new JSONObject();
                bookingDetail.put("id_booking", obj.Booking.id_booking);
                bookingDetail.put("payment_method", paymentMethod.name);

                // BookingCharge is serialized with Gson and parsed back, so every field, including
                // autorized_amount set in payWith, goes out in the request.
                JSONObject chargeDetail = new JSONObject(new Gson().toJson(obj.BookingCharge));

                updateObjs.put("Payment", paymentDetail);
                updateObjs.put("Booking", bookingDetail);
                updateObjs.put("BookingCharge", chargeDetail);

            } catch (Exception e) {}

            ServerQuery query = new ServerQuery(AppSettings.getDefaultContext(), ServerQuery.PUT);
            query.setPath("booking/" + obj.Booking.id_booking);
            query.setPostJson(updateObjs);
            queries.add(query);
        }

        new SQHelper(queries, error -> {
            if (error.equals(SQError.NoErr)) {
                // Every booking in objs takes the new method name locally, including the ones
                // skipped above. A success email is sent only for card-type methods with Paid
                // status.
                for (Booking_Obj obj : objs) {
                    obj.Booking.payment_method = paymentMethod.name;

                    if (paymentMethod.type.equals(CSPaymentMethod.TypeCard) && obj.Payment.payment_status.equals(CSPaymentStatus.Paid)) {
                        sendPaymentEmail(obj, true);
                    }
                }

            } else {
                // The message shown to the user and passed on for retry is the server error with a
                // localized prefix.
                error = Localization.capitalizedSentence(R.string.update_booking_payment_failed) + "\n" + error;
            }

            if (!error.equals(SQError.NoErr)) {
                // Retry reruns this whole method with the same bookings and callback, which
                // rebuilds every query from the bookings' current state.
                new SimpleMessageDialog().show(Localization.capitalizedSentence(R.string.failed), Localization.capitalizedSentence(R.string.send_payment_details_failed) + "\n" + error, Localization.capitalizedSentence(R.string.retry), null, success -> updateBookingsPayment(objs, paymentMethod, callback));

            } else if (callback != null) {
                callback.onComplete(null);
            }
        }).executeAsync();
    }


    /**
     * If the automatic credit status is not Unallocated and the booking's current method can pay
     * at the end, this refuses at once and returns the original booking with an explanatory error.
     * Otherwise it lets the user pick a pay-later method, checks the PIN for Account, reprices,
     * asks for confirmation and then pays.
     */
    public static void postBookingPayment(final Booking_Obj obj, final BookingPaymentCompleted completionBlock) {
        if ((!AppSettings.getInstance().CSPaymentAutomaticCreditStatus.equals(CSBookingStatus.Unallocated) && PaymentMethod.canPayAtTheEnd(obj.Booking.payment_method))) {
            if (completionBlock != null) {
                completionBlock.onComplete(obj, SQError.fromMessage(Localization.capitalizedSentence(R.string.payment_request_failed) + "\n" + Localization.capitalizedSentence(R.string.your_cc_will_be_charged_at_dropoff))); }

        } else {
            selectPaymentMethod(getPayLaterMethods(), (chosenMethod, selectPaymentError) -> {
                if (!selectPaymentError.equals(SQError.NoErr)) {
                    if (completionBlock != null) { completionBlock.onComplete(null, SQError.fromMessage(selectPaymentError)); }

                } else {
                    SQResult completion = () -> {
                        // The new method is priced on obj.copy(). old_payment_method on the copy
                        // is set to the booking's current method so the price request can see both
                        // methods.
                        Booking_Obj priceBooking = obj.copy();
                        priceBooking.old_payment_method = obj.Booking.payment_method;
                        priceBooking.Booking.payment_method = chosenMethod.name;

                        BookingManager.getInstance().requestPriceForBookings(Collections.singletonList(priceBooking), (bookings, totalPrice, priceError) -> {
                            if (!priceError.equals(SQError.NoErr)) {
                                if (completionBlock != null) { completionBlock.onComplete(null, SQError.fromMessage(priceError)); }

                            } else {
                                String message = Localization.capitalizedSentence(R.string.are_you_sure_you_want_to_continue) + "\n" + Localization.capitalizedSentence(R.string.total_price_is) + " : " + String.valueOf(totalPrice);

                                new SimpleMessageDialog().show(Localization.capitalizeEachWord(R.string.payment), message, Localization.capitalizeEachWord(R.string.ok), Localization.capitalizeEachWord(R.string.cancel), success -> {
                                    if (success) {
                                        // The repriced bookings from the price request, not obj,
                                        // are what payWith charges.
                                        payWith(chosenMethod, bookings, (objs, error) -> {
                                            if (error == null) {
                                                // After payWith reports a null error, the bookings
                                                // are sent through updateBookingsPayment once more,
                                                // and the first booking is returned only when that
                                                // update's error is null.
                                                updateBookingsPayment(objs, chosenMethod, updateError -> {
                                                    if (completionBlock != null) { completionBlock.onComplete(updateError == null ? objs.get(0) : null, updateError); }
                                                });
                                            } else {
                                                if (completionBlock != null) { completionBlock.onComplete(null, error); }
                                            }
                                        });

                                    } else {
                                        if (completionBlock != null) { completionBlock.onComplete(null, SQError.fromMessage(Localization.capitalizedSentence(R.string.you_cancelled_payment_request))); }
                                    }
                                });
                            }
                        });
                    };

                    // Account payments require a successful PIN validation before repricing. A
                    // failed validation ends the flow with the payment_request_failed prefix.
                    if (chosenMethod.name.equals(CSPaymentMethod.Account)) {
                        AccountManager.getInstance().validateAccountPin(validationError -> {
                            if (!validationError.equals(SQError.NoErr)) {
                                if (completionBlock != null) {
                                    completionBlock.onComplete(null, SQError.fromMessage(Localization.capitalizedSentence(R.string.payment_request_failed) + "\n" + validationError));
                                }

                            } else {
                                completion.onComplete();
                            }
                        });
                    } else {
                        completion.onComplete();
                    }
                }
            }, () -> {
                // Closing the method list without choosing is reported as a CanceledError message
                // with a null booking.
                if (completionBlock != null) {
                    completionBlock.onComplete(null, SQError.fromMessage(SQError.CanceledError));
                }
            });
        }
    }


    /**
     * Shows PaymentFailedDialog with four handlers: retry with the same method, change method,
     * cancel, and a balance-history action. Every handler eventually calls completion or re-enters
     * payWith, which carries the same completion forward.
     */
    public static void paymentFailed(PaymentMethod paymentMethod, final ArrayList<Booking_Obj> objs, SQError error, BookingsPaymentCompleted completion) {
        String retry = Localization.capitalizedSentence(R.string.retry);
        String change = Localization.capitalizedSentence(R.string.change_payment_method);
        String cancel = Localization.capitalizedSentence(R.string.cancel_payment);
        List<String> actions = new ArrayList<>();
        actions.add(retry);
        if (objs.get(0).isCurrentBooking) { actions.add(change); }
        actions.add(cancel);

        new PaymentFailedDialog().show(
                error,

                () -> payWith(paymentMethod, objs, completion), // retry

                () -> selectPaymentMethod(objs.get(0).isCurrentBooking ? getPaymentMethods() : getPayLaterMethods(), (chosenMethod, selectPaymentError) -> {
                    if (!selectPaymentError.equals(SQError.NoErr)) {
                        completion.onComplete(null, SQError.fromMessage(selectPaymentError));

                    } else {
                        // Reprices objs and then branches on the first repriced booking's
                        // payment_method. For anything but Cash, the user must confirm the
                        // formatted price before payWith charges the repriced bookings. For Cash,
                        // payWith runs at once on the original objs.
                        SQResult payLater = () -> BookingManager.getInstance().requestPriceForBookings(objs, (bookings, totalPrice, priceError) -> {
                            if (priceError.equals(SQError.NoErr)) {
                                if (!bookings.get(0).Booking.payment_method.equals(CSPaymentMethod.Cash)) {
                                    String message = Localization.capitalizedSentence(R.string.are_you_sure_you_want_to_continue) + "\n" + Localization.capitalizedSentence(R.string.total_price_is) + " : " + Utilities.formatPrice(totalPrice);

                                    GlobalNotifier.displayDialog(Localization.capitalizeEachWord(R.string.booking), message, Localization.capitalizeEachWord(R.string.ok), Localization.capitalizeEachWord(R.string.cancel), () -> {
                                        payWith(chosenMethod, bookings, completion);
                                    }, () -> {
                                        completion.onComplete(null, SQError.fromMessage(Localization.capitalizedSentence(R.string.you_cancelled_payment_request)));
                                    });
                                } else {
                                    payWith(chosenMethod, objs, completion);
                                }
                            } else {
                                completion.onComplete(null, SQError.fromMessage(priceError));
                            }
                        });

                        if (chosenMethod.name.equals(CSPaymentMethod.Account)) {
                            // A failed PIN check re-enters paymentFailed with the newly chosen
                            // method, so the user can choose again instead of the flow ending.
                            AccountManager.getInstance().validateAccountPin(validationError -> {
                                if (validationError.equals(SQError.NoErr)) {
                                    payLater.onComplete();
                                } else {
                                    paymentFailed(chosenMethod, objs, SQError.fromMessage(validationError), completion);
                                }
                            });
                        } else {
                            payLater.onComplete();
                        }
                    }
                }, () -> completion.onComplete(null, SQError.fromMessage(SQError.CanceledError))),

                () -> completion.onComplete(null, SQError.fromMessage(SQError.CanceledError)),

                () -> {
                    // Cancellation is reported to the caller before the balance history screen
                    // opens.
                    completion.onComplete(null, SQError.fromMessage(SQError.CanceledError));
                    new AccountBalanceHistoryFragment().show();
                });
    }


    /**
     * The recipient is the booking's passenger_email when it is non-empty, otherwise the logged-in
     * client's email, otherwise null. The template name depends on paymentSuccess. The request is
     * sent without waiting for a reply.
     */
    public static void sendPaymentEmail(Booking_Obj obj, Boolean paymentSuccess) {
        String clientEmail = AccountManager.getInstance().client != null ? AccountManager.getInstance().client.email : null;

        if (obj.Booking.passenger_email != null && !obj.Booking.passenger_email.equals("")) {
            clientEmail = obj.Booking.passenger_email;
        }

        JSONObject json = new JSONObject();
        try {
            JSONObject attachments = new JSONObject();
            attachments.put(clientEmail, " ");
            json.put("template_name", paymentSuccess ? "new_booking_payment_success" : "new_booking_payment_failed");
            json.put("id", obj.Booking.id_booking);
            json.put("to", clientEmail);
        } catch (Exception e) { }


        ServerQuery query = new ServerQuery(ServerQuery.POST);
        query.setPath("notification/send_email_template");
        query.setPostJson(json);
        // A null callback is passed, so neither the result nor a failure of the email request
        // reaches any caller.
        query.start(null);
    }
}
