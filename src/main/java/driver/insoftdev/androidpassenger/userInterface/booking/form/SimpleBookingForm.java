/*
 * Builds the booking form as one vertical column: a top bar, an empty weighted spacer that pushes
 * the scrolling content to the bottom, and the scroll view whose single child is either the
 * address panel or one route point's details view. Every pick a dialog returns is written into the
 * local pickup, dropoff and stops, or into BookingManager's travel service and booking object, and
 * then updateLabels redraws every row and decides whether Next is enabled. Next copies pickup,
 * stops and dropoff into the booking's route, and showEntry then steps through the points by
 * index. initComponents must run before anything else, because the rows, top bar and GPS observer
 * are all created there.
 */
package driver.insoftdev.androidpassenger.userInterface.booking.form;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import driver.insoftdev.androidpassenger.R;
import driver.insoftdev.androidpassenger.Utilities;
import driver.insoftdev.androidpassenger.managers.AccountManager;
import driver.insoftdev.androidpassenger.managers.BookingManager;
import driver.insoftdev.androidpassenger.managers.ColorManager;
import driver.insoftdev.androidpassenger.managers.GPSManager;
import driver.insoftdev.androidpassenger.managers.Localization;
import driver.insoftdev.androidpassenger.managers.appSettings.AppSettings;
import driver.insoftdev.androidpassenger.managers.notification.NotificationCenter;
import driver.insoftdev.androidpassenger.managers.notification.NotificationObserver;
import driver.insoftdev.androidpassenger.model.booking.Booking_Obj;
import driver.insoftdev.androidpassenger.model.booking.CarType;
import driver.insoftdev.androidpassenger.model.booking.RouteCheckpoint;
import driver.insoftdev.androidpassenger.model.booking.TravelService;
import driver.insoftdev.androidpassenger.model.enums.CSFlightType;
import driver.insoftdev.androidpassenger.model.enums.CSTransportType;
import driver.insoftdev.androidpassenger.serverQuery.base.SQResult;
import driver.insoftdev.androidpassenger.userInterface.address.SimpleAddressSelectorDialogFragment;
import driver.insoftdev.androidpassenger.userInterface.booking.AirportView;
import driver.insoftdev.androidpassenger.userInterface.booking.BaseBookingForm;
import driver.insoftdev.androidpassenger.userInterface.dialogs.simple.SimpleListDialog;
import driver.insoftdev.androidpassenger.userInterface.views.SimpleTopBar;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

// the booking form over the map: the menu button, the pickup (the device's address until one is picked), the stops,
// the dropoff, the travel service, its car type, a rental's duration and the flight; then the details of each route
// point, one after the other, and the last one's submit asks for the booking to be posted (CSRequestPostBooking)
public class SimpleBookingForm extends LinearLayout implements BaseBookingForm
{
    /**
     * Runs when the menu icon is tapped on the address panel; showEntry(-1) calls it without a
     * null check, so the owner must set it before the user can tap.
     */
    public SQResult showMenuCallback;
    private final NotificationObserver notificationObserver=new NotificationObserver();
    private final LinearLayout addressPanel;
    private final ScrollView content;
    private SimpleTopBar topBar;
    private TextView pickupLabel;
    private TextView dropoffLabel;
    private TextView serviceLabel;
    private TextView carTypeLabel;
    private TextView durationLabel;
    private TextView flightLabel;
    private TextView nextButton;
    private RouteCheckpoint pickup;
    private RouteCheckpoint dropoff;
    private final List<RouteCheckpoint> stops=new ArrayList<>();
    /**
     * Set once the user picks a pickup, after which GPS address updates no longer replace it.
     */
    private boolean pickupChosen;
    /**
     * The details view on screen, or null while the address panel shows; kept so showEntry and
     * removeForm can clean it up before dropping it.
     */
    private SimpleCheckpointDetailsView detailsView;

