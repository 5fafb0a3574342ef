package ru.bellevio.android.iptv.common.loader;

import androidx.annotation.NonNull;
import androidx.work.Data;
import androidx.work.Worker;

/**
 * Base for a worker that finishes at once and hands the subclass's output data to the next request
 * in a chain.
 */
public abstract class ChainRespectfulWorker extends Worker {

    protected abstract Data createOutputData();

    @NonNull
    @Override
    public Result doWork() {
        return Result.success(createOutputData());
    }

    protected ChainRespectfulWorker() {
        super(null, null);
    }
}
