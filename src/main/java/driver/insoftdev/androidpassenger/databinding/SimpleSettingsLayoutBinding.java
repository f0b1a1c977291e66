/*
 * Inflates or wraps the settings screen and binds its top bar, section containers, labels and
 * three checkboxes by id, once. inflate passes the parentless root to bind, which casts it and
 * hands it to the constructor, where every lookup runs.
 */
package driver.insoftdev.androidpassenger.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;

import driver.insoftdev.androidpassenger.R;
import driver.insoftdev.androidpassenger.userInterface.views.SimpleTopBar;

// binding of res/layout/simple_settings_layout.xml
public final class SimpleSettingsLayoutBinding implements ViewBinding
{
    private final LinearLayout rootView;
    public final SimpleTopBar topBar;
    /**
     * Several fields share one declaration, but that only groups them by type; each is still
     * assigned from its own id in the constructor.
     */
    public final LinearLayout container, languageContainer, otherContainer, infoContainer, trackingCell;
    public final TextView localizationLabel, languageDescriptionLabel, languageLabel, otherLabel, trackingLabel,
            automaticInvoicesLabel, liveNotificationsLabel, informationLabel, versionDescriptionLabel, versionLabel;
    /**
     * The checkboxes are bound only, so their checked state is whatever the layout declares until
     * screen code sets it.
     */
    public final CheckBox trackingCheckbox, automaticInvoicesCheckbox, liveNotificationsCheckbox;

    /**
     * Every final field must be assigned exactly once here, so a field added to the declarations
     * above needs a matching lookup or the class will not compile.
     */
    private SimpleSettingsLayoutBinding(LinearLayout rootView)
    {
        this.rootView=rootView;
        topBar=rootView.findViewById(R.id.topBar);
        container=rootView.findViewById(R.id.container);
        languageContainer=rootView.findViewById(R.id.languageContainer);
        otherContainer=rootView.findViewById(R.id.otherContainer);
        infoContainer=rootView.findViewById(R.id.infoContainer);
        trackingCell=rootView.findViewById(R.id.trackingCell);
        localizationLabel=rootView.findViewById(R.id.localizationLabel);
        languageDescriptionLabel=rootView.findViewById(R.id.languageDescriptionLabel);
        languageLabel=rootView.findViewById(R.id.languageLabel);
        otherLabel=rootView.findViewById(R.id.otherLabel);
        trackingLabel=rootView.findViewById(R.id.trackingLabel);
        automaticInvoicesLabel=rootView.findViewById(R.id.automaticInvoicesLabel);
        liveNotificationsLabel=rootView.findViewById(R.id.liveNotificationsLabel);
        informationLabel=rootView.findViewById(R.id.informationLabel);
        versionDescriptionLabel=rootView.findViewById(R.id.versionDescriptionLabel);
        versionLabel=rootView.findViewById(R.id.versionLabel);
        trackingCheckbox=rootView.findViewById(R.id.trackingCheckbox);
        automaticInvoicesCheckbox=rootView.findViewById(R.id.automaticInvoicesCheckbox);
        liveNotificationsCheckbox=rootView.findViewById(R.id.liveNotificationsCheckbox);
    }

    @Override
    public LinearLayout getRoot()
    {
        return rootView;
    }

    public static SimpleSettingsLayoutBinding inflate(LayoutInflater inflater)
    {
        // With no parent, the root's layout_ attributes are ignored and the caller attaches the
        // root.
        return bind(inflater.inflate(R.layout.simple_settings_layout,null,false));
    }

    public static SimpleSettingsLayoutBinding bind(View rootView)
    {
        // Throws ClassCastException unless the root is a LinearLayout.
        return new SimpleSettingsLayoutBinding((LinearLayout)rootView);
    }
}
