/*
 * Creates the app's single osmdroid MapView and puts it behind the other children of the given
 * layout. initMapManager must run before getInstance, which returns null until then. Each call
 * builds a new map and replaces the instance, and the map then starts from resetMap's zoom and
 * centre.
 */
package driver.insoftdev.androidpassenger.managers.mapmanager;

import android.content.Context;
import android.view.View;
import android.location.Location;
import android.os.Bundle;
import android.preference.PreferenceManager;

import androidx.constraintlayout.widget.ConstraintLayout;

import driver.insoftdev.androidpassenger.managers.GPSManager;

import org.osmdroid.config.Configuration;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;

// the map under the booking form: an osmdroid map with the tile source the settings name (CSDisplayedMap)
public class MapManager
{
    private static MapManager instance;
    public MapView mapView;

    public static void initMapManager(String mapType,Bundle savedInstanceState,ConstraintLayout mainView)
    {
        Context context=mainView.getContext();
        // osmdroid's configuration is loaded before the MapView is created, so the view starts
        // with it.
        Configuration.getInstance().load(context,PreferenceManager.getDefaultSharedPreferences(context));
        // Tile servers see the app's package name as the HTTP user agent.
        Configuration.getInstance().setUserAgentValue(context.getPackageName());
        instance=new MapManager();
        instance.mapView=new MapView(context);
        // mapType is a tile source name, such as the settings' default "Mapnik".
        instance.mapView.setTileSource(TileSourceFactory.getTileSource(mapType));
        instance.mapView.setMultiTouchControls(true);
        // the form is placed over it with a ConstraintSet, which needs every child's id
        instance.mapView.setId(View.generateViewId());
        // Index 0 makes the map the first child, so the views already in the layout draw above it,
        // and it fills the whole layout.
        mainView.addView(instance.mapView,0,new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_PARENT,ConstraintLayout.LayoutParams.MATCH_PARENT));
        instance.resetMap();
    }

    public static MapManager getInstance()
    {
        return instance;
    }

    // back to the device's last known place
    public void resetMap()
    {
        // Zoom 15 applies even when no location is known; the centre then stays where it was.
        mapView.getController().setZoom(15.0);
        Location location=GPSManager.lastKnownDeviceLocation;
        if(location!=null) mapView.getController().setCenter(new GeoPoint(location.getLatitude(),location.getLongitude()));
    }
}
