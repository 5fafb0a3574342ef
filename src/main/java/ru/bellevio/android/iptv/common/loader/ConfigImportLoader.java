/*
 * Imports a configuration from a content Uri on a background thread. It opens the stream through
 * the content resolver and parses it. The parsed config and the chosen import mode then go to a
 * playlist syncer sized by the application's recent-playlists limit. Any failure becomes a
 * localized message. The loader returns an ImportResult that carries either false with that
 * message, or the sync result with the config's warnings turned into messages.
 */
package ru.bellevio.android.iptv.common.loader;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;

import androidx.loader.content.AsyncTaskLoader;

import free.load.dimon.tv.R;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import app.config.ConfigException;
import app.config.IptvConfig;
import app.config.IptvConfigParser;
import ru.bellevio.android.iptv.common.IptvApplication;
import ru.bellevio.android.iptv.common.config.PlaylistSyncer;

public class ConfigImportLoader extends AsyncTaskLoader<Object> {
	
    private final Uri uri;
    private final int importMode;

    public ConfigImportLoader(Context context, Uri uri, int importMode) {
        super(context);
        this.uri = uri;
        this.importMode = importMode;
    }

    /**
     * Maps an error or warning code to a localized message. The unknown-version, wrong-root-tag
     * and generic format codes share the re-export message, and codes not listed here give null.
     */
    private String getErrorMessage(String error) {
        switch (error) {
            case "ERROR_UNKNOWN_VERSION":
                return getContext().getResources().getString(R.string.import_message_reexport_configuration);
            case "ERROR_NEWER_CONFIG_VERSION":
                return getContext().getResources().getString(R.string.import_message_update_app);
            case "ERROR_WRONG_ROOT_TAG":
            case "OTHER_XML_FORMAT_EXCEPTION":
                return getContext().getResources().getString(R.string.import_message_reexport_configuration);
            default:
                return null;
        }
    }

    /** Loads when the loader manager starts it, as nothing else asks for the result. */
    @Override
    protected void onStartLoading() {
        forceLoad();
    }

    @Override
    public Object loadInBackground() {
        IptvConfigParser configParser = new IptvConfigParser();
        InputStream inputStream = null;
        boolean importResult = false;
        IptvConfig config = new IptvConfig();

        // Holds at most the one message added by whichever catch ran; a non-empty list means the
        // import failed and the sync result is not reported.
        List<String> errors = new ArrayList<>(1);
        try {
            Context context = getContext();
            ContentResolver contentResolver = context.getContentResolver();
            inputStream = contentResolver.openInputStream(uri);
            config = configParser.parse(inputStream);
            // The loader keeps the application context, and this cast relies on it being
            // IptvApplication.
            int recentPlaylistsLimit = ((IptvApplication) context).getRecentPlaylistsLimit();
            PlaylistSyncer syncer = new PlaylistSyncer(context, recentPlaylistsLimit);
            importResult = syncer.syncPlaylist(config, importMode);
        } catch (ConfigException e) {
            errors.add(getErrorMessage(e.getErrorMessage()));

        } catch (Exception e) {
            // Any other exception, such as an I/O failure opening the Uri or an error thrown by
            // the syncer, is reported with the generic format message.
            errors.add(getErrorMessage("OTHER_XML_FORMAT_EXCEPTION"));
        } finally {
            // Closes the stream on every path; a failure to close is ignored so it cannot replace
            // the import outcome.
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException ignore) {
                }
            }
        }

        if (!errors.isEmpty()) {
            return new ImportResult(Boolean.FALSE, errors);
        }

        // Warnings are rewritten in place from codes to messages, and a code that getErrorMessage
        // does not know becomes null in the list.
        List<String> warnings = config.getWarnings();
		if(warnings != null) {
			for(int i = 0; i < warnings.size(); i++){
				warnings.set(i, getErrorMessage(warnings.get(i)));
			}
		}
		return new ImportResult(importResult, warnings);
	}
}
