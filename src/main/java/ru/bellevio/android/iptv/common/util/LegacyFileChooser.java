/*
 * A file chooser for Android versions before R. Files are picked through the app's own
 * SelectFileActivity, which starts in a remembered directory, or in external storage when that
 * directory cannot be used. Images come from the system gallery pick action. Playlists are saved
 * as sources directly, with no copy, and the replace flag is passed on unchanged. This
 * loadPlaylist never throws IOException.
 */
package ru.bellevio.android.iptv.common.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.provider.MediaStore;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import java.io.File;

import ru.bellevio.android.iptv.common.ExportConfigFragment;
import ru.bellevio.android.iptv.common.SelectFileActivity;
import ru.bellevio.android.iptv.common.loader.PlaylistSource;
import ru.bellevio.android.iptv.common.tvg.TvgSourceDao;

public final class LegacyFileChooser extends BaseFileChooser {

	@Override
	public void launchFromFragment(Fragment fragment, int requestCode) {

		Context context = fragment.getContext();

		// The starting directory is read from the app settings.
		String filePath = AppSettings.get(context).getFileSelectPath();

		File file = new File(filePath);

		// fall back to external storage when the saved directory is not accessible
		if (!file.canWrite() || !file.canRead())
			filePath = Environment.getExternalStorageDirectory().getAbsolutePath();

		// The app's own file browser is used here instead of a system picker. It receives its
		// starting directory in the FILEPATH_SELECT extra.
		Intent intent = new Intent(context, SelectFileActivity.class);

		intent.putExtra("FILEPATH_SELECT", filePath);

		fragment.startActivityForResult(intent, requestCode);
	}

	@Override
	protected void launchFromActivity(Activity activity, int requestCode) {
		// ACTION_PICK on the external image store lets a gallery app return the URI of an image.
		Intent photoPickerIntent = new Intent(Intent.ACTION_PICK,
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		activity.startActivityForResult(photoPickerIntent, requestCode);
	}

	@Override
	public void loadPlaylist(@NonNull PlaylistSource playlistSource, boolean replace, Context context) {

		// Saving happens right away with the URL as given. Nothing is copied or checked, so
		// nothing here triggers the error toast in ActivityUtils.
		TvgSourceDao.saveSource(context, playlistSource.url, playlistSource.displayUrl, replace);
    }

    @Override
    public Fragment createFragment() {
        return new ExportConfigFragment();
    }

    @Override
    public boolean isSupported(Context context) {
        // Available on all devices, television included.
        return true;
    }
}
