/*
 * Writes the app's configuration to an XML document that the user picks, and opens an import
 * dialog. The export button sends an ACTION_CREATE_DOCUMENT request with a timestamped title. When
 * the picker returns OK under request code 3, an ExportTask runs on the thread pool, reads four
 * content-provider tables into a ConfigExporter and saves it to the chosen Uri. The Boolean
 * outcome comes back on the UI thread and is shown as a Snackbar on the root view stored in
 * onViewCreated.
 */
package ru.bellevio.android.iptv.common;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.google.android.material.snackbar.Snackbar;

import free.load.dimon.tv.R;

import java.text.SimpleDateFormat;
import java.util.Date;

import javax.xml.parsers.ParserConfigurationException;

import ru.bellevio.android.iptv.common.config.ConfigExporter;
import ru.bellevio.android.iptv.common.provider.ProviderContract;
import ru.bellevio.android.iptv.common.util.AppSettings;

public class ExportConfigFragment extends Fragment {

    /**
     * The pattern yields a 15-character stamp, date and time joined by an underscore, for the
     * suggested file name; it formats in the device's default time zone.
     */
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss");

    private View rootView;

    /**
     * Static helper that takes the fragment explicitly; it needs rootView from onViewCreated and a
     * live context, so it is only called once isAdded holds.
     */
    static void showExportResult(ExportConfigFragment fragment, boolean result) {
        final Resources resources = fragment.getContext().getResources();
        final String message = resources.getString(
                result
                        ? R.string.export_success_message
                        : R.string.export_error_message);
        Snackbar.make(fragment.rootView, message, Snackbar.LENGTH_LONG).show();
    }


    /**
     * Inner class, so it holds the fragment and can call isAdded and showExportResult after the
     * background work.
     */
    public class ExportTask extends AsyncTask {

        private final long proxyId;

        private final ContentResolver resolver;

        private final boolean useProxy;

        /**
         * Reads the proxy id, content resolver and proxy flag on the creating thread from the
         * application context, so doInBackground reads no fragment state.
         */
        public ExportTask() {
            final Context context = getContext().getApplicationContext();
            proxyId = CommonUtils.getProxyId(context);
            resolver = context.getContentResolver();
            useProxy = AppSettings.get(context).isUseProxy();
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            // The only parameter is the destination Uri passed to executeOnExecutor.
            final Uri uri = (Uri) objects[0];
            final ConfigExporter exporter;
            try {
                exporter = new ConfigExporter();
            } catch (ParserConfigurationException e) {
                // A parser setup failure is reported as a failed export, and the provider is never
                // queried.
                return Boolean.FALSE;
            }

            // Sections are written in a fixed order: playlists, EPG sources, UDP proxies, channel
            // preferences; a null cursor leaves that section out and the export still goes on.
            final Cursor playlists = resolver.query(ProviderContract.getUris().getPlaylistsUri(), null, null, null, null);
            if (playlists != null) {
                exporter.writePlaylists(playlists);
                playlists.close();
            }

            final Cursor sources = resolver.query(ProviderContract.getUris().getTvgSourcesUri(), null, null, null, null);
            if (sources != null) {
                exporter.writeEpgSources(sources);
                sources.close();
            }

            final Cursor udp = resolver.query(ProviderContract.getUris().getUdpProxiesUri(), null, null, null, null);
            if (udp != null) {
                // The proxy table is written together with the selected proxy id and whether proxy
                // use is turned on.
                exporter.writeUdpProxies(udp, proxyId, useProxy);
                udp.close();
            }

            final Cursor category = resolver.query(ProviderContract.getUris().getChannelPreferencesImportExportUri(), null, null, null, null);
            if (category != null) {
                exporter.writePreferences(category);
                category.close();
            }

            // saveTo's return value becomes the task's result, which onPostExecute casts to
            // Boolean.
            return exporter.saveTo(resolver, uri);
        }

        protected void onPostExecute(Object obj) {
            final Boolean result = (Boolean) obj;
            // Runs on the UI thread; a fragment that was left or rebuilt meanwhile has no screen to
            // show the result on.
            if (isAdded()) showExportResult(ExportConfigFragment.this, result);
        }

    }

    public void onExportClick(View view) {
        final Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("text/xml");
        // Suggests a name of iptv_config_ followed by the stamp and .xml; the user can still
        // change it in the picker.
        intent.putExtra(Intent.EXTRA_TITLE, String.format("iptv_config_%s.xml", dateFormat.format(new Date())));
        intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, Uri.fromFile(Environment.getExternalStorageDirectory()));
        // Request code 3 must match the check in onActivityResult.
        startActivityForResult(intent, 3);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled picker or an empty result starts nothing.
        if (requestCode == 3 && resultCode == Activity.RESULT_OK && data != null) {
            // The thread pool executor is named explicitly, so the export does not wait behind the
            // default serial executor.
            new ExportTask().executeOnExecutor(
                    AsyncTask.THREAD_POOL_EXECUTOR, data.getData());
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_export_config, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Kept for showExportResult, which anchors its Snackbar here.
        this.rootView = view;

        view.findViewById(R.id.export_button).setOnClickListener(this::onExportClick);
        // Import goes through a PlaylistDialog shown in the parent fragment manager without a tag.
        view.findViewById(R.id.import_button).setOnClickListener(
                v -> new PlaylistDialog().show(getParentFragmentManager(), null));
    }
}
