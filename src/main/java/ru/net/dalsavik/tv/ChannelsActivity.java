/*
 * Root channel screen: on creation it stores a built-in playlist as a recent one and shows it once
 * the store finishes, warns about missing Wi-Fi, and checks for updates. When the playlist load
 * ends, it may start playback at once, driven by the playOnLoad flag that onCreate sets and that
 * the load callbacks clear. The options menu holds refresh, parental control, settings and about
 * items. The parental item is tied to an inner toggle manager that keeps its state in the item's
 * checked flag and is created in onCreate, bound in onCreateOptionsMenu and detached in onDestroy.
 */
package ru.net.dalsavik.tv;

import android.content.Intent;
import android.os.Bundle;

import ru.bellevio.android.iptv.common.updates.UpdateManager;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.webkit.URLUtil;

import androidx.core.util.Consumer;

import free.load.dimon.tv.R;

import np.NPSecureUtils;

import app.stream.type.StreamType;
import app.stream.type.StreamUrl;

import ru.bellevio.android.iptv.common.AbstractChannelsActivity;
import ru.bellevio.android.iptv.common.IptvApplication;
import ru.bellevio.android.iptv.common.dialog.AboutDialogFragment;
import ru.bellevio.android.iptv.common.dialog.NoWifiDialogFragment;
import ru.bellevio.android.iptv.common.filter.CategoryFilter;
import ru.bellevio.android.iptv.common.loader.ChannelLoaderHelper;
import ru.bellevio.android.iptv.common.loader.Playlist;
import ru.bellevio.android.iptv.common.loader.PlaylistLoader;
import ru.bellevio.android.iptv.common.parent.GlobalToggleHolder;
import ru.bellevio.android.iptv.common.parent.ParentalControlGlobalToggleManager;
import ru.bellevio.android.iptv.common.player.launch.PlayerLauncher;
import ru.bellevio.android.iptv.common.player.playback.PlaybackRequest;
import ru.bellevio.android.iptv.common.provider.PlaylistRepository;
import ru.bellevio.android.iptv.common.util.AppSettings;
import ru.bellevio.android.iptv.common.util.WifiStatus;

public class ChannelsActivity extends AbstractChannelsActivity implements GlobalToggleHolder {

    private ParentalMenuToggle menuToggle;
    /**
     * Set only on a fresh start from the auto-play setting and consumed by the first load result,
     * so later loads such as a refresh never start playback.
     */
    private boolean playOnLoad = false;

    @Override
    public void onLoadFinished(PlaylistLoader.LoadResult loadResult) {
        super.onLoadFinished(loadResult);
        if (playOnLoad) {
            // Cleared before starting so that a second load finishing cannot trigger playback
            // again.
            playOnLoad = false;
            long playlistId = loadResult.getPlaylistId();
            // Resumes at the saved channel only when the loaded playlist is the last one used.
            // Example: last playlist 5 at position 12 gives 12 for playlist 5, but 1 for playlist
            // 7 or for id -1.
            ChannelLoaderHelper.start(this, this, playlistId, playlistId == -1 || playlistId != AppSettings.get(this).getLastPlaylistId()
                            ? 1 : AppSettings.get(this).getLastChannelPosition(), CategoryFilter.all(), 1, null);
        }
    }

    @Override
    public void openPlaylist(long playlistId, String name) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void showSchedule(long channelId, int favoritesOnly, String tvgId, boolean ford) {
    	ScheduleActivity.launch(this, tvgId, getPlaylistId(), channelId);
	}

	@Override
	public boolean isPlaylistPicker() {
		return false;
	}

