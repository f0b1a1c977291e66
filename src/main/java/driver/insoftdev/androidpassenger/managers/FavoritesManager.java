/*
 * Manages the signed-in client's favourite addresses on the server and mirrors them in
 * favoriteAddressesServer. askForAliasForAddress shows an alias dialog and hands the chosen alias
 * to save. save POSTs a new favourite or PUTs an existing one, depending on whether it already has
 * a server id, and deleteFavoriteAddress sends a DELETE. The local list and the FavoriteAddress
 * object change only after the server answers without error, and the callback then gets the object
 * and the query's error string. Every request path is built from AccountManager's current client,
 * so a client must be signed in.
 */
package driver.insoftdev.androidpassenger.managers;

import driver.insoftdev.androidpassenger.R;
import driver.insoftdev.androidpassenger.interfaces.ObjectCallback;
import driver.insoftdev.androidpassenger.managers.appSettings.AppSettings;
import driver.insoftdev.androidpassenger.model.mapData.FavoriteAddress;
import driver.insoftdev.androidpassenger.serverQuery.base.SQError;
import driver.insoftdev.androidpassenger.serverQuery.base.ServerQuery;
import driver.insoftdev.androidpassenger.serverQuery.base.gsonUtils.CustomGson;
import driver.insoftdev.androidpassenger.userInterface.dialogs.simple.SimpleMultiInputDialog;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

// the signed-in client's favourite addresses, kept on the server; the list is changed in place, so the lists that
// show it only need notifyDataSetChanged
public class FavoritesManager
{
    private static final FavoritesManager instance=new FavoritesManager();
    // filled by AccountManager.login
    public List<FavoriteAddress> favoriteAddressesServer=new ArrayList<>();

    public static FavoritesManager getInstance()
    {
        return instance;
    }

    // asks for the alias, then adds the address, or renames it when it is already a favourite; with allowEmptyAlias
    // an empty alias keeps the address as the alias, else it is refused
    public void askForAliasForAddress(FavoriteAddress favoriteAddress,boolean allowEmptyAlias,ObjectCallback callback)
    {
        new SimpleMultiInputDialog(Localization.capitalizedSentence(R.string.alias),favoriteAddress.address,
                Arrays.asList(Localization.capitalizedSentence(R.string.ok),Localization.capitalizedSentence(R.string.cancel)),
                Arrays.asList(Localization.capitalizedSentence(R.string.alias)),
                Collections.singletonList(favoriteAddress.alias)).show((index,values) ->
        {
            // Any button but the first (OK) closes the dialog without calling the callback.
            if(index!=0) return;
            String alias=values.get(0).trim();
            if(alias.isEmpty() && !allowEmptyAlias)
            {
                callback.onComplete(null,Localization.capitalizedSentence(R.string.required));
                return;
            }
            // Example: with allowEmptyAlias true and the field left blank, the alias sent is
            // favoriteAddress.address.
            save(favoriteAddress,alias.isEmpty()?favoriteAddress.address:alias,callback);
        });
    }

    private void save(FavoriteAddress favoriteAddress,String alias,ObjectCallback callback)
    {
        // A missing server id marks an address not yet stored, which decides both the HTTP method
        // and whether the path carries an id.
        boolean isNew=favoriteAddress.id_favorite_address==null;
        ServerQuery query=new ServerQuery(AppSettings.getDefaultContext(),isNew?ServerQuery.POST:ServerQuery.PUT);
        query.setPath(path(favoriteAddress));
        try
        {
            JSONObject json=new JSONObject(CustomGson.get().toJson(favoriteAddress));
            // The alias goes only into the JSON copy; the object keeps its old alias until the
            // server accepts the change.
            query.setPostJson(json.put("alias",alias));
        }
        catch(JSONException e)
        {
            callback.onComplete(null,e.getMessage());
            return;
        }
        query.start(() ->
        {
            if(query.errorString.equals(SQError.NoErr))
            {
                favoriteAddress.alias=alias;
                // optInt gives 0 when the response carries no id_favorite_address.
                favoriteAddress.id_favorite_address=query.response.optInt("id_favorite_address");
                // Only a newly created favourite is appended; a renamed one already sits in the
                // list.
                if(isNew) favoriteAddressesServer.add(favoriteAddress);
            }
            callback.onComplete(favoriteAddress,query.errorString);
        });
    }

    public void deleteFavoriteAddress(FavoriteAddress favoriteAddress,ObjectCallback callback)
    {
        ServerQuery query=new ServerQuery(AppSettings.getDefaultContext(),ServerQuery.DELETE);
        query.setPath(path(favoriteAddress));
        query.start(() ->
        {
            // remove drops the first element equal to the argument, matched by FavoriteAddress's
            // equals.
            if(query.errorString.equals(SQError.NoErr)) favoriteAddressesServer.remove(favoriteAddress);
            callback.onComplete(favoriteAddress,query.errorString);
        });
    }

    private static String path(FavoriteAddress favoriteAddress)
    {
        String path="client/"+AccountManager.getInstance().client.id_client+"/favorites";
        // Example: client 7 and favourite 15 give "client/7/favorites/15", while a new favourite
        // posts to "client/7/favorites".
        return favoriteAddress.id_favorite_address==null?path:path+"/"+favoriteAddress.id_favorite_address;
    }
}
