/*
 * Shows the favorite addresses held by the FavoritesManager singleton in a swipeable list, and
 * lets the user add a new one, edit an existing one's alias or delete one. onCreateView inflates
 * the layout and hands off to buildUI, which wires the top bar, the per-row swipe menu, the
 * swipe-menu click handler and the list adapter. The adapter reads favoriteAddressesServer live on
 * every call instead of holding its own copy. Because of that, each manager callback that reports
 * NoErr only needs to call notifyDataSetChanged to redraw the list. Any error from the address
 * picker or the manager is shown as a warning through GlobalNotifier.
 */
package driver.insoftdev.androidpassenger.userInterface.profile;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.baoyz.swipemenulistview.SwipeMenuItem;
import com.baoyz.swipemenulistview.SwipeMenuListView;

import driver.insoftdev.androidpassenger.R;
import driver.insoftdev.androidpassenger.Utilities;
import driver.insoftdev.androidpassenger.managers.ColorManager;
import driver.insoftdev.androidpassenger.managers.FavoritesManager;
import driver.insoftdev.androidpassenger.managers.Localization;
import driver.insoftdev.androidpassenger.managers.appSettings.AppSettings;
import driver.insoftdev.androidpassenger.managers.notification.GlobalNotifier;
import driver.insoftdev.androidpassenger.model.mapData.FavoriteAddress;
import driver.insoftdev.androidpassenger.serverQuery.base.SQError;
import driver.insoftdev.androidpassenger.userInterface.address.SimpleAddressSelectorDialogFragment;
import driver.insoftdev.androidpassenger.userInterface.base.BaseDialogFragment;
import driver.insoftdev.androidpassenger.userInterface.views.SimpleTopBar;

public class FavoritesDialogFragment extends BaseDialogFragment {
    View mainView;
    SimpleTopBar topBar;
    SwipeMenuListView listView;
    BaseAdapter listAdapter;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is inflated without attaching it to the container, because the fragment
        // returns it as its own view.
        mainView = inflater.inflate(R.layout.favorites_list_layout, container, false);
        // buildUI must run after mainView is assigned, since it looks up every child view on it.
        buildUI();
        return mainView;
    }


    private void buildUI() {

        getDialog().setTitle(Localization.capitalizedSentence(R.string.favorites));

        mainView.setBackgroundColor(ColorManager.secondaryThemeColor);

        listView = mainView.findViewById(R.id.listView);

        topBar = mainView.findViewById(R.id.top_bar);
        topBar.setTitle(Localization.capitalizeEachWord(R.string.favorite_addresses));
        topBar.setLeftIcon(R.string.fa_chevron_left_solid, () -> {
            dismiss();
        });
        topBar.setRightText(Localization.capitalizeEachWord(R.string.add), () -> {
            // The add flow has two steps: first pick an address (favorites are hidden from the
            // picker), then ask the manager for an alias. The list refreshes only after both steps
            // succeed.
            SimpleAddressSelectorDialogFragment frag = new SimpleAddressSelectorDialogFragment();
            frag.allowFavorites = false;
            frag.addressSelected = (addressData, errorMessage) -> {
                if(errorMessage.equals(SQError.NoErr)){
                    // The picked address is wrapped in a new FavoriteAddress before it reaches the
                    // manager. A failure here is shown as a warning and leaves the list untouched.
                    FavoritesManager.getInstance().askForAliasForAddress(new FavoriteAddress(addressData), false, (alias, err) -> {
                        if(err.equals(SQError.NoErr)){
                            listAdapter.notifyDataSetChanged();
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


        // The creator adds two items to each row's menu. Their insertion order fixes the index the
        // click listener receives: 0 is Edit and 1 is Delete.
        listView.setMenuCreator(swipemenu -> {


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


        // position indexes favoriteAddressesServer directly, which is the same list the adapter
        // renders, so a row and its menu always refer to the same address. The handler returns
        // false in every branch, including any index other than 0 or 1.
        listView.setOnMenuItemClickListener((position, menu, index) -> {
            if(index == 0){
                // Editing sends the existing FavoriteAddress back through the alias prompt. The
                // visible row changes only once the callback reports NoErr.
                FavoritesManager.getInstance().askForAliasForAddress(FavoritesManager.getInstance().favoriteAddressesServer.get(position), false, (address, errStr) -> {
                    if(errStr.equals(SQError.NoErr)){
                        listAdapter.notifyDataSetChanged();
                    }else{
                        GlobalNotifier.displayWarningMessage(errStr);
                    }
                });
            }else if(index == 1) {
                FavoritesManager.getInstance().deleteFavoriteAddress(FavoritesManager.getInstance().favoriteAddressesServer.get(position), (address, errorString) -> {
                    if(errorString.equals(SQError.NoErr)){
                        listAdapter.notifyDataSetChanged();
                    }else{
                        GlobalNotifier.displayWarningMessage(errorString);
                    }
                });
            }
            return false;
        });


        // Each adapter method reads the singleton's list at call time, so additions and deletions
        // made by the manager appear after notifyDataSetChanged without any copying.
        listAdapter = new BaseAdapter() {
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
                // Every row reports id 0, so ids cannot tell rows apart and all lookups go by
                // position.
                return 0;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {

                // A recycled row is reused as it is. A new row is inflated only when none is
                // offered, using the default activity's inflater and no parent.
                if(convertView == null)
                {
                    Activity activity = AppSettings.getDefaultActivity();
                    convertView = activity.getLayoutInflater().inflate(R.layout.favorites_list_item, null);
                }

                TextView topLabel = convertView.findViewById(R.id.titleLabel);
                TextView subtitleLabel = convertView.findViewById(R.id.subtitleLabel);


                // Colours and transparent backgrounds are set on every bind, new or recycled, so
                // each row follows the current ColorManager values.
                topLabel.setTextColor(ColorManager.textColor);
                subtitleLabel.setTextColor(ColorManager.textColor);

                topLabel.setBackgroundColor(Color.TRANSPARENT);
                subtitleLabel.setBackgroundColor(Color.TRANSPARENT);
                convertView.setBackgroundColor(Color.TRANSPARENT);

                FavoriteAddress favAddress = getItem(position);
                // The address is the title line and the alias is the subtitle.
                topLabel.setText(favAddress.address);
                subtitleLabel.setText(favAddress.alias);




                return convertView;
            }
        };

        listView.setAdapter(listAdapter);

    }


    @Override
    public void onDismiss(DialogInterface dialog) {
        // Only delegates to the base class, so dismissal behaves exactly as in BaseDialogFragment.
        super.onDismiss(dialog);
    }
}
