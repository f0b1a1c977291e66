/*
 * Shows a referral screen in a dialog without a title bar. onCreateView inflates the layout,
 * colours it from ColorManager, and fills in the client's referral code and a voucher description
 * built from AppSettings. It then wires three actions: the back icon dismisses the dialog, tapping
 * the code box copies the code, and the bottom button calls inviteFriend. inviteFriend asks for
 * one email address, builds an SNotification for the referral email template, and posts it with
 * SQPostEmailNotification. The result is reported through GlobalNotifier. The code and client id
 * are read from AccountManager's current client each time, so that client must exist before the
 * dialog opens or is used.
 */
package driver.insoftdev.androidpassenger.userInterface.profile;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import driver.insoftdev.androidpassenger.R;
import driver.insoftdev.androidpassenger.Utilities;
import driver.insoftdev.androidpassenger.managers.AccountManager;
import driver.insoftdev.androidpassenger.managers.ColorManager;
import driver.insoftdev.androidpassenger.managers.Localization;
import driver.insoftdev.androidpassenger.managers.appSettings.AppSettings;
import driver.insoftdev.androidpassenger.managers.notification.GlobalNotifier;
import driver.insoftdev.androidpassenger.model.NotificationTemplate;
import driver.insoftdev.androidpassenger.model.SNotification;
import driver.insoftdev.androidpassenger.model.voucher.Voucher;
import driver.insoftdev.androidpassenger.serverQuery.SQPostEmailNotification;
import driver.insoftdev.androidpassenger.serverQuery.base.SQError;
import driver.insoftdev.androidpassenger.serverQuery.base.SQResult;
import driver.insoftdev.androidpassenger.userInterface.base.BaseDialogFragment;
import driver.insoftdev.androidpassenger.userInterface.dialogs.simple.SimpleMultiInputDialog;
import driver.insoftdev.androidpassenger.userInterface.views.SimpleTopBar;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

