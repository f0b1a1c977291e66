/*
 * Profile screen with two tabs, Details and Favorites, switched by a segmented control that shows
 * one container and hides the other. onCreateView replaces the injected client with a Gson copy,
 * styles the section containers, then runs setupAccountContainer and setupFavoritesContainer.
 * setupAccountContainer builds the form, password change, save, account confirmation, custom
 * fields and cost centre. setupFavoritesContainer builds the same swipeable favorites list as the
 * favorites dialog, plus an add row as the list footer. Form edits collect in the copied client;
 * saveChanges and changePassword both pass a Client to updateProfile, which sends it through
 * AccountManager and reports the outcome. client must be set before the view is created, because
 * setupAccountContainer reads its fields directly; account is optional.
 */
package driver.insoftdev.androidpassenger.userInterface.profile;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;

import com.baoyz.swipemenulistview.SwipeMenuItem;
import com.google.gson.Gson;

import driver.insoftdev.androidpassenger.R;
import driver.insoftdev.androidpassenger.Utilities;
import driver.insoftdev.androidpassenger.databinding.CenterCellBinding;
import driver.insoftdev.androidpassenger.databinding.ProfileLayoutV2Binding;
import driver.insoftdev.androidpassenger.managers.AccountManager;
import driver.insoftdev.androidpassenger.managers.ColorManager;
import driver.insoftdev.androidpassenger.managers.FavoritesManager;
import driver.insoftdev.androidpassenger.managers.Localization;
import driver.insoftdev.androidpassenger.managers.appSettings.AppSettings;
import driver.insoftdev.androidpassenger.managers.model.CustomClientField;
import driver.insoftdev.androidpassenger.managers.notification.GlobalNotifier;
import driver.insoftdev.androidpassenger.model.Account;
import driver.insoftdev.androidpassenger.model.AccountClientType;
import driver.insoftdev.androidpassenger.model.booking.Client;
import driver.insoftdev.androidpassenger.model.mapData.FavoriteAddress;
import driver.insoftdev.androidpassenger.serverQuery.base.SQError;
import driver.insoftdev.androidpassenger.serverQuery.base.SQResult;
import driver.insoftdev.androidpassenger.serverQuery.base.gsonUtils.CustomGson;
import driver.insoftdev.androidpassenger.userInterface.address.SimpleAddressSelectorDialogFragment;
import driver.insoftdev.androidpassenger.userInterface.base.BaseDialogFragment;
import driver.insoftdev.androidpassenger.userInterface.dialogs.simple.SimpleListDialog;
import driver.insoftdev.androidpassenger.userInterface.dialogs.simple.SimpleMultiInputDialog;
import driver.insoftdev.androidpassenger.userInterface.views.TextInputView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

public class ProfileDialogFragment extends BaseDialogFragment {

    /**
     * Private viewBinding object which you have access to in all of your methods for code completion.
     */
    private ProfileLayoutV2Binding self;


    /**
     * Kept as a field so the swipe-menu and footer callbacks can call notifyDataSetChanged after
     * the manager changes the list.
     */
    private BaseAdapter favoritesListAdapter;



    /**
     * Assigned by the caller before showing. In onCreateView it becomes a copy, and each
     * custom-field edit replaces it with a new instance.
     */
    public Client client = null;
    /**
     * Optional. When it has account client types, they populate the cost-centre picker; when it is
     * null, the cost-centre input is hidden.
     */
    public Account account = null;



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        self = ProfileLayoutV2Binding.inflate(inflater);


        try {
            // Serialising to JSON and parsing back gives a separate Client, so form edits do not
            // reach the caller's object. If the round trip throws, client keeps the original
            // reference.
            client = new Gson().fromJson(new Gson().toJson(client), Client.class);
        }catch (Exception ignored){}


        self.segmentedControl.setTextSize(18);
        self.segmentedControl.setUnselectedBackgroundColor(ColorManager.secondaryThemeColor);
        self.segmentedControl.setSelectedBackgroundColor(ColorManager.secondaryThemeColor);
        self.segmentedControl.setSelectedTextColor(ColorManager.controlsColor);
        self.segmentedControl.setUnselectedTextColor(ColorManager.labelsColor);
        self.segmentedControl.setCornerRadius(0);
        self.segmentedControl.setOptions(Arrays.asList(Localization.capitalizeEachWord(R.string.details), Localization.capitalizeEachWord(R.string.favorites)));
        // The callback gets the selected tab index: 0 shows the profile container and 1 shows
        // favorites, and exactly one of the two is visible at a time. Returning null satisfies the
        // callback's return type.
        self.segmentedControl.setOptionSelected(selected -> {
            self.profileContainer.setVisibility(selected == 0 ? View.VISIBLE : View.GONE);
            self.favoritesContainer.setVisibility(selected == 1 ? View.VISIBLE : View.GONE);
            return null;
        });

