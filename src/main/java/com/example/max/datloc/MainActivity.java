package com.example.max.datloc;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentManager;

import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;
import com.app.updater.library.core.UpdateChecker;
import com.app.updater.library.core.UpdateConstants;
import com.app.updater.library.core.UpdateInterval;
import com.app.updater.library.core.UpdateOptions;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.snackbar.Snackbar;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity
        implements HistoryFragment.ResponseListener,
        MonitoringFragment.ResponseListener,
        OnMapReadyCallback,
        NavigationView.OnNavigationItemSelectedListener {

    /**
     * Current mode, LOGIN_MODE_MONITORING or LOGIN_MODE_HISTORY. It is static, so it survives the
     * activity being recreated; onCreate resets it to monitoring only when there is no saved
     * state, and the drawer items change it.
     */
    private static int mode;
    /**
     * Saved state given to onCreate, kept statically. createFragment adds a fragment only while
     * this is null, because with saved state the fragment manager restores the fragment itself;
     * onResume then looks the fragment up by tag.
     */
    private static Bundle savedBundle;
    /**
     * Timer for the periodic update check. Static, so a new instance can cancel the one an earlier
     * instance started before scheduling its own; onDestroy cancels it as well.
     */
    private static Timer refreshTimer;
    /**
     * History track point index to its marker on the map. A TreeMap, so keys are kept in index
     * order; created in onMapReady, so it is null until the map is ready.
     */
    private Map<Integer, Marker> markerMap;
    /**
     * Line through all points of the loaded track; removed before a new track is drawn and when
     * the history fragment is removed.
     */
    private Polyline trackPolyline;
    /**
     * Imei, start and end of a history request that got a re-login answer; DataSyncTask replays it
     * once that re-login sync completes.
     */
    private String[] pendingRequest;
    private Spinner groupSpinner;
    /**
     * Index 0 holds the group names and index 1 their colors, at the same position for the same
     * group. storeTrackers replaces the whole list after each parsed answer.
     */
    public static List<List<String>> groupData;
    /**
     * Per group, at the same index as in groupData, a list of trackers; each tracker is a list of
     * strings read with the TAG_ index constants. A group without trackers has an empty list here.
     */
    public static List<List<List<String>>> trackerData;
    private StringSpinnerAdapter imeiAdapter;
    private GroupSpinnerAdapter groupAdapter;
    private Spinner imeiSpinner;
    /**
     * IMEI of the selected tracker. refreshData searches for it to restore the group and tracker
     * selection after a reload, and history requests are made for it.
     */
    public static String sessionImei = "";
    /**
     * Minimum distance in screen pixels between two shown history point markers, set in onMapReady
     * from the width of the stopped-point icon.
     */
    private int markerSpacing;
    /**
     * True while only the selected tracker's marker is shown; the search icon toggles it and a
     * completed sync re-applies it to the new markers.
     */
    private boolean searchActive = false;
    private String login;
    private String password;
    private String token;
    /**
     * User chosen in an admin session. -1 means the choice is read from and written to the users
     * table in SQLite; any other value means it lives here, which onCreate sets up (starting at 0)
     * when the intent carries the admin user list.
     */
    int selectedUser = -1;
    /**
     * JSON array of the user names an admin may switch to, taken from the intent; null means the
     * list is read from SQLite instead.
     */
    private String adminUsers;
    private String adminParams;
    /**
     * True when no history request is waiting on a re-login; it lets each history request trigger
     * at most one re-login sync.
     */
    private boolean requestIdle = true;
    /**
     * True until the first onResume, which then calls setupFab or setupViews on the fragment added
     * in onCreate.
     */
    private boolean firstResume = true;

    /**
     * Index of the track point shown with the selection icon, or -1 for none. MarkerUpdateTask
     * keeps it, like the start and finish points, off its hide list.
     */
    private int selectedMarker;
    /**
     * One marker per tracker of the shown group, at the same index as the tracker's entry in the
     * imei spinner; rebuilt by refreshData and by the group spinner listener.
     */
    private Marker[] trackMarkers;

    /**
     * The monitoring fragment, either created in createFragment or found by tag in onResume; it
     * may be null in history mode.
     */
    private MonitoringFragment monitoringFragment;

    private ImageView markerSearchView;
    /**
     * Loaded history track with one column per point: row 0 latitudes, row 1 longitudes, row 2 the
     * values compared with zero to pick the moving or stopped icon, row 3 the values sent with row
     * 2 to the history fragment. Null while no track is loaded.
     */
    private String[][] trackPoints;

    /**
     * Track point indexes that the last MarkerUpdateTask found inside the visible region; the next
     * pass uses them to tell new points from points already handled.
     */
    private List<Integer> visibleMarkerIds;

    /**
     * Last started thinning task, kept so a group change and onDestroy can cancel it.
     */
    private MarkerUpdateTask markerTask;
    /**
     * Shows the marker for track point pos, building it when it is missing or when force asks for
     * a fresh one. With force an existing marker is removed and rebuilt, which is how onSeekTo
     * gives a formerly selected point its plain icon back. The start and finish points get their
     * own icons; other points get the moving or stopped icon from row 2 of trackPoints.
     */
    private void addMarker(int pos, boolean force) {
        // create new marker or show exists
        if (markerMap.containsKey(pos) & (!force)) {
            // Without force an existing marker keeps whatever icon it has, including the selection
            // icon; only its visibility changes.
            markerMap.get(pos).setVisible(true);
        } else {
            Double iLat = Double.valueOf(trackPoints[0][pos]);
            Double iLong = Double.valueOf(trackPoints[1][pos]);
            Bitmap viewBitmap;
            // Anchor as a fraction of the icon size; 0.5, 0.5 centers the icon on the point.
            Float ax = 0.5f, ay = 0.5f;
            if (pos == 0) {
                viewBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_track_start);
                // The start icon stands with its bottom center on the point.
                ay = 1.0f;
            } else if (pos == (trackPoints[0].length - 1)) {
                viewBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_track_finish);
                ay = 1.0f;
                // The finish icon touches the point with its bottom edge, 20% in from the left.
                ax = 0.2f;
            } else {
                // Values above zero get the moving icon, zero or less the stopped icon; a value
                // Float.valueOf cannot parse throws NumberFormatException.
                if (Float.valueOf(trackPoints[2][pos]) > 0) {
                    viewBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_marker_point_run);
                } else {
                    viewBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_marker_point_stop);
                }
            }
            // The old marker has to be removed from the map before its map entry is overwritten,
            // otherwise it would stay drawn with no reference left to remove it by.
            if (force & (markerMap.containsKey(pos))) {
                markerMap.get(pos).remove();
            }
            MarkerOptions newMarker = new MarkerOptions().position(new LatLng(iLat, iLong)).anchor(ax, ay)
                    .icon(BitmapDescriptorFactory.fromBitmap(viewBitmap));
            markerMap.put(pos, googleMap.addMarker(newMarker));
        }
    }

    private GoogleMap googleMap;
    private ImageView networkStateView;
    private AnimatorSet refreshAnimator;

    /**
     * Builds, without starting, the looping animation of the network icon: a full turn while
     * shrinking to half size over 500 ms, then played back in reverse, so one pass takes one
     * second and ends in the starting state. The end listener restarts the set while updating is
     * true and, once it is false, leaves the icon showing success or failure according to
     * updateFailed.
     */
    private void startRefreshAnimation(final ImageView view) {
        // animation setup
        ObjectAnimator refreshAnimatorRotation = ObjectAnimator.ofFloat(view, "rotation", 360f);
        // The rotation animator has only an end value, so it starts from the view's current
        // rotation.
        ObjectAnimator refreshAnimatorX = ObjectAnimator.ofFloat(view, "scaleX", 1.0f, 0.5f);
        ObjectAnimator refreshAnimatorY = ObjectAnimator.ofFloat(view, "scaleY", 1.0f, 0.5f);
        refreshAnimatorRotation.setDuration(500);
        refreshAnimatorX.setDuration(500);
        refreshAnimatorY.setDuration(500);
        refreshAnimatorRotation.setRepeatMode(ValueAnimator.REVERSE);
        // One repeat in REVERSE mode plays the animation forward and then back.
        refreshAnimatorRotation.setRepeatCount(1);
        refreshAnimatorX.setRepeatMode(ValueAnimator.REVERSE);
        refreshAnimatorX.setRepeatCount(1);
        refreshAnimatorY.setRepeatMode(ValueAnimator.REVERSE);
        refreshAnimatorY.setRepeatCount(1);
        // create Animate sequence
        refreshAnimator = new AnimatorSet();
        refreshAnimator.play(refreshAnimatorRotation).with(refreshAnimatorX).with(refreshAnimatorY);
        refreshAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
                Log.i(TAG," state "+updating);

            }
            @Override
            public void onAnimationEnd(Animator animator) {
                // repeat animation while update is running
                if (updating) {
                    // Restarts the same set after a 100 ms pause, so the icon keeps moving until a
                    // DataSyncTask clears updating.
                    animator.setStartDelay(100l);
                    animator.start();
                } else {
                    // finish animation duration
                    if (updateFailed) {
                        // The final icon is set only after the last pass ends, so a failed sync
                        // shows the off image and a successful one the on image.
                        networkStateView.setImageResource(R.drawable.ic_network_update_off);
                    } else {
                        networkStateView.setImageResource(R.drawable.ic_network_update_on);
                    }
                }
                Log.i(TAG," state "+updating);

            }
            @Override
            public void onAnimationCancel(Animator animator) {
            }
            @Override
            public void onAnimationRepeat(Animator animator) {
            }
        });
    }

    /**
     * Starts the refresh animation unless it is already running, so repeated sync starts do not
     * stack animations. updating is set before starting so the end listener keeps looping, and the
     * icon cross-fades to the in-progress image over 1.5 seconds.
     */
    final void startUpdateAnimation() {
        // The set is built on first use; onMapReady also builds it in monitoring mode.
        if (refreshAnimator == null) {
            startRefreshAnimation(networkStateView);
        }
        // While the set is running, updating is left as it is and the running loop carries on as
        // long as it stays true.
        if (refreshAnimator.isRunning()) {
            return;
        }
        updating = true;
        // fade network icon to the "in progress" state
        Drawable[] layers = {ContextCompat.getDrawable(getApplicationContext(), R.drawable.ic_network_update_on),
                ContextCompat.getDrawable(getApplicationContext(), R.drawable.ic_network_update_process)};
        TransitionDrawable transition = new TransitionDrawable(layers);
        networkStateView.setImageDrawable(transition);
        transition.startTransition(1500);
        refreshAnimator.start();
    }

    /**
     * Rebuilds the spinners and tracker markers from groupData and trackerData. The group and
     * tracker holding sessionImei become the selection; when no tracker has that IMEI, the first
     * tracker of the first group is used. force decides whether the spinner positions are set here
     * and sets loadingState so that the imei spinner listener ignores the callbacks this causes.
     */
    private void refreshData(boolean force) {
        // load data to views from local variables
        Log.i(TAG," "+sessionImei +" update "+force);
        // Before the first parsed answer there is nothing to draw, and the map is left as it is.
        if (groupData.isEmpty()|trackerData.isEmpty()) {
            return;
        }
        Log.i(TAG," "+sessionImei+" update "+force+" next ");
        groupAdapter.labels.clear();
        groupAdapter.colors.clear();
        imeiAdapter.clear();
        // Removes every marker and line from the map, including those of a history track.
        googleMap.clear();

        List<String> groups = groupData.get(0);
        List<String> colors = groupData.get(1);
        groupAdapter.labels.addAll(groups);
        groupAdapter.colors.addAll(colors);
        Log.i(TAG," "+sessionImei);
        // Used when sessionImei matches no tracker: group 0, tracker 0.
        int imeiPos = 0, groupPos = 0;
        // find map marked position and set group spinner index
        boolean found = false;
        // The outer loop stops at the first group after a match, so if an IMEI appears twice the
        // first occurrence wins.
        for (int j=0; j<trackerData.size(); j++) {
            if (!found) {
                for (int i = 0; i < trackerData.get(j).size(); i++) {
                    if (trackerData.get(j).get(i).get(TAG_IMEI).equals(sessionImei)) {
                        imeiPos = i;
                        groupPos = j;
                        found = true;
                        break;
                    }
                }
            } else {
                break;
            }
        }
        Log.i(TAG," imeiPos "+imeiPos+" groupPos "+groupPos + " sSessionImei "+sessionImei);
        // trackMarkers gets the size of the chosen group, one per spinner entry; only the tracker
        // at imeiPos gets the selected icon.
        trackMarkers = new Marker[trackerData.get(groupPos).size()];
        for (int i=0; i<trackerData.get(groupPos).size(); i++) {
            imeiAdapter.add(trackerData.get(groupPos).get(i).get(TAG_NAME));
            Double iLat = Double.valueOf(trackerData.get(groupPos).get(i).get(TAG_LAT));
            Double iLong = Double.valueOf(trackerData.get(groupPos).get(i).get(TAG_LON));
            MarkerOptions iMarkerOptions = new MarkerOptions().position(new LatLng(iLat, iLong)).
                    icon(BitmapDescriptorFactory.fromBitmap(createMarkerBitmap((i==imeiPos),
                            groupAdapter.getHexColor(groupPos))));
            trackMarkers[i] = googleMap.addMarker(iMarkerOptions);
        }
        // loadingState tells the imei spinner listener how many selection callbacks to ignore.
        // Forced with imeiPos 3: state 0, the first callback raises it to 1 and returns, the
        // second raises it to 2 and is handled. Forced with imeiPos 0: state 1, the first callback
        // raises it to 2 and is handled. Unforced: state 2, every callback is handled, and the
        // group spinner listener redraws only when the state is above 1.
        if (force) {
            if (imeiPos==0) {
                loadingState = 1;
            } else {
                loadingState = 0;
            }
        } else {
            loadingState = 2;
        }
        groupAdapter.notifyDataSetChanged();
        imeiAdapter.notifyDataSetChanged();
        // On a forced refresh the groupPos found above becomes the group spinner's selection and
        // the spinner is made visible.
        if (force) {groupAdapter.selectedPosition = groupPos;
        groupSpinner.setVisibility(View.VISIBLE);
        groupSpinner.setSelection(groupPos);
        Log.i(TAG, " "+sessionImei+" groupPos "+groupPos);
        }
        // select imei position in spinner
        if (force) {
            imeiAdapter.selectedPosition = imeiPos;
            imeiSpinner.setVisibility(View.VISIBLE);
        imeiSpinner.setSelection(imeiPos);
        Log.i(TAG, " "+sessionImei+" imeiPos "+imeiPos);
        }
        Log.i(TAG,""+trackerData);
    }

    /**
     * Adds the fragment for the current mode to main_container under its tag. With saved state
     * nothing is added, because the fragment manager brings the fragment back; onResume takes the
     * reference by tag in both cases.
     */
    private void createFragment() {        // create new fragment
        Log.i(TAG, " create savedInstanceState "+ savedBundle);
        FragmentManager fragmentManager = getSupportFragmentManager();
        switch (mode) {
            case LOGIN_MODE_MONITORING:
                if (savedBundle == null){
                    monitoringFragment = MonitoringFragment.newInstance();
                    fragmentManager.beginTransaction().add(R.id.main_container, monitoringFragment, MONITORING_FRAGMENT).commit();
                }
                break;
            case LOGIN_MODE_HISTORY:
                if (savedBundle == null){
                    historyFragment = HistoryFragment.newInstance();
                    fragmentManager.beginTransaction().add(R.id.main_container, historyFragment, HISTORY_FRAGMENT).commit();
                }
                break;
        }
    }

    /**
     * Removing the monitoring fragment nulls updateTimer, which stops polling through isCanceled.
     * With the panel open, the fab is clicked with fabHidePending set instead of running the hide
     * animation directly. Removing the history fragment clears its markers and polyline first.
     */
    private void removeCurrentFragment() {
        // find and remove current fragment
        FragmentManager fragmentManager = getSupportFragmentManager();
        switch (mode) {
            case LOGIN_MODE_MONITORING:
                MonitoringFragment currentFragment = (MonitoringFragment) fragmentManager.findFragmentByTag(MONITORING_FRAGMENT);
                if (currentFragment != null) {
                    // stop refresh
                    updateTimer = null;
                    // The network icon belongs to monitoring mode only.
                    networkStateView.setVisibility(View.GONE);
                    Log.i(TAG," EXIT fab "+currentFragment.fab);
                    // hide FAB
                    if (currentFragment.fab != null) {
                        // Slides the fab down by its own height plus the fab margin, off the
                        // bottom edge.
                        ObjectAnimator transToDown = ObjectAnimator.ofFloat(currentFragment.fab,"translationY", 0, currentFragment.fab.getHeight() + currentFragment.getResources().getDimensionPixelOffset(R.dimen.fab_margin));
                        transToDown.setDuration(200);
                        currentFragment.fabHideAnimator = new AnimatorSet();
                        currentFragment.fabHideAnimator.play(transToDown);
                        currentFragment.fabHideAnimator.addListener(new Animator.AnimatorListener() {
                            @Override
                            public void onAnimationStart(Animator animation) {
                                currentFragment.fab.setVisibility(View.VISIBLE);
                            }
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                currentFragment.fab.setVisibility(View.GONE);
                            }
                            @Override
                            public void onAnimationCancel(Animator animation) {
                            }
                            @Override
                            public void onAnimationRepeat(Animator animation) {
                            }
                        });
                        currentFragment.fabHideAnimator.addListener(new FabHideListener(currentFragment));
                        if (currentFragment.panelOpen) {
                            currentFragment.fabHidePending = true;
                            currentFragment.fab.performClick();
                        }else {
                            currentFragment.fabHideAnimator.start();
                        }
                    }
                    // The removal is committed at once while the hide animation, if any, still
                    // runs on the fab view.
                    fragmentManager.beginTransaction().remove(currentFragment).commit();
                }
                break;
            case LOGIN_MODE_HISTORY:
                HistoryFragment fragment = (HistoryFragment) fragmentManager.findFragmentByTag(HISTORY_FRAGMENT);
                if (fragment != null) {
                    // delete all markers
                    for (Marker marker : markerMap.values()) {
                        marker.remove();
                    }
                    if (trackPolyline != null) {
                        trackPolyline.remove();
                    }

                    // History mode shows only the selected tracker's marker, so leaving it shows
                    // all trackers again; trackMarkers has been set by refreshData once the map
                    // was ready.
                    for (Marker marker : trackMarkers) marker.setVisible(true);

                    Log.i(TAG," EXIT fab "+ fragment.fab);
                    if (fragment.fab != null) {
                        // Slides the fab right by its own width plus the fab margin.
                        ObjectAnimator transToRight = ObjectAnimator.ofFloat(fragment.fab,"translationX", 0, fragment.fab.getWidth() + fragment.getResources().getDimensionPixelOffset(R.dimen.fab_margin));
                        transToRight.setDuration(200);
                        fragment.reverseAnimator = new AnimatorSet();
                        fragment.reverseAnimator.play(transToRight);
                        fragment.reverseAnimator.addListener(new Animator.AnimatorListener() {
                            @Override
                            public void onAnimationStart(Animator animation) {
                            }
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                fragment.fab.setVisibility(View.GONE);
                                fragment.fab.setVisibility(View.VISIBLE);
                                fragment.fab.setAlpha(1f);
                                fragment.fab.setScaleX(1f);
                                fragment.fab.setScaleY(1f);
                                fragment.fab.setImageResource(R.drawable.ic_fab_double_arrow);
                            }
                            @Override
                            public void onAnimationCancel(Animator animation) {
                            }
                            @Override
                            public void onAnimationRepeat(Animator animation) {
                            }
                        });
                        fragment.reverseAnimator.addListener(new CollapseAnimatorListener(fragment));
                        if (fragment.panelOpen) {
                            fragment.collapsing = true;
                            fragment.fab.performClick();
                        }else {
                            fragment.reverseAnimator.start();
                        }
                    }
                    fragmentManager.beginTransaction().remove(fragment).commit();
                }
            break;
        }
    }

    /**
     * Draws a freshly loaded history track: removes the old track markers and line, adds the start
     * and finish markers and a geodesic line through all points, then hands the point data to the
     * history fragment. Intermediate point markers are not added here; MarkerUpdateTask adds them
     * when the camera moves.
     */
    private void drawTrackMarkers() {
        // prepare and add markers to map
        if (trackPoints==null) return;
        // A new empty list makes the next thinning pass treat every visible point as new.
        visibleMarkerIds = new ArrayList<>();
        for (Marker marker : markerMap.values()) {
            marker.remove();
        }
        markerMap.clear();
        if (trackPolyline != null) {
            trackPolyline.remove();
        }
        // saved points to global array and draw line and points
        String[][] pointsDate = new String[2][trackPoints[0].length];
        LatLng startLatLng;
        // A new track starts with no point selected.
        selectedMarker = -1;
        PolylineOptions polylineOptions = new PolylineOptions();
        for (int i=0; i<trackPoints[0].length; i++) {
            Double iLat = Double.valueOf(trackPoints[0][i]);
            Double iLong = Double.valueOf(trackPoints[1][i]);
            // pointsDate row 0 is trackPoints row 3 and row 1 is trackPoints row 2, the order
            // HistoryFragment.loadData gets them in.
            pointsDate[0][i] = trackPoints[3][i];
            pointsDate[1][i] = trackPoints[2][i];
            // create start and finish markers
            Float ax = 0.5f, ay = 0.5f;
            Bitmap viewBitmap;
            // With a one-point track the first branch wins, so only the start marker is drawn.
            if (i==0) {
                viewBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_track_start);
                ay = 1.0f;
                MarkerOptions markerOptions = new MarkerOptions().position(
                        new LatLng(iLat, iLong)).anchor(ax, ay).icon(BitmapDescriptorFactory.fromBitmap(viewBitmap));
                markerMap.put(i, googleMap.addMarker(markerOptions));
            } else if (i==(trackPoints[0].length-1)) {
                viewBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_track_finish);
                ay = 1.0f;
                ax = 0.2f;
                MarkerOptions markerOptions = new MarkerOptions().position(
                        new LatLng(iLat, iLong)).anchor(ax, ay).icon(BitmapDescriptorFactory.fromBitmap(viewBitmap));
                markerMap.put(i, googleMap.addMarker(markerOptions));
            }
            startLatLng = new LatLng(iLat,iLong);
            polylineOptions.add(startLatLng);
            // Width and geodesic are the same for every point, so setting them inside the loop
            // gives the same line as setting them once.
            polylineOptions.width(LINE_ACCURACY);
            polylineOptions.geodesic(true);
        }
        // The line is added once, after all points are collected.
        trackPolyline = googleMap.addPolyline(polylineOptions);
        if (historyFragment != null) {
            historyFragment.loadData(pointsDate);
        }
    }

    /**
     * Called by the history fragment with a chosen time range; the track of sessionImei is fetched
     * in the background and drawn by drawTrackMarkers when the answer arrives.
     */
    @Override
    public void onRangeSelected(long start, long end) {
        // request server for track
        new HistoryLoadTask().execute(sessionImei,String.valueOf(start),String.valueOf(end));
        Log.i(TAG, "tracks history start "+start+" end "+end);
    }

    /**
     * Runs once the map exists, and only here are the map listeners, markerMap and markerSpacing
     * created, so code that uses them must run after this. It draws the current data, then in
     * monitoring mode starts the first sync after refreshIntervalSec seconds and in history mode
     * redraws a track still held in trackPoints. mapReady is set last, so onResume starts syncs
     * only from then on.
     */
    @Override
    public void onMapReady(GoogleMap map) {
        // listener for marker and map move
        googleMap = map;
        // A tap on a tracker marker selects that tracker in the spinner, whose listener does the
        // rest; a tap on a track point selects it through onSeekTo and moves the history seek bar
        // to match. Returning true consumes the tap, so the map skips its default camera move and
        // info window.
        GoogleMap.OnMarkerClickListener markerListener = new GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
                // find index and set this Imei index Spinner
                for (int i = 0; i<trackMarkers.length; i++) {
                    // Markers are matched by id against the stored references.
                    if (trackMarkers[i].getId().equals(marker.getId())) {
                        imeiSpinner.setSelection(i);
                        return true;
                    }
                }
                // find index and set this point index Spinner
                for (Integer i : markerMap.keySet()) {
                    if (markerMap.get(i).getId().equals(marker.getId())) {
                        onSeekTo(i);
                        if (historyFragment != null) {
                            historyFragment.seekBar.setProgress(i);
                            historyFragment.responseListener.onSeekTo(i);
                        }
                        return true;
                    }
                }
                // Taps on any other marker are consumed as well.
                return true;
            }
        };
        googleMap.setOnMarkerClickListener(markerListener);
        // set listener for search marker
        markerSearchView = (ImageView) findViewById(R.id.marker_search);
        // Toggles isolation of the selected tracker: when turned on, every other tracker marker is
        // hidden and the camera centers on the selected one; when turned off, all are shown again.
        // Nothing happens while the selected position lies outside trackMarkers.
        markerSearchView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // search tracker position on map or hide from map
                if (trackMarkers.length <= imeiAdapter.selectedPosition) {
                    return;
                }
                if (!searchActive) {
                    markerSearchView.setImageResource(R.drawable.ic_marker_search_active);
                    for (int i = 0; i < trackMarkers.length; i++) {
                        if (i != imeiAdapter.selectedPosition) {
                            trackMarkers[i].setVisible(false);
                        }
                    }
                    googleMap.moveCamera(CameraUpdateFactory.newLatLng(trackMarkers[
                            imeiAdapter.selectedPosition].getPosition()));
                    searchActive = true;
                } else {
                    markerSearchView.setImageResource(R.drawable.ic_marker_search);
                    for (int i = 0; i < trackMarkers.length; i++) {
                        if (i != imeiAdapter.selectedPosition) {
                            trackMarkers[i].setVisible(true);
                        }
                    }
                    searchActive = false;
                }
                Log.i(TAG, " is " + searchActive + " current " + imeiAdapter.selectedPosition);
            }
        });
        // listener for map move
        GoogleMap.OnCameraChangeListener cameraListener = new GoogleMap.OnCameraChangeListener() {
            @Override
            public void onCameraChange(CameraPosition cameraPosition) {
                // async update marker in visible region
                if ((mode == LOGIN_MODE_HISTORY) & (trackPoints != null)) {
                    // Only in history mode with a loaded track: each camera change starts a new
                    // thinning task for the visible bounds and current zoom. The projection is
                    // taken here on the main thread as a snapshot of the current camera, which the
                    // task then reads in the background.
                    LatLngBounds bounds = googleMap.getProjection().getVisibleRegion().latLngBounds;
                    // Bounds built from the start marker at key 0, used only for logging.
                    LatLngBounds.Builder trackBoundsBuilder = new LatLngBounds.Builder();
                    trackBoundsBuilder.include(markerMap.get(0).getPosition());
                    LatLngBounds trackBounds = trackBoundsBuilder.build();
                    Log.i(TAG, "" + trackBounds);
                    Log.i(TAG, "" + markerMap.get(0).getPosition());
                    markerTask = new MarkerUpdateTask(bounds, cameraPosition.zoom, googleMap.getProjection());
                    markerTask.execute();
                }
                Log.i(TAG, "" + cameraPosition.zoom);
            }
        };
        googleMap.setOnCameraChangeListener(cameraListener);
        // Sorted keys let loops over markerMap visit track points in index order.
        markerMap = new TreeMap<>();
        // Point markers closer than this many pixels are thinned; with a 24 px wide icon, two
        // points 10 px apart on screen show one marker.
        markerSpacing = ContextCompat
                .getDrawable(getApplicationContext(), R.drawable.ic_marker_point_stop).getIntrinsicWidth();
        // start update data
        networkStateView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap syncs at once on a fresh timer; any chain still tied to the old timer sees
                // isCanceled and stops.
                updateTimer = new Timer();
                new DataSyncTask(updateTimer).execute();
                startUpdateAnimation();
            }
        });
        // Forced, so the spinners are moved to the position of sessionImei.
        refreshData(true);
        switch (mode) {
            case LOGIN_MODE_MONITORING:
                networkStateView.setVisibility(View.VISIBLE);
                startRefreshAnimation(networkStateView);
                final Timer timer = new Timer();
                updateTimer = timer;
                // The Handler is created on the main thread, so the Timer thread only posts to it
                // and the sync task starts on the main thread, where AsyncTask has to be started
                // and views may be touched.
                final Handler handler = new Handler();
                updateTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // The task is bound to the Timer it was scheduled on. If
                                // updateTimer was nulled or replaced meanwhile (a pause, a sync
                                // by hand), it is stale and starts no second polling chain.
                                new DataSyncTask(timer).execute();
                                startUpdateAnimation();
                            }
                        });
                    }
                }, (refreshIntervalSec * 1000));
                break;
            case LOGIN_MODE_HISTORY:
                drawTrackMarkers();
                break;
        }
        // From here on onResume may start syncs, since refreshData and the markers need the map.
        mapReady = true;
    }

    /**
     * Handles a drawer item and then closes the drawer. The users item opens a user picker after
     * 200 ms; monitoring and history swap the fragment; the remaining items open the alarm screen
     * or the notification list, check for updates, or log out.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.
        int id = item.getItemId();

        if (id == R.id.users) {
            // Select User
            final Timer usersTimer = new Timer();
            // The dialog is built 200 ms later on the main thread through this handler; the timer
            // is cancelled after use so its thread ends.
            final Handler handler = new Handler();
            usersTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            LayoutInflater dialogInflater = LayoutInflater.from(MainActivity.this);
                            View layout = dialogInflater.inflate(R.layout.users_select, null);
                            final Spinner usersSelect = (Spinner) layout.findViewById(R.id.usersSelectSpinner);

                            DatabaseHelper dbHelper = new DatabaseHelper(MainActivity.this);
                            SQLiteDatabase db = dbHelper.getWritableDatabase();

                            // The last row of the main table wins; session_user stays 0 when the
                            // table is empty.
                            Cursor c = db.query("main", null, null, null, null, null, null);
                            int session_user = 0;
                            while (c.moveToNext()) {
                                session_user = c.getInt(c.getColumnIndex("session_user"));
                            }
                            final String sessionUserString = String.valueOf(session_user);

                            String adminUsersArray = "";
                            int selected_user = -1;

                            // With the admin list from the intent, the list and the selection come
                            // from memory; otherwise from the session user's row in the users
                            // table.
                            if (adminUsers != null) {
                                adminUsersArray = adminUsers;
                                selected_user = selectedUser;
                            } else {
                                c.close();
                                c = db.query("users", null, "_id = ?",
                                        new String[]{String.valueOf(session_user)}, null, null, null);
                                while (c.moveToNext()) {
                                    adminUsersArray = c.getString(c.getColumnIndex("admin_users"));
                                    selected_user = c.getInt(c.getColumnIndex("selected_user"));
                                }
                            }

                            c.close();
                            dbHelper.close();
                            db.close();

                            List<String> usersList = new ArrayList<>();
                            // parsing user list to array
                            if (!adminUsersArray.equals("")) {
                                // A JSON error is logged and leaves only the names added before
                                // it, possibly none.
                                try {
                                    JSONArray jArray = new JSONArray(adminUsersArray);
                                    Log.i(TAG, " parcing length " + jArray.length());
                                    Log.i(TAG, " parcing name " + jArray.getString(0));
                                    for (int i = 0; i < jArray.length(); i++) {
                                        usersList.add(jArray.getString(i));
                                        Log.i(TAG, " add " + i + " " + jArray.getString(i));
                                    }
                                } catch (JSONException e) {
                                    Log.i(TAG, "error " + e);
                                }
                            }
                            AlertDialog.Builder usersDialogbuilder = new AlertDialog.Builder(MainActivity.this);
                            usersDialogbuilder.setTitle(getResources().getString(R.string.title_users_select))
                                    .setCancelable(true)
                                    .setView(layout);

                            final AlertDialog dialog = usersDialogbuilder.create();

                            ArrayAdapter<String> usersSelectAdapter = new ArrayAdapter(MainActivity.this,
                                    android.R.layout.simple_spinner_dropdown_item, usersList);

                            usersSelect.setAdapter(usersSelectAdapter);
                            // The spinner position is the user number DataSyncTask later sends as
                            // unum.
                            usersSelect.setSelection(selected_user);

                            final int initialPos = selected_user;
                            usersSelect.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                                @Override
                                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                                    // The listener is also called for the preset position;
                                    // returning early there means only a real change reloads data
                                    // and closes the dialog.
                                    if (position == initialPos) {
                                        return;
                                    }
                                    if (selectedUser != -1) {
                                        // store to variable
                                        selectedUser = position;
                                    } else {
                                        // store to sqlite
                                        ContentValues updateValues = new ContentValues();
                                        // Without an in-memory selection the choice goes to the
                                        // session user's row, where readSelectedUser finds it on
                                        // the next sync.
                                        updateValues.put("selected_user", position);
                                        dbHelper.getWritableDatabase().update("users", updateValues, "_id = ?",
                                                new String[]{sessionUserString});
                                        dbHelper.close();
                                    }
                                    // A forced sync picks the first tracker of the new user's
                                    // data. While polling is stopped (updateTimer null) no sync
                                    // runs here and the choice takes effect on the next one.
                                    if (updateTimer != null) {
                                        new DataSyncTask(updateTimer, (byte) 0).execute();
                                        startUpdateAnimation();
                                    }
                                    // Cancelling closes the dialog once a new user is chosen.
                                    dialog.cancel();
                                }

                                @Override
                                public void onNothingSelected(AdapterView<?> parent) {
                                }
                            });
                            dialog.show();
                            usersTimer.cancel();
                        }
                    });
                }
            }, 200);
        }

        if (id == R.id.monitoring) {
            removeCurrentFragment();
            // Clearing savedBundle makes createFragment add the new fragment even after a restore.
            savedBundle = null;
            mode = LOGIN_MODE_MONITORING;
            createFragment();
        }

        if (id == R.id.history) {
            removeCurrentFragment();
            savedBundle = null;
            mode = LOGIN_MODE_HISTORY;
            createFragment();
        }

        if (id == R.id.main_alarm) {
            openAlarmScreen();
        }

        if (id == R.id.notification_list) {
            Intent intent = new Intent(this, NotificationListActivity.class);
            startActivity(intent);
        }

        // A manual update check with the same options as the periodic one in onCreate, reporting
        // through CheckHolder and CheckUpdateListener.
        if (id == R.id.app_update) {
            final CheckHolder holder = new CheckHolder(this.getApplicationContext(), this);
            final UpdateChecker checker = new UpdateChecker(holder.context);
            UpdateOptions.UpdateOptionsBuilder builder = new UpdateOptions.UpdateOptionsBuilder(holder.context);
            builder.channel = UPDATE_CHANNEL;
            builder.dialogStyle = UpdateConstants.DEFAULT_DIALOG_STYLE;
            builder.interval = new UpdateInterval();
            builder.autoDownload = true;
            final UpdateOptions options = builder.build();
            checker.check(holder.context, options, new CheckUpdateListener(holder));
        }

        // Returns to the login screen with the exit extra and finishes this activity.
        if (id == R.id.exit) {
            Intent startLoginActivity = new Intent(this, LoginActivity.class);
            startLoginActivity.putExtra(EXIT_MODE, EXIT_MODE_PARAMETER);
            startActivity(startLoginActivity);
            finish();
        }

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.closeDrawers();
        return true;
    }

    /**
     * Called when a track point is picked, from the seek bar or a marker tap. The previously
     * selected point gets its plain icon back through a forced addMarker; the new point gets a
     * two-layer selection icon, is made visible and centered. Needs a loaded track and progress
     * within it.
     */
    @Override
    public void onSeekTo(int progress) {
        if (selectedMarker != -1) {
            addMarker(selectedMarker, true);
        }
        selectedMarker = progress;
        Bitmap viewBitmap1 = BitmapFactory.decodeResource(getResources(), R.drawable.ic_marker_point_select_back);
        Bitmap viewBitmap2 = BitmapFactory.decodeResource(getResources(), R.drawable.ic_marker_point_select);
        // The overlay has the size of the back layer, and the front layer is drawn on top at the
        // same origin.
        Bitmap bmOverlay = Bitmap.createBitmap(viewBitmap1.getWidth(), viewBitmap1.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmOverlay);
        canvas.drawBitmap(viewBitmap1, 0, 0, null);
        canvas.drawBitmap( viewBitmap2 , 0, 0, null);
        // A point that thinning never created gets a marker first, so setIcon below has one to
        // work on.
        if (!markerMap.containsKey(progress)) {
            addMarker(progress,false);
        }
        markerMap.get(progress).setIcon(BitmapDescriptorFactory.fromBitmap(bmOverlay));
        markerMap.get(progress).setVisible(true);
        googleMap.moveCamera(CameraUpdateFactory.newLatLng(markerMap.get(progress).getPosition()));
        Log.i(TAG, "changed "+selectedMarker);
    }

    /**
     * Called by the fragment of the current mode. In monitoring mode it fills the panel with the
     * selected tracker's values, restarts polling if it was stopped and sets up the fab; in
     * history mode it shows only the selected tracker's marker and sets up the fragment's views.
     */
    @Override
    public void onClosed() {

        FragmentManager fragmentManager = getSupportFragmentManager();
        switch (mode) {
            case LOGIN_MODE_MONITORING:
                MonitoringFragment currentFragment = (MonitoringFragment) fragmentManager.findFragmentByTag(MONITORING_FRAGMENT);
                Log.i(TAG, " " + currentFragment);
                if (currentFragment != null) {
                    // Both spinner positions are checked against the data, which may have shrunk
                    // since they were set.
                    if ((trackerData.size() > groupAdapter.selectedPosition) && (trackerData.get(groupAdapter.selectedPosition).size() > imeiAdapter.selectedPosition)) {
                        currentFragment.updateValues(
                                trackerData.get(groupAdapter.selectedPosition).get(imeiAdapter.selectedPosition).get(TAG_IMEI),
                                trackerData.get(groupAdapter.selectedPosition).get(imeiAdapter.selectedPosition).get(TAG_SPEED),
                                trackerData.get(groupAdapter.selectedPosition).get(imeiAdapter.selectedPosition).get(TAG_TIME),
                                trackerData.get(groupAdapter.selectedPosition).get(imeiAdapter.selectedPosition).get(TAG_IGNITION)
                        );
                    }
                    // removeCurrentFragment and onPause stop polling by nulling updateTimer; here
                    // it restarts with an immediate sync.
                    if (updateTimer==null) {
                        updateTimer = new Timer();
                        new DataSyncTask(updateTimer).execute();
                        networkStateView.setVisibility(View.VISIBLE);
                        startUpdateAnimation();
                    }
                    currentFragment.setupFab();
                }
                break;
            case LOGIN_MODE_HISTORY:
                HistoryFragment historyFragment = (HistoryFragment) fragmentManager.findFragmentByTag(HISTORY_FRAGMENT);
                Log.i(TAG, " " + historyFragment);
                if (historyFragment != null) {
                    for (int i = 0; i<trackMarkers.length; i++) {
                        boolean selected = i == imeiAdapter.selectedPosition;
                        trackMarkers[i].setVisible(selected);
                    }
                    historyFragment.setupViews();
                }
                break;
        }
        Log.i(TAG,"End Animation acitonType "+ mode);
    }

    /**
     * Back closes an open drawer first and only otherwise leaves the activity.
     */
    @Override
    public void onBackPressed() {
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Sets up the toolbar, drawer, menu, fragment, spinners and map, and starts the periodic
     * update check. The session comes from intent extras when the login screen passed them, else
     * from the session user's row in SQLite; a non-null login selects the in-memory path in every
     * later step.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Because mode is static, after a recreation it keeps the mode the user was in.
        if (savedInstanceState==null) {
            mode = LOGIN_MODE_MONITORING;
        }
        savedBundle = savedInstanceState;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        assert getSupportActionBar() != null;
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.setDrawerListener(toggle);
        toggle.syncState();

        Intent intent = getIntent();
        String adminUsersArray = "";
        String adminParamsArray = "";
        String userLogin = "";
        if (intent.hasExtra(LOGIN)) {
            login = intent.getStringExtra(LOGIN);
            password = intent.getStringExtra(PASSWORD);
            token = intent.getStringExtra(TOKEN);

            // The admin extras make this an admin session whose user choice is kept in
            // selectedUser, starting at 0.
            if (intent.hasExtra(A_USERS)) {
                adminUsers = intent.getStringExtra(A_USERS);
                adminParams = intent.getStringExtra(A_PARAMS);
                selectedUser = 0;
            } else {
                selectedUser = -1;
            }
            Log.i(TAG,""+login);
        }

        // adminUsers is non-null only when the intent set it just above.
        if (adminUsers != null) {
            adminUsersArray = adminUsers;
            adminParamsArray = adminParams;
            userLogin = login;
        } else {

            DatabaseHelper dbHelper = new DatabaseHelper(this);
            SQLiteDatabase db = dbHelper.getWritableDatabase();

            Cursor c = db.query("main", null, null, null, null, null, null);
            int session_user = 0;
            while (c.moveToNext()) {
                session_user = c.getInt(c.getColumnIndex("session_user"));
            }
            c.close();
            c = db.query("users", null, "_id = ?", new String[]{String.valueOf(session_user)}, null, null, null);

            while (c.moveToNext()) {
                userLogin = c.getString(c.getColumnIndex("login"));
                adminUsersArray = c.getString(c.getColumnIndex("admin_users"));
                adminParamsArray = c.getString(c.getColumnIndex("admin_params"));
            }
            c.close();
            dbHelper.close();
            db.close();
        }

        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
        // show/hide menu items
        Menu menuNav = navigationView.getMenu();

        // An admin session shows the users item. Its params are a JSON object whose "menu" array
        // hides history when the first value is 0; a parse error is logged and leaves the menu
        // unchanged.
        if (!adminUsersArray.equals("")) {
            menuNav.findItem(R.id.users).setVisible(true);
            try {
                JSONObject jMenu = new JSONObject(adminParamsArray);
                JSONArray jArray = jMenu.getJSONArray("menu");
                Log.i(TAG, " parcing length " + jArray.length() + " " + jArray.getInt(0));
                if (jArray.getInt(0)==0) {
                    menuNav.findItem(R.id.history).setVisible(false);
                }
            } catch (JSONException e) {
                Log.i(TAG, "error " + e);
            }
        }
        // The demo login never gets the history item, whatever the admin params say.
        if(userLogin.toLowerCase().equals("demo_login")){
            menuNav.findItem(R.id.history).setVisible(false);
        }

        // The fragment is added before the spinners exist; onResume picks up its reference and
        // sets it up.
        createFragment();

        imeiAdapter = new StringSpinnerAdapter(this);
        imeiSpinner = (Spinner) findViewById(R.id.spinnerImei);
        imeiSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                Log.i(TAG, " pos " + position + " group position " + groupAdapter.selectedPosition + " Imei counts " + imeiAdapter.getCount() + " loading " + loadingState);
                // See refreshData for how loadingState counts the callbacks to skip.
                if (loadingState < 2) {
                    loadingState++;
                    if (loadingState == 1) {
                        return;
                    }
                }
                // Only positions inside the current group's data are acted on.
                if ((trackerData.size() > groupAdapter.selectedPosition) && (trackerData.get(groupAdapter.selectedPosition).size() > position)) {
                    imeiAdapter.selectedPosition = position;
                    sessionImei = trackerData.get(groupAdapter.selectedPosition).get(position).get(TAG_IMEI);
                    // update marker icons
                    for (int i = 0; i<trackMarkers.length; i++) {
                        // Every tracker icon is redrawn so that only the new position looks
                        // selected; in history mode the other trackers are also hidden.
                        boolean selected = i == position;
                        trackMarkers[i].setIcon(BitmapDescriptorFactory.fromBitmap(createMarkerBitmap(selected,
                                groupAdapter.getHexColor(groupAdapter.selectedPosition))));
                        if (mode == LOGIN_MODE_HISTORY) {
                            trackMarkers[i].setVisible(selected);
                        }
                    }
                    // Centers the camera on the newly chosen tracker.
                    googleMap.moveCamera(CameraUpdateFactory.newLatLng(trackMarkers[position].getPosition()));
                    if (mode == LOGIN_MODE_MONITORING) {
                        if ((monitoringFragment!=null) && (trackerData.size() > groupAdapter.selectedPosition) && (trackerData.get(groupAdapter.selectedPosition).size() > position)) {
                            String imei = trackerData.get(groupAdapter.selectedPosition).get(position).get(TAG_IMEI);
                            String speed = trackerData.get(groupAdapter.selectedPosition).get(position).get(TAG_SPEED);
                            String time = trackerData.get(groupAdapter.selectedPosition).get(position).get(TAG_TIME);
                            String ignition = trackerData.get(groupAdapter.selectedPosition).get(imeiAdapter.selectedPosition).get(TAG_IGNITION);
                            monitoringFragment.updateValues(imei, speed, time, ignition);
                        }
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        imeiSpinner.setAdapter(imeiAdapter);

        // spinner to show group name
        groupAdapter = new GroupSpinnerAdapter(this);
        // Empty groups and positions past the data are ignored. Once loadingState is above 1, a
        // group change drops the map content, any loaded track and the history controls, then
        // draws the new group's markers with the first one selected and hands imeiSpinner the
        // refilled adapter.
        groupSpinner = (Spinner) findViewById(R.id.spinnerGroup);
        groupSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                Log.i(TAG, " pos "+position+" loading "+loadingState);
                if ((position<trackerData.size()) && (trackerData.get(position).size() != 0)) {
                    groupAdapter.selectedPosition = position;
                    groupAdapter.getView(position, view, parent);
                    if (loadingState > 1) {
                        // redraw markers of the selected group
                        imeiAdapter.clear();
                        // The map is cleared and markerMap emptied together, so no references to
                        // removed track markers are left behind.
                        googleMap.clear();
                        markerMap.clear();
                        // a thinning pass still queued or running must not read the dropped track
                        if (markerTask != null) markerTask.cancel(true);
                        // With trackPoints null, camera moves start no thinning until a new track
                        // is loaded.
                        trackPoints = null;
                        if ((mode == LOGIN_MODE_HISTORY) & (historyFragment != null)) {
                            historyFragment.prevButton.setVisibility(View.GONE);
                            historyFragment.nextButton.setVisibility(View.GONE);
                            historyFragment.seekDateText.setVisibility(View.GONE);
                            historyFragment.seekSpeedText.setVisibility(View.GONE);
                            historyFragment.seekBar.setEnabled(false);
                        }
                        // The first tracker of the new group is drawn as selected.
                        trackMarkers = new Marker[trackerData.get(position).size()];
                        for (int i=0; i<trackerData.get(position).size(); i++) {
                            imeiAdapter.add(trackerData.get(position).get(i).get(TAG_NAME));
                            Double iLat = Double.valueOf(trackerData.get(position).get(i).get(TAG_LAT));
                            Double iLong = Double.valueOf(trackerData.get(position).get(i).get(TAG_LON));
                            MarkerOptions iMarkerOptions = new MarkerOptions().position(new LatLng(iLat, iLong)).
                                    icon(BitmapDescriptorFactory.fromBitmap(createMarkerBitmap((i==0),
                                            groupAdapter.getHexColor(position))));
                            trackMarkers[i] = googleMap.addMarker(iMarkerOptions);
                        }
                        imeiSpinner.setAdapter(imeiAdapter);
                        Log.i(TAG, "sSessionImei " + sessionImei);
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        groupSpinner.setAdapter(groupAdapter);
        // main ImageView
        networkStateView =(ImageView) findViewById(R.id.network_state);
        // getMapAsync calls onMapReady later on the main thread.
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map);
        mapFragment.getMapAsync(this);
        // Ten seconds between polls and 1800 seconds between update checks.
        refreshIntervalSec = REFRESH_INTERVAL_TIMER_SEC;
        updatePeriodSec = UPDATE_INTERVAL_TIMER_SEC;
        // Cancels an update timer left by an earlier instance, so timers do not pile up across
        // recreations.
        if (refreshTimer != null) {
            refreshTimer.cancel();
            refreshTimer = null;
        }
        refreshTimer = new Timer();
        UpdateHolder.dialogShowing = false;
        final Handler handler = new Handler();
        // The first check runs at once (delay 0) and then every updatePeriodSec seconds; each run
        // is posted to the main thread.
        refreshTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        final UpdateHolder holder = new UpdateHolder(MainActivity.this.getApplicationContext(), MainActivity.this);
                        final UpdateChecker checker = new UpdateChecker(holder.context);
                        UpdateOptions.UpdateOptionsBuilder builder = new UpdateOptions.UpdateOptionsBuilder(holder.context);
                        builder.channel = UPDATE_CHANNEL;
                        builder.dialogStyle = UpdateConstants.DEFAULT_DIALOG_STYLE;
                        builder.interval = new UpdateInterval();
                        builder.autoDownload = true;
                        final UpdateOptions options = builder.build();
                        checker.check(holder.context, options, new UpdateHolderListener(holder));
                    }
                });
            }
        }, 0l, updatePeriodSec*1000);
        Log.i(TAG," "+groupData+" Trackers "+trackerData);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    /**
     * Cancelling markerTask means a pending thinning result is delivered to onCancelled instead of
     * onPostExecute, so no markers are added after the activity is gone.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (refreshTimer != null) {
            refreshTimer.cancel();
            refreshTimer = null;
        }
        if (markerTask != null) markerTask.cancel(true);
    }

    @Override
    public boolean onOptionsItemSelected(android.view.MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Nulling updateTimer makes every running DataSyncTask see isCanceled; clearing updating lets
     * the refresh animation end after its current pass.
     */
    @Override
    public void onPause() {
        super.onPause();
        updateTimer = null;
        updating = false;
    }

    private boolean mapReady = false;

    /**
     * On a restore or the first resume the fragment reference is looked up by tag. In monitoring
     * mode polling restarts with an immediate sync, but only once the map is ready; the very first
     * start is left to onMapReady. History mode hides the network icon.
     */
    @Override
    public void onResume() {
        super.onResume();
        // savedBundle is static and not cleared here, so after a restore every later resume looks
        // the fragment up again.
        if (savedBundle != null | firstResume) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            switch (mode) {
                case LOGIN_MODE_MONITORING:
                    monitoringFragment = (MonitoringFragment) fragmentManager.findFragmentByTag(MONITORING_FRAGMENT);
                    if (firstResume) {
                        monitoringFragment.setupFab();
                    }
                    Log.i(TAG, " " + monitoringFragment);
                    break;
                case LOGIN_MODE_HISTORY:
                    historyFragment = (HistoryFragment) fragmentManager.findFragmentByTag(HISTORY_FRAGMENT);
                    if (firstResume) {
                        historyFragment.setupViews();
                    }
                    Log.i(TAG, " " + historyFragment);
                    break;
            }
            Log.i(TAG, "ok startFragment "+ firstResume);
            firstResume = false;
        }

        // == binds tighter than &, so this reads as mapReady and monitoring mode.
        if (mapReady & mode == LOGIN_MODE_MONITORING) {
            updateTimer = new Timer();
            new DataSyncTask(updateTimer).execute();
            startUpdateAnimation();
        }
        if ((mode == LOGIN_MODE_HISTORY) & (networkStateView.getVisibility()==View.VISIBLE)) {
            networkStateView.setVisibility(View.GONE);
        }
    }

    /**
     * One server round trip refreshing the tracker data. Each task is bound to the Timer it was
     * created with: once updateTimer is nulled or replaced, isCanceled is true, the result is
     * dropped and no successor is scheduled. Executed with true it logs in again with login and
     * password; otherwise it sends the token. A completed answer, or a second failure in a row,
     * schedules the next run on updateTimer.
     */
    final class DataSyncTask extends AsyncTask<Boolean, Void, String> {

        Timer timer;
        /**
         * When true, a completed answer selects the first tracker of the new data and refreshData
         * sets the spinner positions.
         */
        private boolean forceLoad = false;

        public DataSyncTask(Timer timer) {
            this.timer = timer;
        }

        /**
         * The byte only selects this constructor; the task is forced whatever its value.
         */
        public DataSyncTask(Timer timer, byte forceLoad) {
            this.timer = timer;
            this.forceLoad = true;
        }

        /**
         * Also true for a task created with a null timer.
         */
        private  boolean isCanceled() {
            if ((updateTimer == null)|(timer==null)|(updateTimer != timer)) {
                return true;
            } else {
                return false;
            }
        }

        @Override
        protected String doInBackground(Boolean... log) {
            int set_resending;   // resend flag
            // request data from server and store it
            set_resending = 0;
            String responseHandler = "";
            // execute(true) sets the resend flag; execute() with no arguments leaves log empty and
            // sends the token.
            if ((log.length>0) && log[0]) {
                set_resending = 1;
            }

            Response response;
            RequestBody formBody = null;
            String[] dbLoginData = new String[2];
            // Credentials come from memory when the session came from the intent, otherwise from
            // the session user's row.
            if (set_resending == 1) {
                if (login != null) {
                    dbLoginData[0] = login;
                    dbLoginData[1] = password;
                } else {
                    DatabaseHelper dbHelper = new DatabaseHelper(MainActivity.this);
                    SQLiteDatabase db = dbHelper.getWritableDatabase();

                    Cursor c = db.query("main", null, null, null, null, null, null);
                    int session_user = 0;
                    while (c.moveToNext()) {
                        session_user = c.getInt(c.getColumnIndex("session_user"));
                    }
                    c.close();
                    c = db.query("users", null, "_id = ?", new String[]{String.valueOf(session_user)}, null, null, null);

                    while (c.moveToNext()) {
                        dbLoginData[0] = c.getString(c.getColumnIndex("login"));
                        dbLoginData[1] = c.getString(c.getColumnIndex("password"));
                    }
                    Log.i(TAG, "" + session_user + " login " + dbLoginData[0]);

                    c.close();
                    dbHelper.close();
                    db.close();
                }
                formBody = new com.squareup.okhttp.FormEncodingBuilder()
                        .add("login", dbLoginData[0])
                        .add("password", dbLoginData[1])
                        .build();
            } else {
                // A normal poll sends the token and, only when a user has been chosen in an admin
                // session, that user's number.
                com.squareup.okhttp.FormEncodingBuilder formBodyBuilder = new com.squareup.okhttp.FormEncodingBuilder()
                        .add("token", readToken());
                int unum = readSelectedUser();
                if (unum != -1) {
                    formBodyBuilder.add("unum", String.valueOf(unum));
                }
                Log.i(TAG, "" + unum);
                formBody = formBodyBuilder.build();
            }
            // Posted as a form to DATALOC_SERVER through the client LoginActivity shares.
            Request request = new Request.Builder()
                    .url(DATALOC_SERVER)
                    .method("POST", formBody)
                    .build();
            try {
                response = LoginActivity.httpClient.newCall(request).execute();
                // Checked after the blocking call returns, so a task whose timer was dropped while
                // it waited stores nothing.
                if (isCanceled()) {
                    updating = false;
                    return "exit";
                }
                if (response.isSuccessful()) {

                    String responseBody = response.body().string();

                    // "0" and "3" ask for a new login; onPostExecute answers them with one resend.
                    if (responseBody.equals(LOGIN_SERVER_RESPONSE_ERROR) | responseBody.equals(LOGIN_SERVER_RESPONSE_IMEINULL)) {
                        responseHandler = "send";
                    } else {

                        String currentImei = sessionImei;
                        boolean stored = true;

                        // A non-null login means an in-memory session, so the data is not written
                        // to SQLite (last argument false); otherwise it is.
                        if (login != null) {
                            if (set_resending == 1) {
                                LoginActivity.storeLoginData(getApplicationContext(), dbLoginData[0], responseBody, false);
                            } else {
                                stored = storeTrackers(responseBody, false);
                            }
                        } else {
                            if (set_resending == 1) {
                                LoginActivity.storeLoginData(getApplicationContext(), dbLoginData[0], responseBody, true);
                            } else {
                                stored = storeTrackers(responseBody, true);
                            }
                        }
                        // After a re-login the tracker selected before the call is put back, so
                        // the user's choice survives it.
                        if (set_resending == 1) {
                            sessionImei = currentImei;
                        }
                        // tracker data that does not parse counts as a failed answer
                        responseHandler = stored ? "complete" : "0";
                    }
                } else {
                    // A non-successful status and a network error both give "0", which
                    // onPostExecute retries once.
                    responseHandler = "0";
                    Log.i(TAG, "" + response);
                }
            } catch (IOException e) {
                responseHandler = "0";
                Log.i(TAG, "" + e);
            }
            return responseHandler;
        }

        /**
         * Returns selectedUser when it is not -1; otherwise the session user's selected_user
         * column, or -1 when no row matches, in which case no unum is sent.
         */
        private int readSelectedUser() {
            int unum = -1;
            if (selectedUser != -1) {
                unum = selectedUser;
            } else {
                DatabaseHelper dbHelper = new DatabaseHelper(MainActivity.this);
                SQLiteDatabase db = dbHelper.getWritableDatabase();

                Cursor c = db.query("main", null, null, null, null, null, null);
                int session_user = 0;
                while (c.moveToNext()) {
                    session_user = c.getInt(c.getColumnIndex("session_user"));
                }
                c.close();
                c = db.query("users", null, "_id = ?", new String[]{String.valueOf(session_user)}, null, null, null);

                while (c.moveToNext()) {
                    unum = c.getInt(c.getColumnIndex("selected_user"));
                }
                Log.i(TAG, "" + session_user + " selected user " + unum);

                c.close();
                dbHelper.close();
                db.close();
            }
            return unum;
        }

        /**
         * Token from memory when login came with the intent; otherwise the session user's token
         * column, or an empty string when no row matches.
         */
        private String readToken() {
            String token_value = "";
            if (login != null) {
                token_value = token;
            } else {
                DatabaseHelper dbHelper = new DatabaseHelper(MainActivity.this);
                SQLiteDatabase db = dbHelper.getWritableDatabase();

                Cursor c = db.query("main", null, null, null, null, null, null);
                int session_user = 0;
                while (c.moveToNext()) {
                    session_user = c.getInt(c.getColumnIndex("session_user"));
                }
                c.close();
                c = db.query("users", null, "_id = ?", new String[]{String.valueOf(session_user)}, null, null, null);

                while (c.moveToNext()) {
                    token_value = c.getString(c.getColumnIndex("token"));
                }
                Log.i(TAG, "" + session_user);

                c.close();
                dbHelper.close();
                db.close();
            }
            return token_value;
        }

        /**
         * Parses a tracker answer and publishes it as groupData and trackerData; with store_sql
         * the groups are upserted by name and the user's tracker rows replaced. The answer is
         * [names, colors, tables], where each group's table is a list of field arrays in TAG_
         * order with one entry per tracker. Returns false on a JSON error, leaving the published
         * lists as they were.
         */
        private boolean storeTrackers(String json_trackers, boolean store_sql) {
            DatabaseHelper dbHelper = new DatabaseHelper(MainActivity.this);
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            try {
                // check user ID
                Cursor c = null;

                ContentValues cv = new ContentValues();
                String currentImei = "";

                int user_id = 0;
                // The session user id is needed only for the SQLite rows.
                if (store_sql) {

                    c = db.query("main", null, null, null, null, null, null);
                    while (c.moveToNext()) {
                        user_id = c.getInt(c.getColumnIndex("session_user"));
                    }
                    c.close();
                }

                JSONArray jArray = new JSONArray(json_trackers);
                // New lists, built apart and published whole below, so the main thread never reads
                // half-filled ones and an answer that does not parse leaves the old data.
                List<List<String>> groupData = new ArrayList<>();
                List<List<List<String>>> trackerData = new ArrayList<>();
                List<String> groups = new ArrayList<>();
                List<String> colors = new ArrayList<>();
                // Colors are read at the same index as names; a colors array shorter than the
                // names makes getString throw JSONException, and the method returns false.
                JSONArray groupArray = jArray.getJSONArray(0);
                JSONArray colorsArray = jArray.getJSONArray(1);
                for (int i=0; i<groupArray.length(); i++) {
                    groups.add(groupArray.getString(i));
                    colors.add(colorsArray.getString(i));
                    int group_id = 0;
                    if (store_sql) {
                        // add or update groups in local database
                        cv.clear();
                        cv.put("group_name", groups.get(i));
                        cv.put("group_color", colors.get(i));

                        // Groups are matched by name: an existing row gets the new color and keeps
                        // its _id, a new row is inserted and queried again for its _id.
                        c = db.query("groups", null, "group_name = ?",
                                new String[]{groups.get(i)}, null, null, null);
                        if (c.getCount() > 0) {
                            while (c.moveToNext()) {
                                group_id = c.getInt(c.getColumnIndex("_id"));
                            }
                            db.update("groups", cv, "_id = ?", new String[]{String.valueOf(group_id)});
                        } else {
                            db.insert("groups", null, cv);
                            c.close();
                            c = db.query("groups", null, "group_name = ?", new String[]{groups.get(i)}, null, null, null);
                            while (c.moveToNext()) {
                                group_id = c.getInt(c.getColumnIndex("_id"));
                            }
                        }
                        c.close();
                        cv.clear();
                        // The user's old tracker rows are deleted once, while handling the first
                        // group and before any new row is inserted; an answer without groups
                        // deletes nothing.
                        if (i == 0) db.delete("trackers", "user_id = ? ", new String[]{String.valueOf(user_id)});
                    }
                    // delete and add new trackers in new local database
                    List<List<String>> trackersNearGroup = new ArrayList<>();
                    JSONArray tracker = jArray.getJSONArray(2).getJSONArray(i);
                    // An empty group still gets an empty list, so trackerData stays aligned index
                    // by index with groupData.
                    if (jArray.getJSONArray(2).getJSONArray(i).length()==0) {
                        trackerData.add(trackersNearGroup);
                        continue;
                    }
                    // Turns field arrays into tracker rows: [[imeiA, imeiB], [nameA, nameB], ...]
                    // becomes [imeiA, nameA, ...] and [imeiB, nameB, ...]; the number of trackers
                    // is the length of field array 0.
                    for (int j=0; j<tracker.getJSONArray(0).length(); j++) {
                        // for every tracker
                        List<String> trackersNear = new ArrayList<>();
                        for (int k=0; k<tracker.length(); k++) {
                            trackersNear.add(tracker.getJSONArray(k).getString(j));
                        }
                        // The first tracker over all groups, which a forced load selects.
                        if (currentImei.equals("")) {
                            // save first tracker
                            currentImei = trackersNear.get(TAG_IMEI);
                        }
                        // saving tracker in local database
                        if (store_sql) {
                            cv.put("imei", trackersNear.get(TAG_IMEI));
                            cv.put("tracker_name", trackersNear.get(TAG_NAME));
                            cv.put("lat", trackersNear.get(TAG_LAT));
                            cv.put("lon", trackersNear.get(TAG_LON));
                            cv.put("speed", trackersNear.get(TAG_SPEED));
                            cv.put("time", trackersNear.get(TAG_TIME));
                            cv.put("ign", trackersNear.get(TAG_IGNITION));
                            cv.put("group_id", group_id);
                            cv.put("user_id", user_id);
                            db.insert("trackers", null, cv);
                        }
                        // add sub array group1 tracker1..tracker2..
                        trackersNearGroup.add(trackersNear);
                    }
                    // add sub array Level 0 group1..group2..
                    trackerData.add(trackersNearGroup);
                }
                groupData.add(groups);
                groupData.add(colors);
                MainActivity.groupData = groupData;
                MainActivity.trackerData = trackerData;

                // An unforced load keeps sessionImei, and refreshData then searches for it in the
                // new data.
                if (forceLoad) {
                    sessionImei = currentImei;
                    Log.i(TAG, " imei " + sessionImei);
                }

                // Each cursor was closed after its use; the database is opened in both modes.
                dbHelper.close();
                db.close();
                return true;
            } catch (JSONException e) {
                Log.i(TAG, "" + e);
                dbHelper.close();
                db.close();
                return false;
            }
        }

        /**
         * Runs on the main thread. A dropped task only clears updating. "complete" redraws and in
         * history mode replays the waiting history request; "send" resends with login once and "0"
         * repeats the poll once, and a second failure in a row marks the update as failed.
         * retryEnabled also gates scheduling: it is false only while a retry is in flight, and
         * that retry's own onPostExecute schedules the next poll.
         */
        @Override
        protected void onPostExecute(String result) {
            // show data
            if (isCanceled()) {
                updating = false;
                return;
            }
            switch (result) {
                case "complete":
                    updateFailed = false;
                    updating = false;
                    retryEnabled = true;
                    // Passes this task's force flag, so a user switch moves the spinners to the
                    // newly selected tracker.
                    refreshData(forceLoad);
                    // The spinner positions may lie past data that shrank; an unforced refresh keeps them.
                    if ((mode==LOGIN_MODE_MONITORING)&(monitoringFragment!=null)&&(trackerData.size() > groupAdapter.selectedPosition) && (trackerData.get(groupAdapter.selectedPosition).size() > imeiAdapter.selectedPosition)) {
                        String imei = trackerData.get(groupAdapter.selectedPosition).get(imeiAdapter.selectedPosition).get(TAG_IMEI);
                        String speed = trackerData.get(groupAdapter.selectedPosition).get(imeiAdapter.selectedPosition).get(TAG_SPEED);
                        String time = trackerData.get(groupAdapter.selectedPosition).get(imeiAdapter.selectedPosition).get(TAG_TIME);
                        String ignition = trackerData.get(groupAdapter.selectedPosition).get(imeiAdapter.selectedPosition).get(TAG_IGNITION);
                        monitoringFragment.updateValues(imei,speed,time,ignition);
                    }
                    // refreshData made all new tracker markers visible; clearing the flag and
                    // clicking the search icon hides the others again around the selected tracker.
                    if ((!isCanceled())&&searchActive) {
                        searchActive = false;
                        markerSearchView.performClick();
                    }
                    // In history mode a sync is the re-login for a waiting history request;
                    // updateTimer is nulled so no poll follows, and the request is replayed with
                    // its stored arguments.
                    if ((!isCanceled())&&(mode==LOGIN_MODE_HISTORY)) {
                        updateTimer = null;
                        new HistoryLoadTask().execute(pendingRequest[0], pendingRequest[1], pendingRequest[2]);
                        return;
                    } else {
                        Log.i(TAG, "ok " + updateTimer);
                    }
                    break;
                case "send":
                    // double check server response
                    if (retryEnabled) {
                        // The retry reuses this task's timer and force flag; a resend runs with
                        // true.
                        DataSyncTask task = new DataSyncTask(timer);
                        task.forceLoad = forceLoad;
                        task.execute(true);
                        retryEnabled = false;
                    } else {
                        // Second failure in a row: the icon will show the off image, and
                        // retryEnabled goes back to true so the next poll is scheduled below.
                        updateFailed = true;
                        updating = false;
                        retryEnabled = true;
                    }
                    break;
                default:
                    if (retryEnabled) {
                        DataSyncTask task = new DataSyncTask(timer);
                        task.forceLoad = forceLoad;
                        task.execute();
                        retryEnabled = false;
                    } else {
                        updateFailed = true;
                        updating = false;
                        retryEnabled = true;
                    }
                    break;
            }
            // Example: a poll fails with a network error, so a retry starts and retryEnabled is
            // false, and nothing is scheduled here; if the retry fails too, retryEnabled is true
            // again and the next poll runs in ten seconds.
            if ((!isCanceled())&&retryEnabled) {
                final Handler handler = new Handler();
                // updateTimer is the same timer as this task's here, since isCanceled was false.
                updateTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                new DataSyncTask(timer).execute();
                                startUpdateAnimation();
                            }
                        });
                    }
                }, (refreshIntervalSec * 1000));
            }
        }
    }

    private static final String EXIT_MODE = "exit";
    /**
     * Width of the history line in pixels.
     */
    private static final float LINE_ACCURACY = 2f;
    /**
     * Seconds between polls, set in onCreate.
     */
    private int refreshIntervalSec;
    /**
     * Seconds between update checks, set in onCreate.
     */
    private int updatePeriodSec;

    /**
     * Marks the session user's row with app_type ALARM_MODE, when there is a session user, and
     * opens AlarmActivity without finishing this activity.
     */
    private void openAlarmScreen() {
        DatabaseHelper dbHelper = new DatabaseHelper(MainActivity.this);
        SQLiteDatabase db = dbHelper.getWritableDatabase();

        Cursor c = db.query("main", null, null, null, null, null, null);

        int session_user = 0;
        while (c.moveToNext()) {
            session_user = c.getInt(c.getColumnIndex("session_user"));
        }
        c.close();

        // session_user stays 0 when the main table has no row, and then no row is updated.
        if (session_user != 0) {
            ContentValues cv = new ContentValues();
            cv.put("app_type", ALARM_MODE);
            db.update("users", cv, "_id = ?", new String[]{String.valueOf(session_user)});
        }

        Intent intent = new Intent(this, AlarmActivity.class);
        startActivity(intent);
    }

    private HistoryFragment historyFragment;
    /**
     * Selection callbacks of the imei spinner still to skip, as set by refreshData; 2 means none
     * are skipped.
     */
    private int loadingState;

    /**
     * True while a sync is in flight; keeps the refresh animation looping.
     */
    private boolean updating = false;
    /**
     * Result of the last finished sync, shown by the icon once the animation ends.
     */
    private boolean updateFailed = false;
    /**
     * Allows one retry per poll cycle; false while that retry is in flight.
     */
    private boolean retryEnabled = true;
    /**
     * Timer of the current polling chain, static and package-visible. Nulling it stops the chain,
     * replacing it starts a new one.
     */
    static Timer updateTimer;


    /**
     * Composes a tracker marker icon: the background layer, plus the active layer when selected,
     * under the position shape tinted with the group color. All layers are drawn at the origin of
     * a bitmap sized to the shape drawable; Color.parseColor throws IllegalArgumentException for a
     * color string it cannot parse.
     */
    private Bitmap createMarkerBitmap(boolean selected, String imeiColor) {
        Bitmap returnBitmap;
        Drawable drawable = ContextCompat.getDrawable(getApplicationContext(), R.drawable.ic_marker_position);
        // SRC_IN keeps the drawable's shape and alpha but fills it with the group color.
        drawable.setColorFilter(new PorterDuffColorFilter(Color.parseColor(imeiColor), PorterDuff.Mode.SRC_IN));
        if (selected) {
            Bitmap markerGlass = BitmapFactory.decodeResource(getResources(), R.drawable.ic_marker_position_back_active);
            Bitmap markerBack = BitmapFactory.decodeResource(getResources(), R.drawable.ic_marker_position_back);
            returnBitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(returnBitmap);
            canvas.drawBitmap(markerBack, 0, 0, null);
            canvas.drawBitmap(markerGlass, 0, 0, null);
        } else {
            // Unselected markers use the background layer alone, at its decoded size.
            returnBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_marker_position_back);
        }
        Bitmap result = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);

        drawable.setBounds(0, 0, result.getWidth(), result.getHeight());
        drawable.draw(canvas);

        Bitmap overlay = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        canvas = new Canvas(overlay);
        canvas.drawBitmap(returnBitmap, 0, 0, null);
        canvas.drawBitmap( result , 0, 0, null);
        return overlay;
    }

    /**
     * Fetches one tracker's track for a time range; the arguments are imei, start and end as
     * strings. A completed answer is parsed into trackPoints in the background and drawn in
     * onPostExecute; login-expiry answers lead to one re-login and a replay.
     */
    final class HistoryLoadTask extends AsyncTask<String, Void, String> {
        /**
         * Copy of the arguments, kept only for a "send" answer so the request can be replayed.
         */
        private String[] _data;
        @Override
        protected String doInBackground(String... data) {

            Response response;
            com.squareup.okhttp.FormEncodingBuilder formBodyBuilder = new com.squareup.okhttp.FormEncodingBuilder()
                    .add("token", readToken())
                    .add("type", TRACK_LOG)
                    .add("imei", data[0])
                    .add("startdate", data[1])
                    .add("enddate", data[2]);
            RequestBody formBody = formBodyBuilder
                    .build();
            Request request = new Request.Builder()
                    .url(DATALOC_SERVER)
                    .method("POST", formBody)
                    .build();
            try {
                response = LoginActivity.httpClient.newCall(request).execute();
                if (response.isSuccessful()) {
                    String responseBody = response.body().string();
                    // Same login-expiry answers as in DataSyncTask; "4" means an unknown IMEI and
                    // "5" no points in the range.
                    if (responseBody.equals(LOGIN_SERVER_RESPONSE_ERROR) | responseBody.equals(LOGIN_SERVER_RESPONSE_IMEINULL)) {
                        _data = new String[3];
                        System.arraycopy(data, 0, _data, 0, 3);
                        return "send";
                    } else if (responseBody.equals(LOGIN_SERVER_RESPONSE_IMEIERROR)) {
                        return "wrong_imei";
                    } else if (responseBody.equals(LOGIN_SERVER_RESPONSE_NODATA)) {
                        return "no_data";
                    } else {
                        // A parse error is only logged and the result is still "complete".
                        parseHistoryData(responseBody);
                        Log.i(TAG, "" + responseBody);
                        return "complete";
                    }
                } else {
                    Log.i(TAG, "" + response);
                    return "0";
                }
            } catch (IOException e) {
                Log.i(TAG, "" + e);
                return "0";
            }
        }

        /**
         * Same token lookup as DataSyncTask.readToken.
         */
        private String readToken() {
            String token_value = "";
            if (login != null) {
                token_value = token;
            } else {
                DatabaseHelper dbHelper = new DatabaseHelper(MainActivity.this);
                SQLiteDatabase db = dbHelper.getWritableDatabase();

                Cursor c = db.query("main", null, null, null, null, null, null);
                int session_user = 0;
                while (c.moveToNext()) {
                    session_user = c.getInt(c.getColumnIndex("session_user"));
                }
                c.close();
                c = db.query("users", null, "_id = ?", new String[]{String.valueOf(session_user)}, null, null, null);

                while (c.moveToNext()) {
                    token_value = c.getString(c.getColumnIndex("token"));
                }
                Log.i(TAG, "" + session_user);

                c.close();
                dbHelper.close();
                db.close();
            }
            return token_value;
        }

        /**
         * Turns field arrays 0 to 3 of the answer into the rows of trackPoints, one column per
         * point; the point count is the length of array 0. Example: [[lat1, lat2], [lon1, lon2],
         * [v1, v2], [t1, t2]] gives trackPoints[0] = {lat1, lat2} and trackPoints[3] = {t1, t2}.
         */
        private void parseHistoryData(String json_trackers) {

            try {
                JSONArray jArray = new JSONArray(json_trackers);
                // trackPoints is replaced here on the background thread, before drawTrackMarkers
                // runs on the main thread.
                trackPoints = new String[JSON_PARAMS][jArray.getJSONArray(0).length()];
                for (int i = 0; i < jArray.getJSONArray(0).length(); i++){
                    trackPoints[0][i] = jArray.getJSONArray(0).getString(i);
                    trackPoints[1][i] = jArray.getJSONArray(1).getString(i);
                    trackPoints[2][i] = jArray.getJSONArray(2).getString(i);
                    trackPoints[3][i] = jArray.getJSONArray(3).getString(i);
                }
            } catch (JSONException e) {
                Log.i(TAG, "error " + e);
            }
        }

        @Override
        protected void onPostExecute(String result) {
            // Nothing is shown or started for an activity that is finishing.
            if (!isFinishing()) {
                RelativeLayout viewGroup =(RelativeLayout) findViewById(R.id.main_container);
                switch (result) {
                    case "complete":
                        requestIdle = true;
                        drawTrackMarkers();
                        break;
                    case "send":
                        // requestIdle allows one re-login per history request. The first "send"
                        // stores the arguments and starts a re-login sync; a second "send" from
                        // the replay resets the flag and ends the request with an error.
                        if (requestIdle) {
                            requestIdle = false;
                            pendingRequest = new String[3];
                            System.arraycopy(_data, 0, pendingRequest, 0, 3);
                            updateTimer = new Timer();
                            new DataSyncTask(updateTimer).execute(true);
                            Log.i(TAG, "Resend " + pendingRequest[0]);
                        } else {
                            requestIdle = true;
                            Snackbar.make(viewGroup, getString(R.string.error_internet_2), Snackbar.LENGTH_LONG).show();
                            if (historyFragment != null) {
                                historyFragment.onLoadingFinished();
                            }
                        }
                        break;
                    case "wrong_imei":
                        requestIdle = true;
                        Snackbar.make(viewGroup, getString(R.string.history_update_no_imei), Snackbar.LENGTH_LONG).show();
                        if (historyFragment != null) {
                            historyFragment.onLoadingFinished();
                        }
                        break;
                    case "no_data":
                        requestIdle = true;
                        Snackbar.make(viewGroup, getString(R.string.history_update_no_data), Snackbar.LENGTH_LONG).show();
                        if (historyFragment != null) {
                            historyFragment.onLoadingFinished();
                        }
                        break;
                    default:
                        requestIdle = true;
                        Snackbar.make(viewGroup, getString(R.string.error_internet_1), Snackbar.LENGTH_LONG).show();
                        if (historyFragment != null) {
                            historyFragment.onLoadingFinished();
                        }
                        break;
                }
            }
        }
    }

    /**
     * Value of the type field for a track request.
     */
    private static final String TRACK_LOG = "1";
    /**
     * Server answers compared as whole response bodies.
     */
    private static final String LOGIN_SERVER_RESPONSE_ERROR = "0";
    private static final String LOGIN_SERVER_RESPONSE_IMEINULL = "3";
    private static final String LOGIN_SERVER_RESPONSE_IMEIERROR = "4";
    private static final String LOGIN_SERVER_RESPONSE_NODATA = "5";

    private static final String UPDATE_CHANNEL = "https://updates.example/download/update.xml";

    private final String TAG = getClass().getSimpleName();
    final String DATALOC_SERVER = "https://server.example/app_scripts/server.php";
    /**
     * Value written to app_type before the alarm screen opens.
     */
    private static final int ALARM_MODE = 1;
    /**
     * Intent extra keys passed from the login screen.
     */
    private static final String LOGIN = "login";
    private static final String PASSWORD = "password";
    private static final String TOKEN = "token";
    private static final String A_USERS = "admin_users";
    private static final String A_PARAMS = "admin_params";

    private static final String EXIT_MODE_PARAMETER = "1";

    /**
     * Fragment tags used to add and find the fragments.
     */
    private static final String MONITORING_FRAGMENT = "monitoring";
    private static final String HISTORY_FRAGMENT = "history";
    /**
     * Values of mode.
     */
    private static final int LOGIN_MODE_MONITORING = 0;
    private static final int LOGIN_MODE_HISTORY = 1;

    // indices of tracker fields in a tracker row
    private static final int TAG_IMEI = 0;
    /**
     * Row index of a tracker's display name, shown in the imei spinner.
     */
    private static final int TAG_NAME = 1;
    private static final int TAG_LAT = 2;
    private static final int TAG_LON = 3;
    private static final int TAG_SPEED = 4;
    private static final int TAG_TIME = 5;
    private static final int TAG_IGNITION = 6;
    /**
     * Number of rows in trackPoints.
     */
    private static final int JSON_PARAMS = 4;

    /**
     * Seconds between polls.
     */
    private static final int REFRESH_INTERVAL_TIMER_SEC = 10;
    /**
     * Thirty minutes, in seconds, between update checks.
     */
    private static final int UPDATE_INTERVAL_TIMER_SEC = 30*60;

    /**
     * Decides off the main thread which history point markers to show for the visible region.
     * Points inside the bounds are thinned so that no two shown points lie closer than
     * markerSpacing on screen, then capped near MAX_MARKER_REGION by keeping every n-th point; the
     * start, finish and selected points stay off the hide list. Markers are only prepared as
     * MarkerOptions here and are added or shown in onPostExecute on the main thread.
     */
    final class MarkerUpdateTask extends AsyncTask<Void, Map<Integer, MarkerOptions>, Void> {

        private int maxCount = MAX_MARKER_REGION;
        private float zoomLevel;
        private Projection projection;
        private LatLngBounds bounds;
        /**
         * Result per point index: null means show the existing marker, otherwise options for a new
         * one. It shadows the activity's markerMap, which this class reaches as
         * MainActivity.this.markerMap.
         */
        private Map<Integer,MarkerOptions> markerMap;
        /**
         * Point indexes whose markers onPostExecute hides.
         */
        private List<Integer> markersUnselect;

        public MarkerUpdateTask(LatLngBounds bounds, float zoom, Projection projection) {
            this.bounds = bounds;
            this.zoomLevel = zoom;
            this.projection = projection;
        }

        /**
         * Walks the points in order and drops one that lies within markerSpacing pixels of the
         * last point kept. Example with 24 px: points at x 0, 10 and 30 on one line keep 0, drop
         * 10 (10 px away) and keep 30 (30 px from 0). Start, finish and selected points after the
         * first are neither kept nor dropped, but become the reference for the next point.
         */
        private List<Integer> findLessMarkers(List<Integer> visibleWorkIdList) {
            // The zero start values are never compared, since the first point is kept without a
            // distance check.
            Double prevLat = 0.0, prevLog = 0.0;
            List<Integer> selectedMaker = new ArrayList<>();
            for (int i = 0; i < visibleWorkIdList.size(); i++) {
                // check from current to first point
                Double iLat = Double.valueOf(trackPoints[0][visibleWorkIdList.get(i)]);
                Double iLong = Double.valueOf(trackPoints[1][visibleWorkIdList.get(i)]);
                if (i > 0) {
                    if (!((visibleWorkIdList.get(i) == selectedMarker) || (visibleWorkIdList.get(i) == 0) || (visibleWorkIdList.get(i) == trackPoints[0].length - 1))) {
                        LatLng currLatLng = new LatLng(iLat, iLong);
                        LatLng prevLatLng = new LatLng(prevLat, prevLog);
                        int markerDistance = markerSpacing;
                        Projection projection = this.projection;
                        // Convert these latLng to points
                        Point point1 = projection.toScreenLocation(currLatLng);
                        Point point2 = projection.toScreenLocation(prevLatLng);

                        // Find the distance between these points
                        double xDiff = point2.x - point1.x;
                        double yDiff = point2.y - point1.y;

                        //Finding the distance
                        boolean reverse = (Math.sqrt(Math.pow(xDiff, 2) + Math.pow(yDiff, 2)) <= markerDistance);
                        if (reverse) {
                            markersUnselect.add(visibleWorkIdList.get(i));
                            continue;
                        }
                        selectedMaker.add(visibleWorkIdList.get(i));
                    }
                } else {
                    selectedMaker.add(visibleWorkIdList.get(i));
                }
                prevLat = iLat;
                prevLog = iLong;
            }
            return selectedMaker;
        }

        /**
         * Records point markerPos in the result: null when the activity already has a marker for
         * it, else new options with the same icon and anchor rules as addMarker.
         */
        private void addNewMarker(int markerPos) {
            // create new marker or show exists
            if (MainActivity.this.markerMap.containsKey(markerPos)) {
                markerMap.put(markerPos,null);
            } else {
                Double iLat = Double.valueOf(trackPoints[0][markerPos]);
                Double iLong = Double.valueOf(trackPoints[1][markerPos]);
                Bitmap viewBitmap  = null;
                Float ax = 0.5f, ay = 0.5f;
                if (markerPos == 0) {
                    viewBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_track_start);
                    ay = 1.0f;
                } else if (markerPos == (trackPoints[0].length - 1)) {
                    viewBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_track_finish);
                    ay = 1.0f;
                    ax = 0.2f;
                } else {
                    if (Float.valueOf(trackPoints[2][markerPos]) > 0) {
                        viewBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_marker_point_run);
                    } else {
                        viewBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ic_marker_point_stop);
                    }
                }
                MarkerOptions newMarker = new MarkerOptions().position(new LatLng(iLat, iLong)).anchor(ax, ay)
                        .icon(BitmapDescriptorFactory.fromBitmap(viewBitmap));
                markerMap.put(markerPos, newMarker);
            }
        }

        /**
         * When more than distance points remain, keeps every divider-th non-protected point,
         * divider being the smallest value from 2 up at which size divided by divider (integer
         * division) is at most distance. Example, 250 points and distance 100: 250/2 = 125, 250/3
         * = 83, so divider is 3 and the 3rd, 6th, 9th and so on are kept, the rest hidden.
         * Protected points are skipped in that branch; with distance or fewer points every one is
         * kept.
         */
        private void updateMarkers(List<Integer> listForUpdate, int distance) {
            if (listForUpdate.size() > distance) {
                // show only every n-th marker when too many are visible
                int value = listForUpdate.size();
                int divider = 1;

                while (value > distance) {
                    divider++;
                    // The division is integer division before Math.round, so round does not change
                    // it; 250/3 gives 83.
                    value = Math.round(listForUpdate.size() / divider);
                }
                // The counter restarts at 1 so the first kept point is the divider-th one.
                value = 1;
                for (int i = 0; i < listForUpdate.size(); i++) {
                    if (!((listForUpdate.get(i) == selectedMarker) || (listForUpdate.get(i) == 0) || (listForUpdate.get(i) == trackPoints[0].length - 1))) {
                        if (value == divider) {
                            value = 0;
                            addNewMarker(listForUpdate.get(i));
                        } else {
                            //  add to invisible list
                            markersUnselect.add(listForUpdate.get(i));
                        }
                        value++;
                    }
                }
            } else {
                for (int j = 0; j < listForUpdate.size(); j++) {
                    addNewMarker(listForUpdate.get(j));
                }
            }
        }

        /**
         * Splits the points inside the bounds into ones visible before and new ones, and hides the
         * previously visible points that left. Example: visible before {1, 2, 3}, now in bounds
         * {2, 3, 4}: listMatch {2, 3}, lists {4}, point 1 hidden, visibleMarkerIds becomes {2, 3,
         * 4}. At the same zoom only new points are thinned; after a zoom change every visible
         * point is, since the pixel distances changed.
         */
        @Override
        protected Void doInBackground(Void... novalues) {
            markerMap = new HashMap<>();
            markersUnselect = new ArrayList<>();
            List<Integer> lists = new ArrayList<>();
            List<Integer> listMatch = new ArrayList<>();
            // trackPoints and visibleMarkerIds are read and changed here on the background thread.
            for (int i = 0; i < trackPoints[0].length; i++){
                Double iLat = Double.valueOf(trackPoints[0][i]);
                Double iLong = Double.valueOf(trackPoints[1][i]);
                if (bounds.contains(new LatLng(iLat,iLong))) {
                    // search item in list
                    if (visibleMarkerIds.contains(i)) {
                        listMatch.add(i);
                    } else {
                        lists.add(i);
                    }
                }
            }
            // keep only previously visible points that left the region
            visibleMarkerIds.removeAll(listMatch);
            // hide markers that left the region, except selected, start and finish
            for (int i = 0; i < visibleMarkerIds.size(); i++) {
                if (!((visibleMarkerIds.get(i) == selectedMarker) || (visibleMarkerIds.get(i) == 0) || (visibleMarkerIds.get(i) == trackPoints[0].length - 1))) {
                    markersUnselect.add(visibleMarkerIds.get(i));
                }
            }
            visibleMarkerIds.clear();
            visibleMarkerIds.addAll(listMatch);
            visibleMarkerIds.addAll(lists);
            // lastZoom starts at 0, so the first pass thins every visible point.
            if (lastZoom!=zoomLevel) {
                lists = visibleMarkerIds;
            }
            lists = findLessMarkers(lists);
            updateMarkers(lists,  maxCount);
            // Stored for the next pass's zoom comparison.
            lastZoom = zoomLevel;
            return null;
        }

        /**
         * Hides the marked points that have markers, then shows existing markers and adds new
         * ones, storing them in the activity's markerMap so later passes and addMarker find them.
         */
        @Override
        protected void onPostExecute(Void aVoid) {
            for (int i=0; i<markersUnselect.size(); i++) {
                int markerid = markersUnselect.get(i);
                // A point marked for hiding that never got a marker needs nothing.
                if (MainActivity.this.markerMap.containsKey(markerid)) {
                    MainActivity.this.markerMap.get(markerid).setVisible(false);
                }
            }
            for (Integer i : markerMap.keySet()) {
                if (markerMap.get(i)==null) {
                    MainActivity.this.markerMap.get(i).setVisible(true);
                } else {
                    MainActivity.this.markerMap.put(i,googleMap.addMarker(markerMap.get(i)));
                }
            }
        }

    }

    /**
     * Rough cap on the point markers shown at once in the visible region.
     */
    private static final int MAX_MARKER_REGION = 100;
    /**
     * Zoom of the last thinning pass, shared by all passes of this activity.
     */
    private float lastZoom = 0f;
}
