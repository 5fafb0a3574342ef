/*
 * Process-wide entry point for guide imports. getInstance builds one instance on the application
 * context and registers its TvgContentObserver on the guide sources URI. enqueueImport turns a
 * playlist id and url into unique ImportTvgWorker work and tells that url's TvgLoadTracker.
 * observeImports folds the state of all work tagged with the worker's TAG into ImportTvgWorkStatus
 * values.
 */
package ru.bellevio.android.iptv.common.loader;

import android.annotation.SuppressLint;
import android.content.Context;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MediatorLiveData;
import androidx.lifecycle.Observer;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import java.util.List;

import ru.bellevio.android.iptv.common.provider.PlaylistRepository;
import ru.bellevio.android.iptv.common.provider.ProviderContract;

public class ImportService {

    @SuppressLint("StaticFieldLeak")
    private static volatile ImportService instance;

    private final Context context;
    private TvgContentObserver contentObserver;

    /**
     * Uses double-checked locking over the volatile field. The observer is registered before the
     * instance is assigned, so other threads never see an instance without one.
     */
    public static ImportService getInstance(Context context) {
        if (instance == null) {
            synchronized(ImportService.class) {
                if (instance == null) {
                    // The application context is kept rather than the caller's, because the
                    // instance sits in a static field.
                    context = context.getApplicationContext();
                    ImportService service = new ImportService(context);
                    service.contentObserver = new TvgContentObserver(context);
                    context.getContentResolver().registerContentObserver(ProviderContract.getUris().getTvgSourcesUri(),
                            true,
                            service.contentObserver);
                    instance = service;
                }
            }
        }
        return instance;
    }

    private ImportService(Context context) {
        this.context = context;
    }

    public LiveData observeImports() {
        MediatorLiveData result = new MediatorLiveData<>();
        result.addSource(
                WorkManager.getInstance(context)
                        .getWorkInfosByTagLiveData(ImportTvgWorker.TAG),
                new Observer<List<WorkInfo>>() {
                    @Override
                    public void onChanged(List<WorkInfo> workInfos) {
                        // Each new list replaces the status through create, which is given the
                        // previous value (null the first time).
                        result.setValue(ImportTvgWorkStatus.create((ImportTvgWorkStatus) result.getValue(), workInfos));
                    }
                });
        return result;
    }

    void enqueueImport(long playlistId, String url, boolean force, TvgLoadTracker.TvgLoadCause cause) {
        final String tag = ImportTvgWorker.TAG + '|' + playlistId;
        final Data data = new Data.Builder()
                .putString("url", url)
                .putBoolean("force", force)
                .build();
        final OneTimeWorkRequest importRequest = new OneTimeWorkRequest.Builder(ImportTvgWorker.class)
                .addTag(ImportTvgWorker.TAG)
                .addTag(ImportTvgWorker.BY_URL + url)
                .addTag(tag)
                .setInputData(data)
                .build();
        final String workName = tag + '|' + url;

        WorkManager.getInstance(context).enqueueUniqueWork(
                workName,
                force ? ExistingWorkPolicy.REPLACE : ExistingWorkPolicy.KEEP,
                importRequest
        );

        TvgLoadTracker.getInstance(url).onRequested(importRequest.getId(), cause);
    }

    public void refreshIfCurrent(long playlistId, String url, boolean force, TvgLoadTracker.TvgLoadCause cause) {
        final String lastPlaylistUrl = PlaylistRepository.getInstance(context).getLastPlaylistUrl();
        // Only the playlist that was last opened is re-imported; url must not be null here.
        if (url.equals(lastPlaylistUrl)) {
            contentObserver.reimportPlaylist(playlistId, force, cause);
        }
    }
}
