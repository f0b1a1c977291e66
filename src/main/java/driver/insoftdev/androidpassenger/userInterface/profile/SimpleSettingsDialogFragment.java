/*
 * Shows the user's settings in a dialog without a title bar, built with view binding. onCreateView
 * colours the three section containers and their labels, shows the installed app version, and sets
 * up the language, tracking, automatic invoice and notification controls. The language choice and
 * the tracking flag are stored on the device through DefaultsManager. The invoice and notification
 * checkboxes send an SQUpdateClient request for the current client. They copy the new value into
 * AccountManager's client only when the server reports no error. Checkbox states are read once,
 * when the view is created, from that client object.
 */
package driver.insoftdev.androidpassenger.userInterface.profile;

import android.content.pm.PackageInfo;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import androidx.core.widget.CompoundButtonCompat;

import driver.insoftdev.androidpassenger.R;
import driver.insoftdev.androidpassenger.databinding.SimpleSettingsLayoutBinding;
import driver.insoftdev.androidpassenger.managers.AccountManager;
import driver.insoftdev.androidpassenger.managers.ColorManager;
import driver.insoftdev.androidpassenger.managers.DefaultsManager;
import driver.insoftdev.androidpassenger.managers.Localization;
import driver.insoftdev.androidpassenger.managers.appSettings.AppSettings;
import driver.insoftdev.androidpassenger.managers.notification.GlobalNotifier;
import driver.insoftdev.androidpassenger.model.Language;
import driver.insoftdev.androidpassenger.serverQuery.SQUpdateClient;
import driver.insoftdev.androidpassenger.serverQuery.base.SQError;
import driver.insoftdev.androidpassenger.userInterface.base.BaseDialogFragment;

import java.util.ArrayList;

import org.json.JSONObject;

public class SimpleSettingsDialogFragment extends BaseDialogFragment {
    /**
     * Kept as a field so listener callbacks, such as the language picker, can still update labels
     * after onCreateView has returned.
     */
    SimpleSettingsLayoutBinding binding;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        int primaryColor = ColorManager.themeColor;
        // Inflated without a parent; its root is what onCreateView returns at the end.
        binding = SimpleSettingsLayoutBinding.inflate(inflater);

        binding.topBar.setTitle(Localization.capitalizeEachWord(R.string.ui_settings));
        binding.topBar.setLeftIcon(R.string.fa_chevron_left_solid, () -> {
            dismiss();
        });

        ColorManager.setSimpleViewColor(binding.languageContainer, ColorManager.secondaryThemeColor,
                Color.LTGRAY, 1, ColorManager.NORMAL_RADIUS);

        ColorManager.setSimpleViewColor(binding.otherContainer, ColorManager.secondaryThemeColor,
                Color.LTGRAY, 1, ColorManager.NORMAL_RADIUS);

        ColorManager.setSimpleViewColor(binding.infoContainer, ColorManager.secondaryThemeColor,
                Color.LTGRAY, 1, ColorManager.NORMAL_RADIUS);

        binding.container.setBackgroundColor(ColorManager.secondaryThemeColor);
        binding.informationLabel.setTextColor(ColorManager.labelsColor);
        binding.versionDescriptionLabel.setTextColor(ColorManager.labelsColor);
        binding.versionLabel.setTextColor(ColorManager.labelsColor);
        binding.localizationLabel.setTextColor(ColorManager.labelsColor);
        binding.languageDescriptionLabel.setTextColor(ColorManager.labelsColor);
        binding.languageLabel.setTextColor(primaryColor);
        binding.otherLabel.setTextColor(ColorManager.labelsColor);
        binding.trackingLabel.setTextColor(ColorManager.labelsColor);
        binding.trackingCheckbox.setTextColor(ColorManager.labelsColor);
        binding.automaticInvoicesLabel.setTextColor(ColorManager.labelsColor);
        binding.liveNotificationsLabel.setTextColor(ColorManager.labelsColor);

        // ColorStateList uses the first state set that matches. Checked views get primaryColor,
        // and the empty set matches every state, so it must come last as the fallback giving
        // labelsColor.
        int[][] states = new int[][]{
                new int[]{android.R.attr.state_checked}, // checked
                new int[]{} // default color
        };
        int[] colors = new int[]{
                primaryColor,
                ColorManager.labelsColor
        };

        // One tint scheme is applied to all three checkboxes, each with its own ColorStateList
        // instance.
        CompoundButtonCompat.setButtonTintList(binding.trackingCheckbox, new ColorStateList(states, colors));
        CompoundButtonCompat.setButtonTintList(binding.automaticInvoicesCheckbox, new ColorStateList(states, colors));
        CompoundButtonCompat.setButtonTintList(binding.liveNotificationsCheckbox, new ColorStateList(states, colors));

        binding.liveNotificationsLabel.setText(Localization.capitalizedSentence(R.string.notifications_email_sms));
        binding.automaticInvoicesLabel.setText(Localization.capitalizedSentence(R.string.automatic_invoice_each_trip));
        binding.informationLabel.setText(Localization.capitalizedSentence(R.string.information));
        binding.versionDescriptionLabel.setText(Localization.capitalizeEachWord(R.string.current_version));

