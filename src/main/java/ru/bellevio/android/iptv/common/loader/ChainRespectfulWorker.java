/*
 * Worker that does no work of its own and always succeeds with the data from createOutputData, so
 * WorkManager passes that data as input to any work chained after it.
 */
package ru.bellevio.android.iptv.common.loader;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Data;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

public abstract class ChainRespectfulWorker extends Worker {

    protected abstract Data createOutputData();

    @NonNull
    @Override
    public Result doWork() {
        return Result.success(createOutputData());
    }

    protected ChainRespectfulWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }
}
