/*
 * Shows an osmdroid map that centers on the device's position and marks it along with other
 * drivers' positions, plus a side drawer and an in-screen message panel. onCreate sets up the map
 * and applies the last GPS fix if location permission is granted. It then starts a background
 * fetch of drivers and wires the message views, the drawer and the drawer width. Location updates
 * are registered in onResume and removed in onPause or after the first fix arrives. Every marker
 * goes into the shared overlayItems list, which TaxiOverlay reads on each draw. The Back and Menu
 * keys and the drawer rows route to navigation actions.
 */
package com.gardezo.taxiplex.drivers;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.gardezo.taxiplex.drivers.containers.Coordinates;
import com.gardezo.taxiplex.drivers.custom.HackyDrawerLayout;
import com.gardezo.taxiplex.drivers.custom.TextLinkMovementMethod;
import com.gardezo.taxiplex.drivers.util.LocaleHelper;

import java.util.ArrayList;
import java.util.List;

import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapController;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.osmdroid.views.overlay.OverlayItem;

public class MapViewActivity extends MainActivity implements View.OnClickListener{
    private MapController mapController;
    private LocationManager locationManager;
    private MapView mapView;
    /**
     * Shared marker list holding the own-position marker and the driver markers; it is changed
     * only on the UI thread, and TaxiOverlay.draw reads this field directly on every frame.
     */
    private ArrayList<OverlayItem> overlayItems;
    private HackyDrawerLayout drawerLayout;
    private View drawerContent;
    /**
     * Only the first fix adds an own-position marker; later fixes, such as those arriving after
     * onResume registers again, only recenter the map.
     */
    boolean hasInitialMarker = false;


    /**
     * Forwards each fix to onLocationReceived; status and provider enable or disable changes are
     * ignored.
     */
    private LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            MapViewActivity.this.onLocationReceived(location);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {

        }

        @Override
        public void onProviderEnabled(String provider) {

        }

