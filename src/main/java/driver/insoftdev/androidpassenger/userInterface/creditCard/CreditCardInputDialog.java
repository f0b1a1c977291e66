/*
 * Collects a payment card from the user in a dialog, live-formats the number and expiry as they
 * are typed, and mirrors each field onto a card preview that flips to its back while the security
 * code has focus. On save, every field is validated, the expiry is split into month and a
 * four-digit year, and the details go to AccountManager.addCreditCard behind a progress dialog.
 * The caller's callback receives the added card on success, or null if the dialog is dismissed
 * first. The layout binding created in onCreateView is shared by every other method, so none of
 * them can run before the view exists.
 */
package driver.insoftdev.androidpassenger.userInterface.creditCard;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.method.DigitsKeyListener;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import driver.insoftdev.androiddriver.userInterface.dialogs.simple.SimpleProgressDialog;
import driver.insoftdev.androidpassenger.R;
import driver.insoftdev.androidpassenger.databinding.SimpleCreditCardInputLayoutBinding;
import driver.insoftdev.androidpassenger.interfaces.BoolCallback;
import driver.insoftdev.androidpassenger.interfaces.SimpleCreditCardCallback;
import driver.insoftdev.androidpassenger.managers.AccountManager;
import driver.insoftdev.androidpassenger.managers.ColorManager;
import driver.insoftdev.androidpassenger.managers.Localization;
import driver.insoftdev.androidpassenger.managers.appSettings.AppSettings;
import driver.insoftdev.androidpassenger.managers.notification.GlobalNotifier;
import driver.insoftdev.androidpassenger.model.payment.CardDetails;
import driver.insoftdev.androidpassenger.serverQuery.base.SQError;
import driver.insoftdev.androidpassenger.userInterface.base.BaseDialogFragment;

import java.text.SimpleDateFormat;
import java.util.Date;

public class CreditCardInputDialog extends BaseDialogFragment
{
    /**
     * Sixteen digits plus three space dividers, as in "1234 5678 9012 3456".
     */
    private static final int CARD_NUMBER_TOTAL_SYMBOLS = 19;
    private static final int CARD_NUMBER_TOTAL_DIGITS = 16;
    private static final int CARD_NUMBER_DIVIDER_MODULO = 5;
    /**
     * isInputCorrect takes the modulo, while concatString takes this position and appends a
     * divider after every fourth digit.
     */
    private static final int CARD_NUMBER_DIVIDER_POSITION = CARD_NUMBER_DIVIDER_MODULO - 1;
    private static final char CARD_NUMBER_DIVIDER = ' ';

    /**
     * Four digits plus one slash, as in "MM/yy".
     */
    private static final int CARD_DATE_TOTAL_SYMBOLS = 5;
    private static final int CARD_DATE_TOTAL_DIGITS = 4;
    private static final int CARD_DATE_DIVIDER_MODULO = 3;
    private static final int CARD_DATE_DIVIDER_POSITION = CARD_DATE_DIVIDER_MODULO - 1;
    private static final char CARD_DATE_DIVIDER = '/';

    private static final int CARD_CVC_TOTAL_SYMBOLS = 4;

    /**
     * Cleared after a successful save so that onDismiss does not also report null to the caller.
     */
    SimpleCreditCardCallback callback;
    /**
     * Assigned in onCreateView; save, validateForm and onTheFlyValidation all read fields through
     * it.
     */
    SimpleCreditCardInputLayoutBinding self;
    String title = Localization.capitalizedSentence(R.string.add_credit_card);


    public CreditCardInputDialog()
    {

    }

    public void show(SimpleCreditCardCallback callback) { show(Localization.capitalizedSentence(R.string.add_credit_card), callback); }