public class SimpleReferralDialogFragment extends BaseDialogFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Removes the dialog's title bar; window features must be requested before the dialog's
        // content is set, so this runs before anything else.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        View view = inflater.inflate(R.layout.simple_referral_layout, container, false);

        SimpleTopBar topBar = view.findViewById(R.id.top_bar);
        View codeContainer = view.findViewById(R.id.codeContainer);
        ImageView iconImage = view.findViewById(R.id.imageView);
        TextView referralTitle = view.findViewById(R.id.titleLabel);
        TextView codeDescriptionLabel = view.findViewById(R.id.codeDescriptionLabel);
        TextView codeLabel = view.findViewById(R.id.codeLabel);
        TextView descriptionLabel = view.findViewById(R.id.descriptionLabel);
        TextView inviteButton = view.findViewById(R.id.bottomButton);
        TextView noteLabel = view.findViewById(R.id.noteLabel);

        topBar.setTitle(Localization.capitalizeEachWord(R.string.refer_a_friend));
        topBar.setLeftIcon(R.string.fa_chevron_left_solid, new SQResult() {
            @Override
            public void onComplete() {
                dismiss();
            }
        });

        view.setBackgroundColor(ColorManager.secondaryThemeColor);
        iconImage.setImageResource(R.drawable.simple_gift_icon);
        ColorManager.setColorForImageView(iconImage, ColorManager.themeColor);
        referralTitle.setTextColor(ColorManager.themeColor);
        codeDescriptionLabel.setTextColor(ColorManager.themeColor);
        codeLabel.setTextColor(ColorManager.themeColor);
        descriptionLabel.setTextColor(ColorManager.labelsColor);
        noteLabel.setTextColor(ColorManager.labelsColor);
        inviteButton.setTextColor(ColorManager.secondaryThemeColor);
        ColorManager.setSimpleViewColor(inviteButton, ColorManager.controlsColor);
        // The code box gets a colour that ColorManager.manipulateColor derives from labelsColor
        // with factor 1.5, so it differs from the text that uses labelsColor directly.
        ColorManager.setSimpleViewColor(codeContainer, ColorManager.manipulateColor(ColorManager.labelsColor, 1.5f));
        codeContainer.setOnClickListener((v) -> {
            // The confirmation appears only when copyToClipboard returns true; a false result
            // shows nothing.
            if(Utilities.copyToClipboard(AccountManager.getInstance().client.referral_code)){
                GlobalNotifier.displayInfoMessage(Localization.capitalizedSentence(R.string.referral_code_copied));
            }
        });

        noteLabel.setText(Localization.capitalizedSentence(R.string.referral_view_footer));
        referralTitle.setText(Localization.capitalizeEachWord(R.string.voucher));
        codeDescriptionLabel.setText(Localization.capitalizedSentence(R.string.your_referral_code_is) + ":");
        codeLabel.setText(AccountManager.getInstance().client.referral_code);

        // Text put into the description: a formatted price for TYPE_VALUE vouchers; any other type
        // is shown as the raw value with a percent sign appended.
        String referralVoucherValue;

        // equals is called on CSReferalVoucherType itself, so that setting must not be null here.
        if (AppSettings.getInstance().CSReferalVoucherType.equals(Voucher.TYPE_VALUE)) {
            referralVoucherValue = Utilities.formatPrice(AppSettings.getInstance().CSReferalVoucherValue);
        }
        else {
            referralVoucherValue = AppSettings.getInstance().CSReferalVoucherValue + "%";
        }

        // Both description strings receive referralVoucherValue as their format argument. The
        // with-friend wording is used when the invited friend also gets a voucher.
        if (!AppSettings.getInstance().CSReferalVoucherForFriend) {
            descriptionLabel.setText(String.format(Localization.capitalizedSentence(R.string.simple_referral_description), referralVoucherValue));
        }
        else {
            descriptionLabel.setText(String.format(Localization.capitalizedSentence(R.string.simple_referral_description_with_friend), referralVoucherValue));
        }

        inviteButton.setText(Localization.getString(R.string.refer_now).toUpperCase());
        inviteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                inviteFriend();
            }
        });

        return view;
    }

    /**
     * Collects a friend's email address in a modal dialog and, on OK with a valid address, asks
     * the server to send the referral invitation email on behalf of the current client.
     */
    private void inviteFriend() {
        // Buttons are OK at index 0 and Cancel at index 1. There is one input labelled email, and
        // the last list holds its starting text as a single empty string, so the field opens
        // blank.
        SimpleMultiInputDialog simpleMultiInputDialog = new SimpleMultiInputDialog(Localization.capitalizedSentence(R.string.invite_a_friend),
                Localization.capitalizedSentence(R.string.enter_friends_email_address),
                Arrays.asList(Localization.capitalizedSentence(R.string.ok), Localization.capitalizedSentence(R.string.cancel)),
                Arrays.asList(Localization.capitalizedSentence(R.string.email)),
                new ArrayList<String>() {{
                    add("");
                }});

        simpleMultiInputDialog.show(new SimpleMultiInputDialog.InputListener() {
            @Override
            public void modalClose(int index, List<String> values) {
                // Only the first button, OK, does anything; Cancel and any other index close
                // without a request.
                if (index == 0) {
                    // The address is validated before any request is built; an invalid one only
                    // shows a warning.
                    if (Utilities.validateEmail(values.get(0))) {
                        SNotification notification = null;
                        try {
                            notification = new SNotification();
                            notification.template_name = NotificationTemplate.EmailReferralInvite;
                            notification.template_type = "email";
                            notification.id_object = AccountManager.getInstance().client.id_client;

                            JSONObject tags = new JSONObject();
                            // The recipient map uses the entered address as its key and the
                            // localized referral label as its value.
                            tags.put(values.get(0), Localization.capitalizedSentence(R.string.referral));

                            notification.to = tags;
                        } catch (Exception e) {
                        }

                        // The request is created with the application-wide default context from
                        // AppSettings rather than this fragment's context.
                        SQPostEmailNotification request = new SQPostEmailNotification(AppSettings.getDefaultContext());
                        request.Start(notification, () -> {
                            // Success means errorString equals SQError.NoErr; any other value is
                            // shown to the user as the failure message.
                            if (request.errorString.equals(SQError.NoErr)) {
                                // The success message is two sentences joined by a newline. The
                                // second depends on CSReferalVoucherForFriend, the same flag that
                                // chose the description text.
                                String successString =Localization.capitalizedSentence(R.string.invitation_successfully_sent) + "\n";

                                if (AppSettings.getInstance().CSReferalVoucherForFriend) {
                                    successString += Localization.capitalizedSentence(R.string.you_and_friend_receive_voucher_email);
                                }
                                else {
                                    successString += Localization.capitalizedSentence(R.string.you_receive_voucher_email);
                                }

                                GlobalNotifier.displayUserSuccessMessage(successString);
                            }
                            else {
                                GlobalNotifier.displayUserFailMessage(request.errorString);
                            }
                        });
                    } else {
                        GlobalNotifier.displayWarningMessage(Localization.capitalizedSentence(R.string.email_invalid));
                    }
                }
            }
        });
    }



}