        // The screen opens on the Details tab.
        self.segmentedControl.selectButton(0);





        // THE CONTAINERS
        ColorManager.setSimpleViewColor(self.contactDetailsContainer, ColorManager.secondaryThemeColor, Color.LTGRAY, 1, ColorManager.NORMAL_RADIUS);
        ColorManager.setSimpleViewColor(self.addressDetailsContainer, ColorManager.secondaryThemeColor, Color.LTGRAY, 1, ColorManager.NORMAL_RADIUS);
        ColorManager.setSimpleViewColor(self.securityDetailsContainer, ColorManager.secondaryThemeColor, Color.LTGRAY, 1, ColorManager.NORMAL_RADIUS);
        ColorManager.setSimpleViewColor(self.extrasDetailsContainer, ColorManager.secondaryThemeColor, Color.LTGRAY, 1, ColorManager.NORMAL_RADIUS);



        setupAccountContainer();
        setupFavoritesContainer();



        return self.getRoot();
    }
























    public void setupAccountContainer(){

        self.contactDetailsLabel.setTextColor(ColorManager.textColor);
        self.addressDetailsLabel.setTextColor(ColorManager.textColor);
        self.securityDetailsLabel.setTextColor(ColorManager.textColor);
        self.extrasDetailsLabel.setTextColor(ColorManager.textColor);

        self.contactDetailsLabel.setText(Localization.capitalizedSentence(R.string.contact));
        self.addressDetailsLabel.setText(Localization.capitalizedSentence(R.string.address));
        self.securityDetailsLabel.setText(Localization.capitalizedSentence(R.string.security));
        self.extrasDetailsLabel.setText(Localization.capitalizedSentence(R.string.extras));

        self.nameInput.inputLayout.setHint(Localization.capitalizedSentence(R.string.name));
        self.phoneInput.inputLayout.setHint(Localization.capitalizedSentence(R.string.phone_number));
        self.emailInput.inputLayout.setHint(Localization.capitalizedSentence(R.string.email));
        self.cityInput.inputLayout.setHint(Localization.capitalizedSentence(R.string.city));
        self.streetInput.inputLayout.setHint(Localization.capitalizedSentence(R.string.street));
        self.residenceInput.inputLayout.setHint(Localization.capitalizedSentence(R.string.residence_number));
        self.postCodeInput.inputLayout.setHint(Localization.capitalizedSentence(R.string.postcode));
        self.passwordInput.inputLayout.setHint(Localization.capitalizedSentence(R.string.password));

        self.costCenterInput.inputLayout.setHint(Localization.capitalizedSentence(R.string.cost_center));




        // Only these three inputs are checked for emptiness when Save is pressed; the address and
        // extra fields may be left blank.
        List<TextInputView> requiredInputs = new ArrayList<>();

        requiredInputs.add(self.nameInput);
        requiredInputs.add(self.phoneInput);
        requiredInputs.add(self.emailInput);






        self.nameInput.editText.setText(client.name);
        self.phoneInput.editText.setText(client.mobile_number);
        self.emailInput.editText.setText(client.email);
        self.cityInput.editText.setText(client.city);
        self.streetInput.editText.setText(client.street);
        self.residenceInput.editText.setText(client.residence_number);
        self.postCodeInput.editText.setText(client.postcode);
        // The password box never shows the real password. It holds fixed placeholder text, cannot
        // be focused, and is masked. The only way to change the password is the Change password
        // link, which opens changePassword.
        self.passwordInput.editText.setText("123456789");
        self.phoneInput.editText.setInputType(InputType.TYPE_CLASS_PHONE);
        self.passwordInput.editText.setFocusable(false);
        self.passwordInput.editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);


        self.passwordInput.innerTextView.setVisibility(View.VISIBLE);
        self.passwordInput.innerTextView.setTextColor(ColorManager.controlsColor);
        self.passwordInput.innerTextView.setText(Localization.capitalizedSentence(R.string.change_password));
        self.passwordInput.innerTextView.setOnClickListener(v -> {
            changePassword();
        });


        self.getRoot().setBackgroundColor(ColorManager.secondaryThemeColor);



        ColorManager.setButtonColor(self.saveButton, ColorManager.controlsColor);


        self.topBar.setTitle(Localization.capitalizeEachWord(R.string.my_profile));
        // Unlike the other bar actions, the back icon takes an anonymous SQResult; its onComplete
        // dismisses this dialog.
        self.topBar.setLeftIcon(R.string.fa_chevron_left_solid, new SQResult() {
            @Override
            public void onComplete() {
                ProfileDialogFragment.this.dismiss();
            }
        });

        // Logout is handed to AccountManager; nothing in this handler dismisses the dialog.
        self.topBar.setRightText(Localization.capitalizeEachWord(R.string.logout), () -> {
            AccountManager.getInstance().logout();
        });

        self.saveButton.setText(Localization.capitalizeEachWord(R.string.save));


        // Every required input is checked, so all errors appear at once instead of stopping at the
        // first. Example: name empty, phone filled, email empty gives errors on name and email,
        // clears phone's error, leaves ok false, and scrolls to the top instead of saving.
        self.saveButton.setOnClickListener(thisAction -> {
            boolean ok = true;


            for (TextInputView inputView : requiredInputs) {
                if(inputView.editText.getText().toString().equals("")){
                    inputView.setError(Localization.capitalizedSentence(R.string.required));
                    ok = false;
                }else{
                    inputView.setError(null);
                }
            }


            if(ok){
                saveChanges();
            }else{
                self.profileContainer.smoothScrollTo(0,0);
            }


        });






        // The confirm button stays visible only when the client is unconfirmed (confirmed == 0)
        // and SMS or email confirmation is enabled. Every other case hides it.
        if(client.confirmed == 0) {
            if (AppSettings.getInstance().CSEnableSMSConfirmation || AppSettings.getInstance().CSEnableEmailConfirmation) {

                ColorManager.setButtonColor(self.confirmAccountButton, ColorManager.controlsColor);


                self.confirmAccountButton.setText(Localization.capitalizeEachWord(R.string.confirm_account));


                self.confirmAccountButton.setOnClickListener(thisAction -> {
                    confirmAccount();
                });


            }else{
                self.confirmAccountButton.setVisibility(View.GONE);
            }
        }else{
            self.confirmAccountButton.setVisibility(View.GONE);
        }



        // Any existing children of the extras stack are removed, then one TextInputView is built
        // per custom client field. The whole Extras section is hidden when the settings list is
        // empty.
        List<CustomClientField> fields = AppSettings.getInstance().CSCustomClientFields;
        // Extra text fields setting
        if(fields.size() > 0){

            self.extrasStackView.removeAllViews();

            Gson customGson = CustomGson.get();

            for(CustomClientField cf : fields){

                try{


                    TextInputView iv = new TextInputView(getContext());

                    iv.setHint(cf.label);



                    // The initial value is read by converting client to JSON with the custom Gson
                    // and looking up the key cf.name.
                    iv.setText(CustomGson.getString(new JSONObject(customGson.toJson(client)), cf.name));


                    // Each edit round-trips client through JSON: it writes the typed text under
                    // cf.name and rebuilds client from the result, so the value is already in
                    // client when Save runs. If anything throws, client is left as it was.
                    iv.onEdit = t -> {

                        try{
                            JSONObject jsnData = new JSONObject(customGson.toJson(client));
                            jsnData.put(cf.name, t);
                            client = customGson.fromJson(jsnData.toString(), Client.class);
                        }catch (Exception ignored){}

                    };



                    // A failure while building one field skips only that field; the remaining
                    // fields are still added.
                    self.extrasStackView.addView(iv, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));


                }catch (Exception ignored){}

            }


            self.extrasDetailsContainer.setVisibility(View.VISIBLE);
        }else{
            self.extrasDetailsContainer.setVisibility(View.GONE);
        }


        // Cost Center setting
        if(account != null && account.account_client_types != null && account.account_client_types.size() > 0){
            // Labels are collected in the same order as account_client_types, so an index chosen
            // in the list dialog maps straight back to its type. If several types match the
            // client's value, foundACT ends up as the last match.
            List<String> strData = new ArrayList<>();
            AccountClientType foundACT = null;
            for (AccountClientType accountClientType : account.account_client_types) {
                strData.add(accountClientType.label);
                if(accountClientType.value.equals(client.account_client_type)){
                    foundACT = accountClientType;
                }
            }


            if(foundACT != null){
                self.costCenterInput.editText.setText(foundACT.label);
            }

            // The field cannot take focus, so a tap opens the list dialog instead of the keyboard.
            self.costCenterInput.editText.setFocusable(false);

            self.costCenterInput.editText.setOnClickListener(v -> {
                new SimpleListDialog().show(strData, selIndex -> {
                    // selIndex indexes account_client_types in the same order as strData. Example:
                    // picking the second label sets client.account_client_type to the second
                    // type's value and shows its label.
                    client.account_client_type = account.account_client_types.get(selIndex).value;
                    self.costCenterInput.editText.setText(account.account_client_types.get(selIndex).label);
                });
            });



        }else{
            self.costCenterInput.setVisibility(View.GONE);
        }


    }
    /**
     * Mirrors the favorites dialog: the swipe menu uses index 0 for Edit and 1 for Delete, the
     * adapter reads the FavoritesManager list live, and successful manager callbacks refresh
     * through favoritesListAdapter.
     */
    public void setupFavoritesContainer(){

        self.favoritesListView.setBackgroundColor(ColorManager.secondaryThemeColor);


        self.favoritesListView.setMenuCreator(swipemenu -> {


            SwipeMenuItem openItem = new SwipeMenuItem(getContext());
            openItem.setBackground(new ColorDrawable(ColorManager.themeColor));
            openItem.setWidth(Utilities.getDPFromPixels(90));
            openItem.setTitle(Localization.capitalizedSentence(R.string.edit));
            openItem.setTitleSize(18);
            openItem.setTitleColor(ColorManager.secondaryThemeColor);
            swipemenu.addMenuItem(openItem);

            // create "delete" item
            SwipeMenuItem deleteItem = new SwipeMenuItem(getContext());
            deleteItem.setBackground(new ColorDrawable(ColorManager.failColor));
            deleteItem.setWidth(Utilities.getDPFromPixels(90));
            deleteItem.setTitle(Localization.capitalizedSentence(R.string.delete));
            deleteItem.setTitleSize(18);
            deleteItem.setTitleColor(ColorManager.secondaryThemeColor);
            swipemenu.addMenuItem(deleteItem);
        });


        self.favoritesListView.setOnMenuItemClickListener((position, menu, index) -> {
            if(index == 0){
                FavoritesManager.getInstance().askForAliasForAddress(FavoritesManager.getInstance().favoriteAddressesServer.get(position), false, (address, errStr) -> {
                    if(errStr.equals(SQError.NoErr)){
                        favoritesListAdapter.notifyDataSetChanged();
                    }else{
                        GlobalNotifier.displayWarningMessage(errStr);
                    }
                });
            }else if(index == 1) {
                FavoritesManager.getInstance().deleteFavoriteAddress(FavoritesManager.getInstance().favoriteAddressesServer.get(position), (address, errorString) -> {
                    if(errorString.equals(SQError.NoErr)){
                        favoritesListAdapter.notifyDataSetChanged();
                    }else{
                        GlobalNotifier.displayWarningMessage(errorString);
                    }
                });
            }
            return false;
        });


        favoritesListAdapter = new BaseAdapter() {
            @Override
            public int getCount() {
                return FavoritesManager.getInstance().favoriteAddressesServer.size();
            }

            @Override
            public FavoriteAddress getItem(int position) {
                return FavoritesManager.getInstance().favoriteAddressesServer.get(position);
            }

            @Override
            public long getItemId(int position) {
                return 0;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {

                FavoriteAddressCell cell;

                // A recycled view is reused only when it is already a FavoriteAddressCell. Any
                // other view is replaced with a new cell, so the cast below cannot fail.
                if(convertView == null || !convertView.getClass().equals(FavoriteAddressCell.class))
                {
                    cell = new FavoriteAddressCell(getContext());

                }else{
                    cell = (FavoriteAddressCell) convertView;
                }


                FavoriteAddress favAddress = getItem(position);
                cell.titleLabel.setText(favAddress.address);
                cell.subtitleLabel.setText(favAddress.alias);


                return cell;
            }
        };

        self.favoritesListView.setAdapter(favoritesListAdapter);

        // The footer is a centred "add favorite address" row, inflated with the default activity's
        // inflater. Tapping it runs the same pick-then-alias flow as the favorites dialog's Add
        // button.
        CenterCellBinding b = CenterCellBinding.inflate(AppSettings.getDefaultActivity().getLayoutInflater());

        b.titleLabel.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);

        b.titleLabel.setText(Localization.getString(R.string.add_favorite_address));
        b.titleLabel.setTextColor(ColorManager.controlsColor);


        b.getRoot().setOnClickListener(v -> {

            SimpleAddressSelectorDialogFragment frag = new SimpleAddressSelectorDialogFragment();
            frag.allowFavorites = false;
            frag.addressSelected = (addressData, errorMessage) -> {
                if(errorMessage.equals(SQError.NoErr)){
                    FavoritesManager.getInstance().askForAliasForAddress(new FavoriteAddress(addressData), false, (alias, err) -> {
                        if(err.equals(SQError.NoErr)){
                            favoritesListAdapter.notifyDataSetChanged();
                        }else{
                            GlobalNotifier.displayWarningMessage(err);
                        }
                    });
                }else{
                    GlobalNotifier.displayWarningMessage(errorMessage);
                }
            };
            frag.show();

        });

        self.favoritesListView.addFooterView(b.getRoot());
    }



    /**
     * The confirm button is hidden only when the callback reports true; on false the screen stays
     * as it is.
     */
    public void confirmAccount(){

        AccountManager.getInstance().confirmClientAccount(value -> {
            if(value){
                self.confirmAccountButton.setVisibility(View.GONE);
            }
        });

    }












    /**
     * Copies the seven text inputs into client and sends it to updateProfile. The cost centre and
     * custom fields were already written into client by their own handlers.
     */
    private void saveChanges() {





        // Empty name or phone gets an error on its EditText. Execution continues to the copy and
        // update below in either case.
        if(self.nameInput.editText.getText().toString().equals("")){
            self.nameInput.editText.setError(Localization.capitalizedSentence(R.string.required));
        }else if(self.phoneInput.editText.getText().toString().equals("")){
            self.phoneInput.editText.setError(Localization.capitalizedSentence(R.string.required));
        }




        client.name = self.nameInput.editText.getText().toString();
        client.mobile_number = self.phoneInput.editText.getText().toString();
        client.email = self.emailInput.editText.getText().toString();
        client.city = self.cityInput.editText.getText().toString();
        client.street = self.streetInput.editText.getText().toString();
        client.residence_number = self.residenceInput.editText.getText().toString();
        client.postcode = self.postCodeInput.editText.getText().toString();









        updateProfile(client);




    }

    /**
     * The dialog has OK at index 0 and Cancel at index 1, plus one input. Anything other than OK
     * does nothing.
     */
    private void changePassword(){
        new SimpleMultiInputDialog(
                Localization.capitalizedSentence(R.string.password),
                Localization.capitalizedSentence(R.string.enter_your_new_password),
                Arrays.asList(Localization.capitalizedSentence(R.string.ok), Localization.capitalizedSentence(R.string.cancel)),
                Arrays.asList(Localization.capitalizedSentence(R.string.password))).show((selectedBtnIndex, data) -> {

            if(selectedBtnIndex == 0){
                String newPass = data.get(0);

                // Passwords shorter than six characters are rejected with a message: "abc12" (5)
                // is refused, while "abc123" (6) proceeds.
                if(newPass.length() < 6){
                    GlobalNotifier.displayUserMessage(Localization.capitalizedSentence(R.string.password_to_short));
                }else{
                    Client helperClient;
                    try {
                        // The copy starts from AccountManager's stored client, not from the form,
                        // so unsaved form edits are not sent along with the new password. If
                        // copying throws, the form's client itself is used and receives the
                        // password.
                        helperClient = new Gson().fromJson(new Gson().toJson(AccountManager.getInstance().client), Client.class);
                    }catch (Exception ignored){
                        helperClient = client;
                    }


                    helperClient.password = newPass;
                    updateProfile(helperClient);


                }
            }


        });
    }



    private void updateProfile(Client clientData){

        showLoadingAnimation();
        // The loading animation is stopped first, whatever the result. On success, a password
        // carried in clientData is copied into the form's client, so a later Save sends it as
        // well. Example: after a successful password change to "abc123", client.password becomes
        // "abc123".
        AccountManager.getInstance().updateClientAccount(clientData, (jsonObj, err) -> {
            stopLoadingAnimation();
            if(err.equals(SQError.NoErr)){
                GlobalNotifier.displaySuccessMessage(Localization.capitalizedSentence(R.string.changes_successfully_made));
                if(clientData.password != null){
                    client.password = clientData.password;
                }
            }else{
                // On failure, the error string from the update call is shown to the user as is.
                GlobalNotifier.displayUserMessage(err);
            }

        });


    }

}