	@Override
	public void onLoadFailed(String playlistName) {
		super.onLoadFailed(playlistName);
        // A failed load cancels the pending auto-play, so a later successful load does not start
        // playback on its own.
        playOnLoad = false;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		NPSecureUtils.s(this);
		super.onCreate(savedInstanceState);
		getHeader().setSubtitle(null);
		setupNavigation();
		// Must exist before onCreateOptionsMenu binds it and before onDestroy detaches it.
		menuToggle = new ParentalMenuToggle();
		// Save the built-in playlist as a recent one and show it once stored.
		Playlist.Builder builtInPlaylist = Playlist.builder()
				.setName("https://tv.example/playlist/FREE/TV")
				.setEpgSource(new StreamUrl(StreamType.AUTODETECT, null, -1));
		// One more than the application's limit is passed on; a limit of 1 gives 2.
		int recentPlaylistsLimit = ((IptvApplication) getApplication()).getRecentPlaylistsLimit() + 1;

		PlaylistRepository.getInstance(this).saveRecentPlaylistAsync(builtInPlaylist, recentPlaylistsLimit, new Consumer<Playlist>() {
			@Override
			public void accept(Playlist playlist) {
				// The callback's thread is not fixed by this code, so setPlaylist is posted to the
				// UI thread.
				ChannelsActivity.this.runOnUiThread(() -> ChannelsActivity.this.setPlaylist(playlist));
			}
		});

		// Skipped after recreation from saved state, so auto-play and the Wi-Fi warning happen
		// only on a real start.
		if (savedInstanceState == null) {
			playOnLoad = AppSettings.get(this).isAutoPlayEnabled();
			// A fresh start warns once that Wi-Fi is off, unless the warning was turned off.
			if (AppSettings.get(this).isNoWifiWarningEnabled() && !new WifiStatus(this).isWifiConnected()) {
				getDialogShower().show(new NoWifiDialogFragment());
			}
		}
		// The root screen looks for a newer version, at most as often as the update config allows.
		UpdateManager.checkForUpdates(this);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		Playlist playlist = getPlaylist();
		// Refresh is offered only once a playlist is set and its name is not a content: URL;
		// before the save callback runs, the playlist is null and the item is left out.
		if (playlist != null && !URLUtil.isContentUrl(playlist.getName())) {
			menuInflater.inflate(R.menu.refresh_menu_items, menu);
		}
		menuInflater.inflate(R.menu.parentcontrol_menu_items, menu);
		menuInflater.inflate(R.menu.settings_menu_items, menu);
		// Binding attaches the click listener and pulls the current parental state into the
		// checked flag.
		menuToggle.bindMenuItem(menu.findItem(R.id.menu_parent_control));
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onDestroy() {
		menuToggle.detach();
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		int itemId = menuItem.getItemId();
		if (itemId == R.id.menu_refresh) {
			reloadPlaylist();
			return true;
		}

		if (itemId == R.id.menu_parent_control) {
			// Unlike the other items, this one falls through to the base handler after toggling.
			menuToggle.toggle();
		} else if (itemId == R.id.menu_settings) {
			Intent launcher = new Intent(this, SettingsActivity.class);
			// The settings screen receives the same extras this screen was started with.
			launcher.putExtras(getIntent());
			startActivity(launcher);
			return true;
		} else if (itemId == R.id.menu_about) {
			getDialogShower().show(new AboutDialogFragment());
			return true;
		}

		return super.onOptionsItemSelected(menuItem);
	}

    @Override
	protected void startPlayback(PlaybackRequest playbackRequest) {
		PlayerLauncher.DEFAULT.start(this, playbackRequest);
	}

	@Override
	protected boolean isRootScreen() {
		return true;
	}

	@Override
	protected int getLayoutResId() {
        return R.layout.activity_channels;

	}

	@Override
	public ParentalControlGlobalToggleManager getToggleManager() {
		return menuToggle;
	}

	/**
	 * Adapts the global parental toggle to a checkable menu item; menuItem stays null until the
	 * options menu is built.
	 */
	private class ParentalMenuToggle extends ParentalControlGlobalToggleManager implements MenuItem.OnMenuItemClickListener {

		private MenuItem menuItem;

		ParentalMenuToggle() {
			super(ChannelsActivity.this, ChannelsActivity.this, null);
		}

		@Override
        protected void setSilent(boolean enabled) {
			if (menuItem != null) {
				// true attaches this object as the item's click listener and false removes it;
				// before binding, nothing happens.
				menuItem.setOnMenuItemClickListener(enabled ? this : null);
			}
		}

		@Override
        protected void setValue(boolean value) {
			// Has no null check, so the item must already be bound when the manager pushes a
			// value.
			menuItem.setChecked(value);
		}

		@Override
        protected Boolean isEnabled() {
			if (menuItem == null) {
				// Null tells the manager that the state is unknown because no menu exists yet.
				return null;
			}

			return menuItem.isChecked();
		}

		void bindMenuItem(MenuItem menuItem) {
			this.menuItem = menuItem;
			setSilent(true);
			// Runs after the listener is set, so the item shows the current state as soon as it is
			// bound.
			refresh();
		}

		@Override
		public boolean onMenuItemClick(MenuItem item) {
			// Asks for the opposite of the shown state; the item is not checked here, and its flag
			// changes through setValue.
			requestToggle(!item.isChecked());
			return true;
		}
	}
}
