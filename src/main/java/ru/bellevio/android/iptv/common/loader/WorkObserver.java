/*
 * Registered once by TvgContentObserver.initialize for the current playlist. It uses the owner's
 * knownTvgs as they are when the first status arrives.
 */
package ru.bellevio.android.iptv.common.loader;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;
import androidx.work.WorkInfo;

/**
 * On the first import status re-enqueues imports of the known TVG sources
 * whose work is enqueued or cancelled, then stops observing.
 */
class WorkObserver implements Observer {
    final TvgContentObserver owner;
    final LiveData liveData;
    final ImportService service;
    final long playlistId;

    WorkObserver(TvgContentObserver owner, LiveData liveData, ImportService service, long playlistId) {
        this.owner = owner;
        this.liveData = liveData;
        this.service = service;
        this.playlistId = playlistId;
    }

    @Override
    public void onChanged(Object o) {
        ImportTvgWorkStatus workStatus = (ImportTvgWorkStatus) o;

        // Removing itself before doing any work makes this a one-shot observer, since
        // observeForever would otherwise keep calling it.
        liveData.removeObserver(this);

        for (PlaylistSource tvgSource : owner.knownTvgs) {
            String url = tvgSource.url;
            ImportTvgWorkStatus.WorkProgress workState = workStatus.getWorkState(url);

            // Sources with no work entry, and work in any state other than ENQUEUED or CANCELLED,
            // are left alone. Matching sources are re-enqueued with forceReload set to true.
            if (workState != null) {
                WorkInfo.State state = workState.getState();

                if (state == WorkInfo.State.ENQUEUED || state == WorkInfo.State.CANCELLED) {
                    service.enqueueImport(
                            playlistId,
                            url,
                            true,
                            TvgLoadTracker.TvgLoadCause.app_initialized_hack);
                }
            }
        }
    }
}
