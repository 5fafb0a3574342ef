/*
 * Shows the cast mini controller and hides the ad frame while the current cast session carries a
 * playback request. It also offers a cast button in the options menu when casting is both
 * available and enabled in settings. The constructor restores the saved bar visibility, wires a
 * CastStateNotifier whose reports drive the bar, and registers for preference changes. The host
 * activity must call onResume and onPause to add and remove that notifier from ChromecastService,
 * onSaveInstanceState to keep the bar state, and onDestroy to detach it and unregister the
 * preference listener.
 */
package ru.bellevio.android.iptv.common.chromecast;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.cast.framework.CastButtonFactory;

import free.load.dimon.tv.R;

import ru.bellevio.android.iptv.common.util.AppSettings;

public class CastMiniBarController implements SharedPreferences.OnSharedPreferenceChangeListener {

    private final CastStateNotifier castCallback;
    private final FragmentActivity activity;
    private final View miniBarContainer;
    private final View adFrame;
    private final ChromecastService castService;

    /**
     * Cached result of updateCastEnabled; it is read in onResume and onCreateOptionsMenu and
     * refreshed when the chromecast_enabled preference changes.
     */
    private boolean castEnabled;

    public CastMiniBarController(FragmentActivity activity, Bundle savedInstanceState) {
        this.activity = activity;
        castService = ChromecastService.getInstance(activity);
        // Needs castService from the line above, so these two lines can't be swapped.
        updateCastEnabled();

        miniBarContainer = activity.findViewById(R.id.cast_mini_controller_container);
        adFrame = activity.findViewById(R.id.ad_frame);

        if (savedInstanceState != null) {
            // Without saved state the bar keeps the visibility the layout gave it; a saved bundle
            // that lacks the key shows the bar.
            setMiniBarVisible(savedInstanceState.getBoolean("miniBarVisibility", true));
        }
        // A non-null request shows the bar; null, sent when the session is gone or the notifier is
        // detached, hides it.
        castCallback = new CastStateNotifier(activity, request -> setMiniBarVisible(request != null));

        PreferenceManager.getDefaultSharedPreferences(activity).registerOnSharedPreferenceChangeListener(this);
    }

    private void updateCastEnabled() {
        castEnabled = castService.isCastAvailable() && AppSettings.getInstance(activity).isChromecastEnabled();
    }

    private void setMiniBarVisible(boolean miniBarVisible) {
        miniBarContainer.setVisibility(miniBarVisible ? View.VISIBLE : View.GONE);
        // The ad frame is shown only while the mini bar is hidden
        if (adFrame != null) {
            adFrame.setVisibility(miniBarVisible ? View.GONE : View.VISIBLE);
        }
    }

    public void onDestroy() {
        castCallback.detach();
        PreferenceManager.getDefaultSharedPreferences(activity).unregisterOnSharedPreferenceChangeListener(this);
    }

    public void onPause() {
        // Removed whatever castEnabled says now, since the preference may have flipped since
        // onResume.
        ChromecastService.getInstance(activity).removeListener(castCallback);
    }

    public void onResume() {
        if (castEnabled) ChromecastService.getInstance(activity).addListener(castCallback, true);
    }

    public void onSaveInstanceState(Bundle outState) {
        outState.putBoolean("miniBarVisibility", miniBarContainer.getVisibility() == View.VISIBLE);
    }

    public void onCreateOptionsMenu(MenuInflater menuInflater, Menu menu) {
        if (castEnabled) {
            menuInflater.inflate(R.menu.chromecast_menu, menu);
            // Binds the cast button to the menu item
            CastButtonFactory.setUpMediaRouteButton(activity.getApplicationContext(), menu, R.id.menu_chromecast);
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if ("chromecast_enabled".equals(key)) {
            updateCastEnabled();
            // Rebuilds the menu so onCreateOptionsMenu adds or omits the cast button according to
            // the new value.
            activity.invalidateOptionsMenu();
        }
    }
}