        // If the package lookup throws, the version label shows the literal text N\A, since the
        // Java escape yields a single backslash.
        try {
            PackageInfo pInfo = AppSettings.getDefaultContext().getPackageManager().getPackageInfo(AppSettings.getDefaultContext().getPackageName(), 0);

            binding.versionLabel.setText(pInfo.versionName);
        } catch (Exception e) {
            binding.versionLabel.setText("N\\A");
        }

        ArrayList<Language> availableLanguages = Localization.getAvailableLanguages();
        // The language section appears only with two or more languages; with zero or one it is
        // hidden.
        if (availableLanguages.size() > 1) {
            binding.languageContainer.setVisibility(View.VISIBLE);
            Language language = DefaultsManager.getLanguage();

            binding.localizationLabel.setText(Localization.capitalizedSentence(R.string.localization));
            binding.languageDescriptionLabel.setText(Localization.capitalizeEachWord(R.string.language));

            // A null stored language means none was chosen, so the label shows the system default
            // text.
            if (language != null) {
                binding.languageLabel.setText(language.getLongString());
            } else {
                binding.languageLabel.setText(Localization.capitalizeEachWord(R.string.system_default));
            }
        } else {
            binding.languageContainer.setVisibility(View.GONE);
        }

        // The picker list is built in the same order as availableLanguages, so the chosen index
        // maps straight back to a Language.
        binding.languageLabel.setOnClickListener((v) -> {
            ArrayList<String> languages = new ArrayList<>();
            for (Language language : availableLanguages) {
                languages.add(language.getLongString());
            }
            GlobalNotifier.displayListPicker(Localization.capitalizedSentence(R.string.language), languages, (index) -> {
                // An index outside the list, such as a negative one, is ignored and nothing is
                // saved.
                if (index < availableLanguages.size() && index >= 0) {
                    // The choice is only stored and the label updated; the user is told it applies
                    // after logging in again, since nothing here reloads the strings.
                    DefaultsManager.setLanguage(availableLanguages.get(index));
                    binding.languageLabel.setText(availableLanguages.get(index).getLongString());

                    GlobalNotifier.displayUserMessage(Localization.capitalizedSentence(R.string.language),
                            Localization.capitalizedSentence(R.string.changes_applied_after_relog),
                            Localization.capitalizedSentence(R.string.ok),
                            null);
                }

            });
        });

        binding.otherLabel.setText(Localization.capitalizedSentence(R.string.other));
        binding.trackingLabel.setText(Localization.capitalizeEachWord(R.string.automatic_tracking));
        // The same key is used to read and write. Tracking starts checked when nothing has been
        // stored, and each toggle is written at once.
        binding.trackingCheckbox.setChecked(DefaultsManager.readBoolFromFile("CSAutoTracking", true));
        binding.trackingCheckbox.setOnCheckedChangeListener((compoundButton, isChecked) ->
                DefaultsManager.writeBoolToFile(isChecked, "CSAutoTracking"));

        // Only the row is hidden when tracking is disabled app-wide; the stored flag keeps its
        // value.
        if (!AppSettings.getInstance().CSTrackingEnabled) {
            binding.trackingCell.setVisibility(View.GONE);
        }

        // auto_email equal to 1 checks the box; any other value leaves it unchecked.
        binding.automaticInvoicesCheckbox.setChecked(AccountManager.getInstance().client.auto_email == 1);
        // Each toggle sends auto_email as 1 when checked and 0 when not. The cached client value
        // changes only after a response with no error.
        binding.automaticInvoicesCheckbox.setOnCheckedChangeListener((compoundButton, checked) -> {
            JSONObject settings = new JSONObject();

            try {
                settings.put("auto_email", checked ? 1 : 0);
            } catch (Exception ignored) {

            }

            SQUpdateClient request = new SQUpdateClient();
            request.update(AccountManager.getInstance().client.id_client, settings, () -> {
                if (request.errorString.equals(SQError.NoErr)) {
                    AccountManager.getInstance().client.auto_email = checked ? 1 : 0;
                }
            });
        });

        if (AccountManager.getInstance().client.disable_notifications == null) {
            // unchecked when the setting is not set
            binding.liveNotificationsCheckbox.setChecked(false);
        } else {
            // The box shows the opposite of disable_notifications: 0 checks it, and any non-zero
            // value such as 1 unchecks it.
            binding.liveNotificationsCheckbox.setChecked(!(AccountManager.getInstance().client.disable_notifications != 0));
        }

        // The inversion is kept when saving: checking sends disable_notifications 0 and unchecking
        // sends 1, and the cached client takes the same value only on success.
        binding.liveNotificationsCheckbox.setOnCheckedChangeListener((compoundButton, checked) -> {
            JSONObject settings = new JSONObject();

            try {
                settings.put("disable_notifications", checked ? 0 : 1);
            } catch (Exception ignored) {

            }

            SQUpdateClient request = new SQUpdateClient();
            request.update(AccountManager.getInstance().client.id_client, settings, () -> {
                if (request.errorString.equals(SQError.NoErr)) {
                    AccountManager.getInstance().client.disable_notifications = checked ? 0 : 1;
                }
            });
        });

        return binding.getRoot();
    }

    @Override
    public void dismiss() {
        super.dismiss();
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
