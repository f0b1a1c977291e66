/*
 * Builds its whole view in code: a top bar, a search box, a message line and a list. It then fills
 * the list with the result for empty text before returning. Typing is debounced through a
 * main-looper Handler, so only the text left after half a second of quiet reaches search. search
 * either shows favourites for empty text or asks POIManager and renders its answer. show keeps
 * places and the adapter in step, so a tapped row's position indexes the RouteCheckpoint it
 * labels.
 */
package driver.insoftdev.androidpassenger.userInterface.address;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;

import driver.insoftdev.androidpassenger.R;
import driver.insoftdev.androidpassenger.Utilities;
import driver.insoftdev.androidpassenger.managers.ColorManager;
import driver.insoftdev.androidpassenger.managers.FavoritesManager;
import driver.insoftdev.androidpassenger.managers.Localization;
import driver.insoftdev.androidpassenger.managers.autocomplete.POIManager;
import driver.insoftdev.androidpassenger.model.booking.RouteCheckpoint;
import driver.insoftdev.androidpassenger.model.mapData.FavoriteAddress;
import driver.insoftdev.androidpassenger.serverQuery.base.SQError;
import driver.insoftdev.androidpassenger.userInterface.base.BaseDialogFragment;
import driver.insoftdev.androidpassenger.userInterface.profile.FavoritesDialogFragment;
import driver.insoftdev.androidpassenger.userInterface.views.SimpleTopBar;
import driver.insoftdev.androidpassenger.userInterface.views.TextInputView;

import java.util.ArrayList;
import java.util.List;

// picks an address: the places found for the text typed (the device's geocoder), or, with allowFavorites and
// nothing typed, the client's favourite addresses, which the top bar opens FavoritesDialogFragment to manage
public class SimpleAddressSelectorDialogFragment extends BaseDialogFragment
{
    /**
     * Receives the chosen checkpoint; this class only ever calls it with SQError.NoErr as the
     * error.
     */
    public interface AddressSelectedCallback
    {
        void onComplete(RouteCheckpoint addressData,String errorMessage);
    }

    /**
     * Quiet time after the last edit before a search runs; each edit restarts it.
     */
    private static final int SEARCH_DELAY_MS=500;

    /**
     * Read in onCreateView and showFavorites, so it must be set before the dialog is shown; false
     * hides the Favorites button and leaves empty text with an empty list.
     */
    public boolean allowFavorites=true;
    public AddressSelectedCallback addressSelected;
    /**
     * Bound to the main looper, so the delayed search runs on the UI thread.
     */
    private final Handler handler=new Handler(Looper.getMainLooper());
    /**
     * Parallel to the adapter's rows: index i of both is the same place, which the item click
     * relies on.
     */
    private final List<RouteCheckpoint> places=new ArrayList<>();
    /**
     * The last scheduled search, kept so the next edit can cancel it.
     */
    private Runnable pendingSearch;
    private ArrayAdapter<String> adapter;
    private TextInputView searchInput;
    private TextView messageLabel;

    @Override
    public View onCreateView(LayoutInflater inflater,ViewGroup container,Bundle savedInstanceState)
    {
        Context context=requireContext();
        LinearLayout layout=new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setBackgroundColor(ColorManager.secondaryThemeColor);

        SimpleTopBar topBar=new SimpleTopBar(context);
        topBar.setTitle(Localization.capitalizeEachWord(R.string.address));
        topBar.setLeftIcon(R.string.fa_chevron_left_solid,this::dismiss);
        if(allowFavorites) topBar.setRightText(Localization.capitalizeEachWord(R.string.favorites),this::manageFavorites);

        searchInput=new TextInputView(context);
        searchInput.editText.setSingleLine();
        searchInput.setHint(Localization.capitalizedSentence(R.string.search_address));
        searchInput.onEdit=text ->
        {
            // Each edit cancels the search still waiting, so typing "abc" quickly runs one search
            // for "abc" 500 ms after the last key, not three.
            handler.removeCallbacks(pendingSearch);
            pendingSearch=() -> search(text.trim());
            handler.postDelayed(pendingSearch,SEARCH_DELAY_MS);
        };

        messageLabel=new TextView(context);
        messageLabel.setTextColor(ColorManager.textColor);
        int padding=Utilities.getDPFromPixels(10);
        messageLabel.setPadding(padding,padding,padding,padding);

        ListView listView=new ListView(context);
        adapter=new ArrayAdapter<>(context,android.R.layout.simple_list_item_1,new ArrayList<>());
        listView.setAdapter(adapter);
        listView.setOnItemClickListener((parent,view,position,id) ->
        {
            // The dialog closes first, then the caller gets the place at the tapped row's index in
            // places.
            dismiss();
            addressSelected.onComplete(places.get(position),SQError.NoErr);
        });

        layout.addView(topBar);
        layout.addView(searchInput);
        layout.addView(messageLabel);
        layout.addView(listView,new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,0,1));
        // First fill with empty text: the favourites, or an empty list without allowFavorites.
        search("");
        return layout;
    }

    /**
     * The edit handler already trims the text, and empty text never reaches POIManager.
     */
    private void search(String text)
    {
        if(text.isEmpty())
        {
            showFavorites();
            return;
        }
        POIManager.search(text,(found,errorString) ->
        {
            // an answer to older text is dropped: the newer search follows
            if(!text.equals(searchInput.getText().trim())) return;
            // Labels are built in the order of found, so rows line up with places.
            List<String> labels=new ArrayList<>();
            for(RouteCheckpoint place:found) labels.add(place.address);
            // Results are still shown on an error; any error string other than NoErr goes to the
            // message line, and on success the line is hidden.
            show(found,labels,errorString.equals(SQError.NoErr)?"":errorString);
        });
    }

    /**
     * Each favourite becomes a checkpoint and a two-line label, alias over address; without
     * allowFavorites both lists stay empty, which clears the list.
     */
    private void showFavorites()
    {
        List<RouteCheckpoint> favorites=new ArrayList<>();
        List<String> labels=new ArrayList<>();
        if(allowFavorites)
        {
            for(FavoriteAddress favorite:FavoritesManager.getInstance().favoriteAddressesServer)
            {
                favorites.add(favorite.toCheckpoint());
                labels.add(favorite.alias+"\n"+favorite.address);
            }
        }
        show(favorites,labels,"");
    }

    /**
     * The only place the list changes: places and the adapter are replaced together so positions
     * match, and an empty message hides the label (GONE) instead of leaving a blank padded row.
     */
    private void show(List<RouteCheckpoint> found,List<String> labels,String message)
    {
        places.clear();
        places.addAll(found);
        adapter.clear();
        adapter.addAll(labels);
        messageLabel.setText(message);
        messageLabel.setVisibility(message.isEmpty()?View.GONE:View.VISIBLE);
    }

    // the favourites shown follow the changes made there
    private void manageFavorites()
    {
        FavoritesDialogFragment favorites=new FavoritesDialogFragment();
        // On the favourites fragment's ON_DESTROY the list is refreshed only if the search box is
        // still empty, so results for typed text are not replaced.
        favorites.getLifecycle().addObserver((LifecycleEventObserver)(owner,event) ->
        {
            if(event==Lifecycle.Event.ON_DESTROY && searchInput.getText().trim().isEmpty()) showFavorites();
        });
        favorites.show();
    }
}