        @Override
        public void onProviderDisabled(String provider) {

        }
    };

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context with the saved locale before any resources are resolved, so this
        // screen's strings load in the chosen language.
        super.attachBaseContext(LocaleHelper.applySavedLocale(newBase));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.map_layout);
        setCurrentActivity(this);

        mapView = (MapView) findViewById(R.id.mapview);
        mapView.setTileSource(TileSourceFactory.MAPNIK);
        mapView.setBuiltInZoomControls(true);
        mapController = (MapController) mapView.getController();
        mapController.setZoom(15);
        // Default center used until a location fix moves the map in onLocationReceived.
        GeoPoint gPt = new GeoPoint(54.687396, 25.280642);
        mapController.setCenter(gPt);
        //Taxi positions
        overlayItems = new ArrayList<OverlayItem>();

        //Current position
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // The cached GPS fix is applied at once so the map need not wait for a fresh update; if it
        // is null, the map keeps the default center until the listener registered in onResume
        // delivers one.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            Location location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if(location!=null)
                onLocationReceived(location);
        }

        // Other drivers are fetched off the main thread, then added on the UI thread, which also
        // draws them. The overlay is added only after every fetched position is in overlayItems,
        // once per creation of this screen.
        Thread t = new Thread() {
            @Override
            public void run() {
                // getDrivers is called on this background thread, and its list is handed to the UI
                // thread for marker creation.
                ApiClient2 apiClient = new ApiClient2(getApp());
                final List<Coordinates> result = apiClient.getDrivers();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        for(Coordinates coords : result){
                            // Wraps each coordinate pair in a Location tagged "api" so it can go
                            // through addLocationMarker like a device fix.
                            Location location = new Location("api");
                            location.setLatitude(coords.getLatitude());
                            location.setLongitude(coords.getLongitude());
                            addLocationMarker(location);
                        }

                        // The overlay gets the same list object and no tap listener; a marker
                        // added later, such as the own position, still appears because draw
                        // iterates the field itself.
                        TaxiOverlay taxiOverlay = new TaxiOverlay(overlayItems, null , getApplicationContext() );
                        mapView.getOverlays().add(taxiOverlay);
                        mapView.invalidate();
                    }
                });
            }
        };
        t.start();

        // The message views are bound before the drawer is set up, and the drawer width is
        // adjusted once its layout exists.
        setupMessageViews();
        setupDrawerViews();
        adjustDrawerWidth();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back closes an open drawer first, else dismisses a visible message panel through the
        // confirm handler, and falls through to default handling otherwise; Menu toggles the
        // drawer and always consumes the key.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if(closeDrawer())
                return true;
            else if (messageLayout!=null&&messageLayout.getVisibility()==View.VISIBLE) {
                onClickViewMessageConfirm();
                return true;
            }
        } else if (keyCode == KeyEvent.KEYCODE_MENU) {
            if (!drawerLayout.isDrawerOpen(drawerContent)) {
                drawerLayout.openDrawer(drawerContent);
            } else {
                drawerLayout.closeDrawer(drawerContent);
            }
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Map overlay whose tap handlers return false, so taps pass through to the map, and whose draw
     * paints a taxi bitmap at every item in overlayItems.
     */
    private class TaxiOverlay extends ItemizedIconOverlay<OverlayItem> {
        public TaxiOverlay(List<OverlayItem> overlayItemList,
                             OnItemGestureListener<OverlayItem> pOnItemTapListener,
                             Context pContext) {
            super(overlayItemList, pOnItemTapListener, pContext);
        }
        @Override
        public boolean onSingleTapUp(MotionEvent event, MapView mapView) {
            return false;
        }

        @Override
        public boolean onSingleTapConfirmed(final MotionEvent event, final MapView mapView) {
            return false;
        }

        @Override
        public void draw(Canvas canvas, MapView mapView, boolean shadow) {
            if (overlayItems.isEmpty())
                return;

            // Each point is projected to screen pixels and the bitmap is centered on it; for
            // example, a 48×48 bitmap at pixel (200, 300) is drawn with its top-left corner at
            // (176, 276).
            for(int i=0;i!=overlayItems.size();i++) {
                GeoPoint point = (GeoPoint) overlayItems.get(i).getPoint();
                Point ptScreenCoord = new Point();
                mapView.getProjection().toPixels(point, ptScreenCoord);

                Bitmap bmp = BitmapFactory.decodeResource(MapViewActivity.this.getResources(), R.drawable.taxi);
                Paint imagePaint = new Paint();
                imagePaint.setAntiAlias(true);
                imagePaint.setFilterBitmap(true);
                imagePaint.setDither(true);
                canvas.drawBitmap(bmp, ptScreenCoord.x - bmp.getWidth() / 2, ptScreenCoord.y - bmp.getHeight() / 2, imagePaint);
            }
        }
    }

    /**
     * Recenters the map, adds the own marker if none exists, redraws, then stops updates so later
     * movement does not keep recentering the map until onResume registers again.
     */
    private void onLocationReceived(Location location) {
        GeoPoint point = new GeoPoint(location.getLatitude(), location.getLongitude());
        mapController.setCenter(point);
        addInitialMarker(point);
        mapView.invalidate();
        locationManager.removeUpdates(locationListener);
    }

    private void addInitialMarker(GeoPoint geoPoint) {
        if(!hasInitialMarker) {
            OverlayItem myLocationOverlayItem = new OverlayItem("", "", geoPoint);
            overlayItems.add(myLocationOverlayItem);
            hasInitialMarker = true;
        }
    }
    private void addLocationMarker(Location location) {
        GeoPoint geoPoint = new GeoPoint(location);
        OverlayItem myLocationOverlayItem = new OverlayItem("", "", geoPoint);
        overlayItems.add(myLocationOverlayItem);
    }

    /**
     * Badge text caps at "9+": a count of 12 shows "9+" and 3 shows "3", while zero or less hides
     * the badge; nothing happens if the layout lacks either view.
     */
    private void updateUnreadBadge() {
        RelativeLayout messagesUnreadCount = (RelativeLayout) findViewById(R.id.rl_nd_messages_unread_count);
        TextView messagesUnreadCountLabel = (TextView) findViewById(R.id.tv_nd_messages_unread_count);
        if (messagesUnreadCount != null && messagesUnreadCountLabel != null) {
            int messageCount = MyApplication.getInstance().getUnreadMessageCount();
            int visibility;
            if (messageCount > 0) {
                StringBuilder sb = new StringBuilder();
                if (messageCount > 9) {
                    sb.append("9");
                    sb.append('+');
                } else {
                    sb.append(messageCount);
                }
                messagesUnreadCountLabel.setText(sb.toString());
                visibility = View.VISIBLE;
            } else {
                visibility = View.GONE;
            }

            messagesUnreadCount.setVisibility(visibility);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops location updates while the screen is not in the foreground; onResume registers
        // them again.
        locationManager.removeUpdates(locationListener);
    }

    @Override
    public void onResume() {
        super.onResume();

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            try {
                // Both GPS and network providers feed the same listener with zero minimum time and
                // distance, so the first fix from either one recenters the map and removes both;
                // any exception thrown while requesting updates is swallowed.
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListener);
                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationListener);
            } catch (Exception e) {

            }
        }

        // Recomputes the badge each time the screen returns to the foreground.
        updateUnreadBadge();
    }

    /**
     * Reports whether it actually closed the drawer, so Back is consumed only in that case.
     */
    private boolean closeDrawer() {
        if (drawerLayout.isDrawerOpen(drawerContent)) {
            drawerLayout.closeDrawer(drawerContent);
            return true;
        }
        return false;
    }

    private void setupDrawerViews() {
        drawerLayout = (HackyDrawerLayout) findViewById(R.id.dl_nd);
        drawerContent = findViewById(R.id.sv_nd);
        ((RelativeLayout) findViewById(R.id.rl_nd_message)).setOnClickListener(this);
        RelativeLayout messages = (RelativeLayout) findViewById(R.id.rl_nd_messages);
        messages.setOnClickListener(this);
        View messagesSeparator = findViewById(R.id.v_nd_messages);
        // The messages and information rows and their separators are made visible here, and the
        // badge is filled in once the rows exist.
        messages.setVisibility(View.VISIBLE);
        messagesSeparator.setVisibility(View.VISIBLE);
        updateUnreadBadge();
        ((RelativeLayout) findViewById(R.id.rl_nd_settings)).setOnClickListener(this);
        RelativeLayout information = (RelativeLayout) findViewById(R.id.rl_nd_information);
        information.setOnClickListener(this);
        information.setVisibility(View.VISIBLE);
        findViewById(R.id.v_nd_information).setVisibility(View.VISIBLE);
        ((RelativeLayout) findViewById(R.id.rl_nd_collegues)).setOnClickListener(this);
        ((RelativeLayout) findViewById(R.id.rl_nd_status)).setOnClickListener(this);
        ((RelativeLayout) findViewById(R.id.rl_nd_quit)).setOnClickListener(this);
    }

    private void adjustDrawerWidth() {
        try {
            // The drawer width is the larger of 30% of the screen width and 240dp; for example,
            // with 1080px and a density of 3 this gives 324 versus 720, so 720 is used, while with
            // 2560px it gives 768 versus 720, so 768 is used.
            int percentsScreenWidth = (int) (getResources().getDisplayMetrics().widthPixels * 0.3);
            int minWidth = ScreenMetrics.getInstance(this).dpToPx(240);
            // This cast expects the drawer panel's parent to be a FrameLayout; if this block
            // throws, the catch below keeps the layout's own width.
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) findViewById(R.id.ll_nd).getLayoutParams();
            lp.width = percentsScreenWidth>minWidth?percentsScreenWidth:minWidth;
            findViewById(R.id.ll_nd).setLayoutParams(lp);
        } catch (Exception e) {

        }
    }
    /**
     * Binds the message panel into fields declared outside this class, which onKeyDown also reads
     * to decide whether Back dismisses the panel.
     */
    private void setupMessageViews() {
        messageLayout = (RelativeLayout) findViewById(R.id.rl_v_m);
        messageScroll = (ScrollView) findViewById(R.id.sv_v_m);
        messageTitle = (TextView) findViewById(R.id.tv_v_m_title);
        messageBody = (TextView) findViewById(R.id.tv_v_m_message);
        // A mask of ~0 sets every bit, so all link kinds Linkify knows (web, email, phone, map)
        // are turned into links in the message body.
        messageBody.setAutoLinkMask(~0);
        try {
            messageBody.setMovementMethod(new TextLinkMovementMethod());
        } catch (Exception e) {
            // just in case
        }
        messageFooter = (TextView) findViewById(R.id.tv_v_m_confirm);
        // Tapping the footer reaches onClickViewMessageConfirm through onClick, the same handler
        // Back uses.
        messageFooter.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Each drawer row closes the drawer before starting its action; the message footer only
        // confirms the message.
        int vId = v.getId();
        switch (vId) {
            // drawers
            case R.id.rl_nd_message: {
                closeDrawer();
                openMessageActivity();
                break;
            }
            case R.id.rl_nd_settings: {
                closeDrawer();
                openSettingsActivity();
                break;
            }
            case R.id.rl_nd_messages: {
                closeDrawer();
                openMessagesActivity();
                break;
            }
            case R.id.rl_nd_information: {
                closeDrawer();
                openInformationActivity();
                break;
            }
            case R.id.rl_nd_collegues: {
                closeDrawer();
                openDriversMap();
                break;
            }
            case R.id.rl_nd_status: {
                closeDrawer();
                toggleAvailability();
                break;
            }
            case R.id.rl_nd_quit: {
                closeDrawer();
                showQuitDialog();
                break;
            }
            case R.id.tv_v_m_confirm: {
                onClickViewMessageConfirm();
                break;
            }
        }
    }
}