    public void show(String title, SimpleCreditCardCallback callback)
    {
        // Both values are stored before show() so that onCreateView, which reads the title for the
        // top bar, sees the caller's text.
        this.callback = callback;
        this.title = title;
        show();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        ColorManager.setViewColor((self = SimpleCreditCardInputLayoutBinding.inflate(inflater)).getRoot(), ColorManager.secondaryThemeColor);

        // Each field accepts only digits plus its own divider, so the reformatting below only ever
        // sees digits, spaces or slashes.
        self.cardNumberInput.editText.setKeyListener(DigitsKeyListener.getInstance("0123456789 "));
        self.expiryInput.editText.setKeyListener(DigitsKeyListener.getInstance("0123456789/"));
        self.securityInput.editText.setKeyListener(DigitsKeyListener.getInstance("0123456789"));

        self.cardNumberInput.editText.setMaxLines(1);
        self.expiryInput.editText.setMaxLines(1);
        self.securityInput.editText.setMaxLines(1);
        self.cardholderInput.editText.setMaxLines(1);
        self.postCodeInput.editText.setMaxLines(1);
        self.addressInput.editText.setMaxLines(1);

        self.topBar.setTitle(title);

        self.topBar.setLeftIcon(R.string.fa_times_solid, () -> dismiss());

        ColorManager.setSimpleButtonColor(self.saveButton, ColorManager.controlsColor);

        DisplayMetrics displayMetrics = new DisplayMetrics();
        AppSettings.getDefaultActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) self.cardView.getLayoutParams();
        // The preview takes the screen width minus a margin on each side, at a 0.65 height ratio;
        // a 1080 px screen with a 40 px margin gives 1000 by 650 px.
        params.height = (int) ((displayMetrics.widthPixels - params.leftMargin * 2) * 0.65f);
        params.width = displayMetrics.widthPixels - params.leftMargin * 2;
        self.cardView.setLayoutParams(params);

        self.cardholderInput.setHint(Localization.capitalizeEachWord(R.string.cardholder_name));
        self.cardNumberInput.setHint(Localization.capitalizeEachWord(R.string.card_number));
        self.expiryInput.setHint(Localization.capitalizeEachWord(R.string.expiry));
        self.securityInput.setHint(Localization.capitalizeEachWord(R.string.security_label));
        self.addressInput.setHint(Localization.capitalizeEachWord(R.string.address));
        self.postCodeInput.setHint(Localization.capitalizeEachWord(R.string.postcode));
        self.saveButton.setText(Localization.capitalizeEachWord(R.string.save));

        //Focus handlers
        BoolCallback show_back = (focused) ->
        {
            if (focused) self.cardView.showBack();
        };

        BoolCallback show_front = (focused) ->
        {
            if (focused) self.cardView.showFront();
        };

        self.cardNumberInput.onFocusChange = show_front;
        self.expiryInput.onFocusChange = show_front;
        self.cardholderInput.onFocusChange = show_front;
        // Only the security field shows the card's back; the address and postcode fields have no
        // focus handler and leave the preview as it is.
        self.securityInput.onFocusChange = show_back;

        self.cardNumberInput.onEdit = (input) ->
        {
            // Any text that breaks the pattern is rebuilt from its digits: typing "12345" fails
            // because index 4 must be a space, giving digits 1,2,3,4,5 and the new text "1234 5".
            if (!isInputCorrect(input, CARD_NUMBER_TOTAL_SYMBOLS, CARD_NUMBER_DIVIDER_MODULO, CARD_NUMBER_DIVIDER))
            {
                char[] digits = getDigitArray(input, CARD_NUMBER_TOTAL_DIGITS);
                self.cardNumberInput.setText(concatString(digits, CARD_NUMBER_DIVIDER_POSITION, CARD_NUMBER_DIVIDER));
            }
            // Focus moves on to the expiry field only once all sixteen digits are present,
            // whatever the spacing.
            if (self.cardNumberInput.getText().replace(" ", "").length() == CARD_NUMBER_TOTAL_DIGITS)
                self.expiryInput.editText.requestFocus();

            self.cardView.setNumber(self.cardNumberInput.getText());

            onTheFlyValidation();
        };

        self.expiryInput.onEdit = (input) ->
        {
            if (!isInputCorrect(input, CARD_DATE_TOTAL_SYMBOLS, CARD_DATE_DIVIDER_MODULO, CARD_DATE_DIVIDER))
            {
                char[] digits = getDigitArray(input, CARD_DATE_TOTAL_DIGITS);
                self.expiryInput.setText(concatString(digits, CARD_DATE_DIVIDER_POSITION, CARD_DATE_DIVIDER));
            }
            // Five characters means the rebuilt "MM/yy" form is complete, so focus moves on to the
            // security code.
            if (self.expiryInput.getText().length() == CARD_DATE_TOTAL_SYMBOLS)
                self.securityInput.requestFocus();

            self.cardView.setExpiry(self.expiryInput.getText());

            onTheFlyValidation();
        };

        self.securityInput.onEdit = (input) ->
        {
            // Only the last character is dropped, which trims the single extra digit a keystroke
            // adds past four.
            if (input.length() > CARD_CVC_TOTAL_SYMBOLS) self.securityInput.setText(input.substring(0, input.length() - 1));

            self.cardView.setSecurity(self.securityInput.getText());

            onTheFlyValidation();
        };

        self.cardholderInput.onEdit = (input) -> self.cardView.setName(self.cardholderInput.getText());


        self.saveButton.setOnClickListener((v) -> save());

