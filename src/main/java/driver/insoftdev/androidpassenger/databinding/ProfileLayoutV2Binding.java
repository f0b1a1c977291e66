/*
 * Holds every view the profile layout exposes, looked up once by id, so screen code reads fields
 * instead of searching the tree. inflate builds the layout without a parent and passes the root to
 * bind. bind looks up each id and passes the results to the private constructor in a fixed order,
 * and the constructor only stores them. Unlike most bindings here, the root is kept as a plain
 * View, so bind accepts a root of any class.
 */
package driver.insoftdev.androidpassenger.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;

import com.baoyz.swipemenulistview.SwipeMenuListView;

import driver.insoftdev.androidpassenger.R;
import driver.insoftdev.androidpassenger.userInterface.views.SimpleSegmentedControl;
import driver.insoftdev.androidpassenger.userInterface.views.SimpleTopBar;
import driver.insoftdev.androidpassenger.userInterface.views.TextInputView;

// binding of res/layout/profile_layout_v2.xml
public final class ProfileLayoutV2Binding implements ViewBinding
{
    private final View rootView;
    public final SimpleTopBar topBar;
    public final SimpleSegmentedControl segmentedControl;
    /**
     * profileContainer and favoritesContainer come from separate ids, and nothing here sets their
     * visibility.
     */
    public final ScrollView profileContainer;
    public final LinearLayout favoritesContainer;
    public final LinearLayout contactDetailsContainer;
    public final TextView contactDetailsLabel;
    public final LinearLayout addressDetailsContainer;
    public final TextView addressDetailsLabel;
    public final LinearLayout securityDetailsContainer;
    public final TextView securityDetailsLabel;
    public final LinearLayout extrasDetailsContainer;
    public final TextView extrasDetailsLabel;
    /**
     * The nine TextInputView fields share one type, so the compiler cannot tell them apart in the
     * constructor call.
     */
    public final TextInputView nameInput;
    public final TextInputView phoneInput;
    public final TextInputView emailInput;
    public final TextInputView costCenterInput;
    public final TextInputView cityInput;
    public final TextInputView streetInput;
    public final TextInputView residenceInput;
    public final TextInputView postCodeInput;
    public final TextInputView passwordInput;
    public final LinearLayout extrasStackView;
    /**
     * Both buttons are typed as TextView, so click handling is attached to plain text views.
     */
    public final TextView confirmAccountButton;
    public final TextView saveButton;
    /**
     * SwipeMenuListView comes from the imported swipe menu library, and bind throws
     * ClassCastException if that id holds a plain ListView.
     */
    public final SwipeMenuListView favoritesListView;

    /**
     * Parameters are positional and many share a type, so every argument in bind must stay in this
     * order. Swapping cityInput and streetInput, for example, still compiles but binds each field
     * to the other's view.
     */
    private ProfileLayoutV2Binding(View rootView,SimpleTopBar topBar,SimpleSegmentedControl segmentedControl,
            ScrollView profileContainer,LinearLayout favoritesContainer,LinearLayout contactDetailsContainer,
            TextView contactDetailsLabel,LinearLayout addressDetailsContainer,TextView addressDetailsLabel,
            LinearLayout securityDetailsContainer,TextView securityDetailsLabel,LinearLayout extrasDetailsContainer,
            TextView extrasDetailsLabel,TextInputView nameInput,TextInputView phoneInput,TextInputView emailInput,
            TextInputView costCenterInput,TextInputView cityInput,TextInputView streetInput,
            TextInputView residenceInput,TextInputView postCodeInput,TextInputView passwordInput,
            LinearLayout extrasStackView,TextView confirmAccountButton,TextView saveButton,
            SwipeMenuListView favoritesListView)
    {
        // These are plain stores that touch no view, so each field holds exactly what bind found.
        this.rootView=rootView;
        this.topBar=topBar;
        this.segmentedControl=segmentedControl;
        this.profileContainer=profileContainer;
        this.favoritesContainer=favoritesContainer;
        this.contactDetailsContainer=contactDetailsContainer;
        this.contactDetailsLabel=contactDetailsLabel;
        this.addressDetailsContainer=addressDetailsContainer;
        this.addressDetailsLabel=addressDetailsLabel;
        this.securityDetailsContainer=securityDetailsContainer;
        this.securityDetailsLabel=securityDetailsLabel;
        this.extrasDetailsContainer=extrasDetailsContainer;
        this.extrasDetailsLabel=extrasDetailsLabel;
        this.nameInput=nameInput;
        this.phoneInput=phoneInput;
        this.emailInput=emailInput;
        this.costCenterInput=costCenterInput;
        this.cityInput=cityInput;
        this.streetInput=streetInput;
        this.residenceInput=residenceInput;
        this.postCodeInput=postCodeInput;
        this.passwordInput=passwordInput;
        this.extrasStackView=extrasStackView;
        this.confirmAccountButton=confirmAccountButton;
        this.saveButton=saveButton;
        this.favoritesListView=favoritesListView;
    }

    @Override
    public View getRoot()
    {
        return rootView;
    }

    public static ProfileLayoutV2Binding inflate(LayoutInflater inflater)
    {
        // No parent is given, so the root's layout_ attributes are ignored and the caller attaches
        // the root itself.
        return bind(inflater.inflate(R.layout.profile_layout_v2,null,false));
    }

    public static ProfileLayoutV2Binding bind(View root)
    {
        // A lookup returns null when its id is absent from the layout, and that null is stored
        // without complaint. A view of the wrong class under an id throws ClassCastException here,
        // before the constructor runs.
        return new ProfileLayoutV2Binding(root,root.findViewById(R.id.topBar),
                root.findViewById(R.id.segmentedControl),
                root.findViewById(R.id.profileContainer),
                root.findViewById(R.id.favoritesContainer),
                root.findViewById(R.id.contactDetailsContainer),
                root.findViewById(R.id.contactDetailsLabel),
                root.findViewById(R.id.addressDetailsContainer),
                root.findViewById(R.id.addressDetailsLabel),
                root.findViewById(R.id.securityDetailsContainer),
                root.findViewById(R.id.securityDetailsLabel),
                root.findViewById(R.id.extrasDetailsContainer),
                root.findViewById(R.id.extrasDetailsLabel),
                root.findViewById(R.id.nameInput),
                root.findViewById(R.id.phoneInput),
                root.findViewById(R.id.emailInput),
                root.findViewById(R.id.costCenterInput),
                root.findViewById(R.id.cityInput),
                root.findViewById(R.id.streetInput),
                root.findViewById(R.id.residenceInput),
                root.findViewById(R.id.postCodeInput),
                root.findViewById(R.id.passwordInput),
                root.findViewById(R.id.extrasStackView),
                root.findViewById(R.id.confirmAccountButton),
                root.findViewById(R.id.saveButton),
                root.findViewById(R.id.favoritesListView));
    }
}
