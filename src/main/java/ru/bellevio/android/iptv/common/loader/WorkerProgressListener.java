/*
 * Forwards percentages from a ProgressInputStream to ImportTvgWorker.setProgress, which publishes
 * each new value as WorkManager progress.
 */
package ru.bellevio.android.iptv.common.loader;

import app.stream.ProgressInputStream;

public final class WorkerProgressListener implements ProgressInputStream.ProgressListener {

    public final ImportTvgWorker worker;

    public WorkerProgressListener(ImportTvgWorker worker) {
        this.worker = worker;
    }

    @Override
    public void onProgressChanged(int percent) {
        worker.setProgress(percent);
    }
}
