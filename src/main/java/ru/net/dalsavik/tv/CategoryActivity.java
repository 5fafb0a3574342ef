/*
 * Category screen that fills the base class's category list into the channels fragment container
 * and hands its actions to this app's other screens. Schedule requests open ScheduleActivity, and
 * playback goes through the default player launcher, the same way ChannelsActivity starts it.
 */
package ru.net.dalsavik.tv;

import free.load.dimon.tv.R;

import ru.bellevio.android.iptv.common.BaseCategoryActivity;
import ru.bellevio.android.iptv.common.player.launch.PlayerLauncher;
import ru.bellevio.android.iptv.common.player.playback.PlaybackRequest;

public class CategoryActivity extends BaseCategoryActivity {

	@Override
	protected int getFragmentContainerId() {
		return R.id.channels_fragment_container;
	}

	@Override
	public void openPlaylist(long playlistId, String name) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void showSchedule(long channelId, int favoritesOnly, String tvgId, boolean ford) {
    	// Only the tvg id, the current playlist id and the channel id are passed on; the favorites
    	// flag and the boolean argument play no part here.
    	ScheduleActivity.launch(this, tvgId, getPlaylistId(), channelId);
	}

	@Override
	public boolean isPlaylistPicker() {
		return false;
	}

	@Override
	protected int getLayoutResId() {
		return R.layout.activity_category;
	}

	@Override
	protected void startPlayback(PlaybackRequest playbackRequest) {
		// Same launcher as ChannelsActivity, so playback behaves the same from both screens.
		PlayerLauncher.DEFAULT.start(this, playbackRequest);
	}
}
