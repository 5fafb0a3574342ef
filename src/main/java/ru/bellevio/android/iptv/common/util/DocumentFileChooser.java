/*
 * A file chooser built on the system document picker. From a fragment it opens the picker limited
 * to XML documents. From an activity it opens the picker for images. When a playlist comes from a
 * content URI, the file is first copied into the app cache. The cache copy is saved as the source,
 * and the original URI is kept as the display address.
 */
package ru.bellevio.android.iptv.common.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.webkit.URLUtil;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;
import androidx.fragment.app.Fragment;

import java.io.IOException;

import ru.bellevio.android.iptv.common.ExportConfigFragment;
import ru.bellevio.android.iptv.common.loader.PlaylistSource;
import ru.bellevio.android.iptv.common.tvg.TvgSourceDao;

/**
 * The chooser uses APIs from Android Q on, but ActivityUtils creates it only on Android R and
 * later.
 */
@RequiresApi(api = Build.VERSION_CODES.Q)
public final class DocumentFileChooser extends BaseFileChooser {

	@Override
	public void launchFromFragment(Fragment fragment, int requestCode) {
		Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		intent.setType("*/*");
		intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[] { "text/xml" } );

		fragment.startActivityForResult(intent, requestCode);
	}

	@Override
	protected void launchFromActivity(Activity activity, int requestCode) {
		Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
		intent.addCategory(Intent.CATEGORY_OPENABLE);
		intent.setType("image/*");
		
		activity.startActivityForResult(intent, requestCode);
	}

	@Override
	public void loadPlaylist(@NonNull PlaylistSource playlistSource, boolean replace, Context context) throws IOException {

		String displayUri = playlistSource.displayUrl;

		if (displayUri != null && URLUtil.isContentUrl(displayUri)) {

			try {
				// The cache copy lets the file be read later without depending on the provider's
				// URI. Setting playlistSource.url changes the caller's object, so afterwards the
				// caller sees the cache location.
				Uri uri = AppHelper.copyUriToCache(context, Uri.parse(displayUri));
				TvgSourceDao.saveSource(context, uri.toString(), displayUri, true);
				playlistSource.url = uri.toString();

			} catch (SecurityException e) {

				// Rethrowing as IOException lets callers handle a lost or refused URI permission
				// with the same catch they use for file errors.
				throw new IOException(e);
			}

		} else {

			// Sources that are not content URIs, such as a plain path or a network address, are
			// saved as they are, with no copy.
			TvgSourceDao.saveSource(context, playlistSource.url, playlistSource.displayUrl, true);
		}
    }

    @Override
    public Fragment createFragment() {
        return new ExportConfigFragment();
    }

    @Override
    public boolean isSupported(Context context) {
        // Reported as unsupported on television devices, and supported everywhere else.
        return !AppHelper.isTelevision(context);
    }
}
