/*
 * Snapshot of TVG import work, built from a list of WorkManager WorkInfo records. For each url,
 * taken from a tag with the worker's by-url prefix, it keeps the state and "progress" value of one
 * chosen record. It also sets a flag for whether the batch counts as newly completed. That flag
 * depends on the previous snapshot, so each create call takes the last status as input.
 */
package ru.bellevio.android.iptv.common.loader;

import androidx.annotation.NonNull;
import androidx.work.Data;
import androidx.work.WorkInfo;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ImportTvgWorkStatus {

    /**
     * Maps each url to its WorkProgress; it is an empty immutable map when there are no work
     * records.
     */
    private final Map workStates;

    private boolean successfullyCompleted;

    private ImportTvgWorkStatus(Map workStates) {
        this.workStates = workStates;
    }

    static ImportTvgWorkStatus create(ImportTvgWorkStatus oldStatus, List workInfos) {
        Map workStates;
        boolean success;
        if (workInfos.isEmpty()) {
            workStates = Collections.emptyMap();
            success = false;
        } else {
            workStates = new HashMap<>();
            ImportTvgWorker.sortWorkInfos(workInfos);
            // Walks the sorted list from the end, so the first record met for a url is kept and
            // later ones are skipped by the null check. Which record that is depends on the order
            // that sortWorkInfos gives.
            for (int i = workInfos.size() - 1; i >= 0; i--) {
                final WorkInfo workInfo = (WorkInfo) workInfos.get(i);
                for (String tag : workInfo.getTags()) {
                    if (!tag.startsWith(ImportTvgWorker.BY_URL)) continue;
                    // The rest of the tag after the prefix is the url.
                    final String url = tag.substring(ImportTvgWorker.BY_URL.length());
                    if (workStates.get(url) != null) continue;

                    Data progressData = workInfo.getProgress();
                    workStates.put(url, new WorkProgress(workInfo.getState(),
                            progressData.getInt("progress", 0)));
                    // Only the first by-url tag of each record is used.
                    break;
                }
            }

            boolean inProgress = true;
            // Completion is reported once: if the previous snapshot was already marked completed,
            // this one is not, whatever the states.
            success = oldStatus == null || !oldStatus.successfullyCompleted;
            if (success) {
                inProgress = false;
                // The result is true when at least one entry succeeded and none is unfinished. For
                // example, {SUCCEEDED, FAILED} gives true, any RUNNING or ENQUEUED entry breaks
                // out with false, and entries that are only FAILED or CANCELLED leave it false.
                for (Object progress : workStates.values()) {
                    WorkProgress wp = (WorkProgress) progress;
                    if (wp.state == WorkInfo.State.SUCCEEDED) {
                        inProgress = true;
                    } else if (wp.state != WorkInfo.State.FAILED && wp.state != WorkInfo.State.CANCELLED) {
                        // work is running
                        inProgress = false;
                        break;
                    }
                }
            }
            success = inProgress && success;
        }

        final ImportTvgWorkStatus result = new ImportTvgWorkStatus(workStates);
        result.successfullyCompleted = success;
        return result;
    }

    public WorkProgress getWorkState(String tvgUrl) {
        return (WorkProgress) workStates.get(tvgUrl);
    }

    /**
     * True while any tracked work is not yet succeeded, failed or cancelled; an empty map gives
     * false.
     */
    public boolean isInProgress() {
        for (Object workState : workStates.values()) {
            final WorkProgress workProgress = (WorkProgress) workState;
            if (!workProgress.state.isFinished()) return true;
        }
        return false;
    }

    @NonNull
    @Override
    public String toString() {
        return workStates.toString() + " successfullyCompleted=" + successfullyCompleted;
    }

    /**
     * Immutable pair of a work state and its last reported progress integer, which is 0 when the
     * work reported none.
     */
    public static class WorkProgress {

        @NonNull
        private final WorkInfo.State state;

        private final int progress;

        WorkProgress(@NonNull WorkInfo.State state, int progress) {
            this.state = state;
            this.progress = progress;
        }

        @NonNull
        public WorkInfo.State getState() {
            return state;
        }

        @NonNull
        @Override
        public String toString() {
            return "state:" + state + " progress:" + progress;
        }
    }
}