        return self.getRoot();
    }

    public void save()
    {
        // validateForm marks every invalid field before this returns, so the user sees all errors
        // at once.
        if (!validateForm()) return;

        String expiryDate = self.expiryInput.getText();

        CardDetails cardDetails = new CardDetails();
        cardDetails.card_number = self.cardNumberInput.getText().replace(" ", "");
        cardDetails.cvc = self.securityInput.getText();
        // The validated "MM/yy" text puts the month at indices 0 and 1 and the year at 3 and 4.
        cardDetails.expiry_month = expiryDate.substring(0, 2);
        cardDetails.expiry_year = expiryDate.substring(3, 5);

        try
        {
            // SimpleDateFormat resolves a two-digit "yy" year into a century near the current
            // date, and formatting with "yyyy" turns that into four digits; if parsing fails, the
            // two-digit year is kept.
            Date date = new SimpleDateFormat("yy").parse(expiryDate.substring(3, 5));
            cardDetails.expiry_year = new SimpleDateFormat("yyyy").format(date);
        }
        catch (Exception e)
        {
            cardDetails.expiry_year = expiryDate.substring(3, 5);
        }

        cardDetails.card_owner = self.cardholderInput.getText();
        cardDetails.address = self.addressInput.getText();
        cardDetails.postal_code = self.postCodeInput.getText();
        cardDetails.id_client = AccountManager.getInstance().client.id_client;

        SimpleProgressDialog dialog = new SimpleProgressDialog();
        dialog.show();
        AccountManager.getInstance().addCreditCard(cardDetails, (card, error) ->
        {
            dialog.close();
            if(error.equals(SQError.NoErr))
            {
                if (callback != null) callback.onComplete(card);
                // Set to null before dismiss so that onDismiss cannot call onComplete a second
                // time with null.
                callback = null;
                dismiss();
            }
            else
            {
                // On failure the dialog stays open, so the user can correct the fields and save
                // again.
                GlobalNotifier.displayUserFailMessage(error);
            }
        });
    }

    @Override
    public void onDismiss(DialogInterface dialog)
    {
        super.onDismiss(dialog);

        // Reached with a non-null callback only when the dialog closes without a successful save,
        // so the caller learns that no card was added.
        if (callback != null) callback.onComplete(null);
    }

    /**
     * Each check either sets or clears its field's error and does not stop early, so a field that
     * is now correct loses the error an earlier save left on it.
     */
    public boolean validateForm()
    {
        boolean valid = true;

        //Validation for Card Holder name
        if (self.cardholderInput.getText().trim().equals(""))
        {
            self.cardholderInput.setError(Localization.capitalizedSentence(R.string.required));

            valid = false;
        }
        else
        {
            self.cardholderInput.setError(null);
        }

        //Validation for address
        if (self.addressInput.getText().trim().equals(""))
        {
            self.addressInput.setError(Localization.capitalizedSentence(R.string.required));

            valid = false;
        }
        else
        {
            self.addressInput.setError(null);
        }

        //Validation for postcode
        if (self.postCodeInput.getText().trim().equals(""))
        {
            self.postCodeInput.setError(Localization.capitalizedSentence(R.string.required));

            valid = false;
        }
        else
        {
            self.postCodeInput.setError(null);
        }


        //Validation for credit card number
        if (!isValidCreditCardNumber(self.cardNumberInput.getText()))
        {
            self.cardNumberInput.setError(Localization.capitalizedSentence(R.string.invalid_value));

            valid = false;
        }
        else
        {
            self.cardNumberInput.setError(null);
        }

        //Validation for credit card expiry
        if (self.expiryInput.getText().length() == CARD_DATE_TOTAL_SYMBOLS)
        {
            SimpleDateFormat sdf = new SimpleDateFormat("MM/yy");
            // Non-lenient parsing rejects a month such as 13 instead of rolling it into the next
            // year; the catch below then leaves expiry null, which is reported as an invalid date.
            sdf.setLenient(false);
            Date expiry = null;
            // The card is valid through its expiry month, so it is compared with this month's first day.
            Date thisMonth = null;
            try
            {
                expiry = sdf.parse(self.expiryInput.getText().toString());
                thisMonth = sdf.parse(sdf.format(new Date()));
            }
            catch (Exception e)
            {

            }
            // An expiry in the current month parses to the same first-day instant as thisMonth, so
            // before() is false and it passes.
            if (expiry == null || expiry.before(thisMonth))
            {
                self.expiryInput.setError(Localization.capitalizedSentence(R.string.invalid_date));
                valid = false;
            }
            else
            {
                self.expiryInput.setError(null);
            }
        }
        else
        {
            // An empty field reads as required; a partial value such as "12/" reads as an invalid
            // date.
            if (self.expiryInput.getText().length() == 0)
            {
                self.expiryInput.setError(Localization.capitalizedSentence(R.string.required));
            }
            else
            {
                self.expiryInput.setError(Localization.capitalizedSentence(R.string.invalid_date));
            }
            valid = false;
        }

        //Validation for credit card CVC
        if (self.securityInput.getText().length() == 0)
        {
            self.securityInput.setError(Localization.capitalizedSentence(R.string.required));
            valid = false;
        }
        else if (self.securityInput.getText().length() >= 3 && self.securityInput.getText().length() <= CARD_CVC_TOTAL_SYMBOLS)
        {
            self.securityInput.setError(null);
        }
        else
        {
            self.securityInput.setError(Localization.capitalizedSentence(R.string.invalid_value));
            valid = false;
        }

        return valid;
    }

    /**
     * Runs after each edit of the number, expiry or security field and walks nested checks similar
     * to validateForm, but it only reads fields and sets no error text.
     */
    public void onTheFlyValidation()
    {
        boolean valid = true;

        if (!self.cardholderInput.getText().trim().equals(""))
        {
            if (isValidCreditCardNumber(self.cardNumberInput.getText()))
            {

                if (self.expiryInput.getText().length() == CARD_DATE_TOTAL_SYMBOLS)
                {
                    SimpleDateFormat sdf = new SimpleDateFormat("MM/yy");
                    sdf.setLenient(false);
                    Date expiry = null;
                    try
                    {
                        expiry = sdf.parse(self.expiryInput.getText().toString());
                    }
                    catch (Exception e)
                    {

                    }
                    // Here the expiry is compared with the current instant rather than with the
                    // first day of the month as validateForm does.
                    if (expiry != null && !expiry.before(new Date()))
                    {
                        valid = false;
                    }

                }
                else
                {
                    if (self.expiryInput.getText().length() == CARD_DATE_TOTAL_SYMBOLS && self.securityInput.getText().length() >= 3)
                    {
                        if (self.securityInput.getText().length() < 3) valid = false;
                    }
                    else
                    {
                        valid = false;
                    }
                }
            }
            else
            {
                valid = false;
            }
        }
        else
        {
            valid = false;
        }
    }

    /**
     * The ternary covers the whole "i > 0 && position" condition. Positions where (i + 1) is a
     * multiple of dividerModulo must hold the divider, and all other positions must be digits.
     * With modulo 5 this means indices 4, 9 and 14; with modulo 3 it means index 2. Text longer
     * than size also fails.
     */
    private boolean isInputCorrect(String s, int size, int dividerModulo, char divider)
    {
        boolean isCorrect = s.length() <= size;
        for (int i = 0; i < s.length(); i++)
        {
            isCorrect &= (i > 0) && (i + 1) % dividerModulo == 0 ? divider == s.charAt(i) : Character.isDigit(s.charAt(i));
        }
        return isCorrect;
    }

    /**
     * Digits are read from a fixed-size array in which unused slots hold '\0' and are skipped; the
     * last slot never gets a divider. With position 4, sixteen digits give "1234 5678 9012 3456",
     * and with position 2, four digits give "12/34".
     */
    private String concatString(char[] digits, int dividerPosition, char divider)
    {
        final StringBuilder formatted = new StringBuilder();

        for (int i = 0; i < digits.length; i++)
        {
            if (digits[i] != 0)
            {
                formatted.append(digits[i]);
                // The divider follows the digit just appended, so four card digits already end
                // with a space, "1234 ", which isInputCorrect then accepts.
                if ((i > 0) && (i < (digits.length - 1)) && (((i + 1) % dividerPosition) == 0))
                {
                    formatted.append(divider);
                }
            }
        }

        return formatted.toString();
    }

    /**
     * Keeps the first size digits in order and drops every other character and any extra digits;
     * slots that are not filled stay '\0' for concatString to skip.
     */
    private char[] getDigitArray(final String s, final int size)
    {
        char[] digits = new char[size];
        int index = 0;

        for (int i = 0; i < s.length() && index < size; i++)
        {
            char current = s.charAt(i);
            if (Character.isDigit(current))
            {
                digits[index] = current;
                index++;
            }
        }

        return digits;
    }

    /**
     * Only the digit count is checked, 13 to 19 after stripping non-digits; the input field itself
     * never holds more than sixteen.
     */
    public boolean isValidCreditCardNumber(final String cardIn)
    {
        final String cardDigits = cardIn.replaceAll("[^0-9]+", "");

        return cardDigits != null && cardDigits.length() >= 13 && cardDigits.length() <= 19;
    }

}
