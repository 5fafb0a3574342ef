/*
 * Lets the user pick a file or image and handles what was picked. The class is abstract, and one
 * platform-specific subclass is chosen once, when the class loads: the document chooser on Android
 * R and later, the legacy chooser on older versions. Pick screens are opened through the
 * subclass's launch methods. The host activity passes the pick result back into onActivityResult,
 * which chooses what to do by request code. It either opens the video player, loads a playlist
 * through the subclass, or stores a channel icon. Only an image pick keeps state between launching
 * the pick and getting its result, in the pending channel fields.
 */
package ru.bellevio.android.iptv.common.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.webkit.URLUtil;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import free.load.dimon.tv.R;

import java.io.IOException;

import app.stream.type.StreamType;
import app.stream.type.StreamUrl;
import ru.bellevio.android.iptv.common.CommonUtils;
import ru.bellevio.android.iptv.common.IptvApplication;
import ru.bellevio.android.iptv.common.catchup.CatchupHelper;
import ru.bellevio.android.iptv.common.loader.PlaylistSource;
import ru.bellevio.android.iptv.common.provider.ChannelStore;

public abstract class ActivityUtils {

	/**
	 * Every caller shares this one instance, so the pending image fields below are shared too. On
	 * SDK R and newer it is a DocumentFileChooser, otherwise a LegacyFileChooser.
	 */
	public static ActivityUtils instance = 
			Build.VERSION.SDK_INT >= Build.VERSION_CODES.R ? new DocumentFileChooser() : new LegacyFileChooser();

    /**
	 * Handles the results of the pick requests started with the request codes below.
	 */
	public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
		
		// A cancelled pick or missing data is ignored for every request code. For an image pick,
		// the pending channel and name then stay set.
		if (resultCode != Activity.RESULT_OK || data == null)
			return;
		
		// Any request code not listed here is ignored, so codes from other components can pass
		// through safely.
		switch (requestCode) {
		
		case REQUEST_PICK_AUTODETECT:
			
			Uri uri = data.getData();
			
			if (uri == null) 
				return;

			// Read access to a content URI is made persistent only on KitKat and newer. Without
			// it, the URI could not be opened again after the app restarts.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && URLUtil.isContentUrl(uri.toString()))
				activity	.getContentResolver()
							.takePersistableUriPermission(uri, 
									Intent.FLAG_GRANT_READ_URI_PERMISSION);
			
			// The player activity class comes from the application, so the application object must
			// be an IptvApplication or this cast throws.
			Intent intent = new Intent(activity, ((IptvApplication) activity.getApplication()).getVideoActivityClass());
			intent.setAction(Intent.ACTION_VIEW);
			intent.setData(uri);
			intent.putExtra("autoplay_disabled", true);
			// CLEAR_TOP reuses an existing instance of the player activity from the back stack
			// instead of stacking a second one on top.
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			
			// The picked file carries no stream type, so it is marked for autodetection before the
			// catch-up extras are written to the intent.
			StreamUrl streamUrl = new StreamUrl(StreamType.AUTODETECT, null, -1);
			CatchupHelper.putCatchupExtras(intent, streamUrl);
			intent.putExtra("ru.bellevio.android.iptv.internalLaunch", Boolean.TRUE);
			activity.startActivity(intent);
			
			break;
		
		case REQUEST_PICK_M3U:
			
			uri = data.getData();
			
			if (uri == null)
				return;
			
			try {
				String url = uri.toString();

				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && URLUtil.isContentUrl(url))
						activity	.getContentResolver()
									.takePersistableUriPermission(uri, 
											Intent.FLAG_GRANT_READ_URI_PERMISSION);

				// The subclass decides how the source is stored. An IOException from it, including
				// a SecurityException that the document chooser wraps, ends in the cannot-open
				// toast below.
				loadPlaylist(
                        PlaylistSource.of(url),
						true,
						activity
				);

            } catch (IOException e) {
				
				CommonUtils.showToast(activity, R.string.cannot_open_file, Toast.LENGTH_LONG);
			}
			
			break;
		
		case REQUEST_PICK_IMAGE:
			
			// This is set only by pickImage. If it is null, the result is dropped.
			Long channelId = pendingChannelId;

			if (channelId == null)
				break;

			String name = pendingName;
			
			uri  = data.getData();
			
			if (uri != null) {

				try {
					
					// The picked image is copied under a name made from the channel id, and the
					// copy's URI is saved as the logo for the channel name. Any exception shows a
					// toast, unless the activity is already finishing.
					Uri path = AppHelper.copyChannelIcon(activity, uri, String.valueOf(channelId));
					
					ChannelStore store = new ChannelStore(activity);
					store.saveLogoAsync(name, path);

				} catch (Exception e) {

					if (!activity.isFinishing())
						Toast.makeText(activity, R.string.cannot_load_image, Toast.LENGTH_LONG).show();
				}
			}
			
			// Both pending values are cleared once the result is handled, whether the URI was
			// null, the copy failed or it succeeded.
			pendingChannelId = null;
			pendingName  = null;
			break;

		default:
			break;		
		}
	}
	
	/**
	 * These request codes tie each launched pick to its branch in onActivityResult.
	 */
	private static final int REQUEST_PICK_AUTODETECT = 101;
	private static final int REQUEST_PICK_M3U = 102;
	private static final int REQUEST_PICK_IMAGE = 104;
	
	/**
	 * Set by pickImage and read back in onActivityResult, because the activity result carries only
	 * the picked URI.
	 */
	private Long pendingChannelId;
	private String pendingName;
	
	/**
	 * Only one image pick can be pending at a time. A second call overwrites the channel and name
	 * of the first.
	 */
	public void pickImage(Activity activity, long channelId, String name) {
		
		this.pendingChannelId = Long.valueOf(channelId);
		this.pendingName = name;
		
		launchFromActivity(activity, REQUEST_PICK_IMAGE);
	}

	protected abstract void launchFromActivity(Activity activity, int requestCode);

	public abstract void launchFromFragment(Fragment fragment, int requestCode);

    public abstract Fragment createFragment();

    public abstract boolean isSupported(Context context);

    protected abstract void loadPlaylist(@NonNull PlaylistSource playlistSource, boolean replace, Context context) throws IOException;

	/**
	 * Any IOException is discarded here, so the caller gets no sign that loading the playlist
	 * failed.
	 */
	public void loadPlaylistQuietly(Context context, PlaylistSource playlistSource, boolean replace) {

		try {
			loadPlaylist(playlistSource, replace, context);
		} catch (IOException ignored) {}
	}

	/** Starts the file chooser from a fragment, which gets the result. */
	public static class Launcher {
		/**
		 * The request code is passed through unchanged, and the result is delivered to the
		 * fragment, not to onActivityResult above.
		 */
		public static void startForResult(Fragment fragment, int requestCode) {
			instance.launchFromFragment(fragment, requestCode);
		}
	}
}