    public SimpleBookingForm(Activity activity)
    {
        super(activity);
        setOrientation(VERTICAL);
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT));
        addressPanel=new LinearLayout(activity);
        addressPanel.setOrientation(VERTICAL);
        content=new ScrollView(activity);
        content.setBackgroundColor(ColorManager.secondaryThemeColor);
    }

    public void initComponents(ConstraintLayout mainView,Activity activity)
    {
        topBar=new SimpleTopBar(activity);
        topBar.setTitle(AppSettings.getInstance().CSCompanyName);
        addView(topBar);
        // Height 0 with weight 1 takes all leftover height, so the content sits at the bottom of
        // the form.
        addView(new View(activity),new LayoutParams(LayoutParams.MATCH_PARENT,0,1));
        addView(content);

        // The rows are added to addressPanel in this order, so the pickup row is child 0 and the
        // dropoff row child 1; addStop relies on that order to place and remove stop rows.
        pickupLabel=row(activity,() -> selectAddress((address,errorMessage) ->
        {
            pickup=address;
            pickupChosen=true;
        }));
        dropoffLabel=row(activity,() -> selectAddress((address,errorMessage) -> dropoff=address));
        row(activity,this::addStop).setText(Localization.capitalizeEachWord(R.string.add_stop));
        serviceLabel=row(activity,this::selectService);
        carTypeLabel=row(activity,this::selectCarType);
        durationLabel=row(activity,this::selectDuration);
        flightLabel=row(activity,this::selectFlight);
        nextButton=row(activity,this::showRoute);
        nextButton.setText(Localization.capitalizeEachWord(R.string.next));
        ColorManager.setSimpleButtonColor(nextButton,ColorManager.themeColor);

        // The device's current position is the default pickup; the observer below keeps it current
        // only until pickupChosen is set, and always redraws the labels.
        pickup=GPSManager.getInstance().currentCheckpoint();
        notificationObserver.registerNotification(NotificationCenter.CSNotificationGPSManagerNewAddress,() ->
        {
            if(!pickupChosen) pickup=GPSManager.getInstance().currentCheckpoint();
            updateLabels();
            return null;
        });
        List<TravelService> services=AccountManager.getInstance().travelServices;
        // The first service becomes the default; with no services none is set, and Next stays
        // disabled until one is chosen.
        if(!services.isEmpty()) setTravelService(services.get(0));
        // The form opens on the address panel, which also runs the first updateLabels.
        showEntry(-1);
    }

    /**
     * Each call appends a padded, tappable row to addressPanel and returns it, so callers can set
     * its text or move it.
     */
    private TextView row(Activity activity,SQResult action)
    {
        TextView row=new TextView(activity);
        int padding=Utilities.getDPFromPixels(14);
        row.setPadding(padding,padding,padding,padding);
        row.setTextColor(ColorManager.textColor);
        row.setOnClickListener(v -> action.onComplete());
        addressPanel.addView(row);
        return row;
    }

    /**
     * Redraws every row from the local route points and BookingManager's state, and is the only
     * place that enables Next.
     */
    private void updateLabels()
    {
        pickupLabel.setText(Localization.capitalizeEachWord(R.string.pickup)+": "+pickup.address);
        dropoffLabel.setText(Localization.capitalizeEachWord(R.string.dropoff)+": "+(dropoff==null?"":dropoff.address));
        TravelService service=BookingManager.getInstance().travelService;
        serviceLabel.setText(Localization.capitalizeEachWord(R.string.travel_service)+": "+(service==null?"":service.name));
        CarType carType=BookingManager.getInstance().getSelectedCarType();
        carTypeLabel.setText(Localization.capitalizeEachWord(R.string.car_type)+": "+(carType==null?"":carType.car_type));
        // A car type row is useful only when there is a choice: a service with zero or one car
        // type hides it.
        carTypeLabel.setVisibility(service!=null && service.car_types.size()>1?VISIBLE:GONE);
        Booking_Obj.Booking booking=BookingManager.getInstance().bookingObj.Booking;
        // Duration is shown, and required for Next, only when the service's transport type is
        // Rental.
        boolean rental=service!=null && CSTransportType.Rental.equals(service.transport_type);
        durationLabel.setText(Localization.capitalizeEachWord(R.string.duration)+": "+(booking.duration==null?"":Utilities.getPrettyCalendaristicDurationFromSeconds(booking.duration)));
        durationLabel.setVisibility(rental?VISIBLE:GONE);
        flightLabel.setText(Localization.capitalizeEachWord(R.string.flight)+": "+(booking.flight_type==null?Localization.capitalizeEachWord(R.string.none)
                :Localization.capitalizeEachWord(CSFlightType.Arrival.equals(booking.flight_type)?R.string.arrival:R.string.departure)+" "+booking.flight_number));
        // Next needs a non-empty pickup address, a dropoff and a service, and for a rental a
        // duration; for example a rental without a duration leaves Next disabled at half opacity.
        boolean ready=!pickup.address.isEmpty() && dropoff!=null && service!=null && (!rental || booking.duration!=null);
        nextButton.setEnabled(ready);
        nextButton.setAlpha(ready?1f:0.5f);
    }

    private void selectAddress(SimpleAddressSelectorDialogFragment.AddressSelectedCallback selected)
    {
        SimpleAddressSelectorDialogFragment selector=new SimpleAddressSelectorDialogFragment();
        // Wraps the caller's callback so that every pick, of any address, redraws the labels
        // afterwards.
        selector.addressSelected=(address,errorMessage) ->
        {
            selected.onComplete(address,errorMessage);
            updateLabels();
        };
        selector.show();
    }

    // a stop's row stands after the pickup's and the stops before it; a tap on it offers to remove it
    private void addStop()
    {
        selectAddress((address,errorMessage) ->
        {
            // Trace for two stops: after the first, stops.size() is 1 and its row moves to index
            // 1, between pickup (0) and dropoff; the second moves to index 2, so the panel reads
            // pickup, stop 1, stop 2, dropoff.
            stops.add(address);
            TextView label=row((Activity)getContext(),() -> new SimpleListDialog().show(address.address,null,
                    Collections.singletonList(Localization.capitalizeEachWord(R.string.remove)),index ->
            {
                // A stop's row sits at its index in stops plus one for the pickup row, so the view
                // must be removed before the stop leaves the list.
                addressPanel.removeViewAt(1+stops.indexOf(address));
                stops.remove(address);
            }));
            label.setText(Localization.capitalizeEachWord(R.string.via_location)+": "+address.address);
            // row appended the label at the panel's end, so it is moved to just after the pickup
            // row and the earlier stops.
            addressPanel.removeView(label);
            addressPanel.addView(label,stops.size());
        });
    }

    private void selectService()
    {
        List<TravelService> services=AccountManager.getInstance().travelServices;
        List<String> names=new ArrayList<>();
        for(TravelService service:services) names.add(service.name);
        new SimpleListDialog().show(names,index -> setTravelService(services.get(index)));
    }

    private void selectCarType()
    {
        List<CarType> carTypes=BookingManager.getInstance().travelService.car_types;
        List<String> names=new ArrayList<>();
        for(CarType carType:carTypes) names.add(carType.car_type);
        new SimpleListDialog().show(names,index ->
        {
            // Only the car type's id goes into the booking; getSelectedCarType in updateLabels
            // then reads it back from there.
            BookingManager.getInstance().bookingObj.Booking.id_car_type=carTypes.get(index).id_car_type;
            updateLabels();
        });
    }

    // a rental's duration, in whole hours
    private void selectDuration()
    {
        List<String> hours=new ArrayList<>();
        for(int hour=1;hour<=12;hour++) hours.add(Utilities.getPrettyCalendaristicDurationFromSeconds(hour*3600));
        new SimpleListDialog().show(hours,index ->
        {
            // List position 0 is 1 hour, so the duration is stored in seconds: position 2 gives 3
            // hours, 10800.0.
            BookingManager.getInstance().bookingObj.Booking.duration=(index+1)*3600.0;
            updateLabels();
        });
    }

    // none, or the arriving flight the pickup meets or the departing one the dropoff catches, with its number
    private void selectFlight()
    {
        String[] types={null,CSFlightType.Arrival,CSFlightType.Departure};
        new SimpleListDialog().show(Arrays.asList(Localization.capitalizeEachWord(R.string.none),Localization.capitalizeEachWord(R.string.arrival),
                Localization.capitalizeEachWord(R.string.departure)),index ->
        {
            Booking_Obj.Booking booking=BookingManager.getInstance().bookingObj.Booking;
            // None clears both the flight type and its number at once.
            if(index==0) booking.flight_type=booking.flight_number=null;
            else new AirportView(getContext()).show(types[index],true,ok ->
            {
                // The flight type is stored only if the airport view reports ok; updateLabels runs
                // in either case so the row reflects the result.
                if(ok) booking.flight_type=types[index];
                updateLabels();
            });
            updateLabels();
        });
    }

    private void setTravelService(TravelService service)
    {
        BookingManager.getInstance().travelService=service;
        Booking_Obj.Booking booking=BookingManager.getInstance().bookingObj.Booking;
        booking.id_service=service.id_service;
        // Switching service picks that service's first car type, or none when it has no car types.
        booking.id_car_type=service.car_types.isEmpty()?null:service.car_types.get(0).id_car_type;
        // The duration is cleared on every switch, so a rental must have its duration chosen again
        // before Next is enabled.
        booking.duration=null;
        // Called once from initComponents after the rows exist; the check skips the redraw while
        // pickupLabel has not been created yet.
        if(pickupLabel!=null) updateLabels();
    }

    private void showRoute()
    {
        List<RouteCheckpoint> route=BookingManager.getInstance().bookingObj.RouteCheckpoints;
        // The route is rebuilt from scratch on each Next, so going back, editing and pressing Next
        // again leaves no stale points.
        route.clear();
        route.add(pickup);
        route.addAll(stops);
        route.add(dropoff);
        showEntry(0);
    }

    // -1 is the address panel, else the details of that route point
    private void showEntry(int index)
    {
        // The previous details view is cleaned up before it is dropped, whichever entry comes
        // next.
        if(detailsView!=null) detailsView.cleanup();
        detailsView=null;
        content.removeAllViews();
        if(index<0)
        {
            // The panel shows the menu icon; a details entry shows a back chevron, and from entry
            // 0 that chevron leads to -1, back to this panel.
            topBar.setLeftIcon(R.string.fa_bars_solid,() -> showMenuCallback.onComplete());
            content.addView(addressPanel);
            updateLabels();
            return;
        }
        List<RouteCheckpoint> route=BookingManager.getInstance().bookingObj.RouteCheckpoints;
        int last=route.size()-1;
        detailsView=new SimpleCheckpointDetailsView(getContext());
        detailsView.isLastEntry=index==last;
        // The entry kind is 0 for the pickup, 2 for the last point and 1 for anything between;
        // with pickup, one stop and dropoff, last is 2 and index 1 gets kind 1.
        detailsView.setup(new SimpleBookingEntry(index==0?0:index==last?2:1,route.get(index)),() ->
        {
            // Submitting the last entry posts the booking request; any earlier entry advances to
            // the next point.
            if(index==last) NotificationCenter.postNotification(NotificationCenter.CSRequestPostBooking);
            else showEntry(index+1);
        });
        content.addView(detailsView);
        topBar.setLeftIcon(R.string.fa_chevron_left_solid,() -> showEntry(index-1));
        // The price is requested once the last entry is shown, when the whole route is filled in.
        if(index==last) BookingManager.getInstance().requestPriceForCurrentBookings(null);
    }

    public void hideForm()
    {
        setVisibility(GONE);
    }

    public void showForm()
    {
        setVisibility(VISIBLE);
    }

    @Override
    public void removeForm()
    {
        // Tears down what initComponents and showEntry set up, then detaches the form from its
        // parent if it has one.
        if(detailsView!=null) detailsView.cleanup();
        notificationObserver.unregisterNotifications();
        if(getParent()!=null) ((ViewGroup)getParent()).removeView(this);
    }
}
