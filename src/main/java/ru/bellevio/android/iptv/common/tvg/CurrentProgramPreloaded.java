/*
 * Drives the tracker from a fixed in-memory program list. On each time change it scans the list
 * for the program covering that time and for the one after it, hands both to updatePrograms, and
 * then lets the base class recompute progress. The scan takes the list's own order as the schedule
 * order. Observers get the current program as soon as they register, and again each time the
 * current program object changes.
 */
package ru.bellevio.android.iptv.common.tvg;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.Observer;

import epg.ChannelInfo;
import epg.Program;

import java.util.ArrayList;
import java.util.List;

import ru.bellevio.android.iptv.common.player.progress.CatchupProgressUpdater;

/**
 * Works with preloaded programs. Tracks programs by time and notifies observers.
 */
public class CurrentProgramPreloaded extends ChannelProgramTracker {
    private final List<Program> programs;
    private final List<Observer<Program>> observers = new ArrayList<>();

    public CurrentProgramPreloaded(ChannelInfo channel, List<Program> programs){
        super(channel);
        this.programs = programs;
    }

    @Override
    protected void onProgramChanged(@Nullable Program oldProgram,
                                    @Nullable Program newProgram,
                                    @Nullable Program nextProgram) {
        // Only a change of the current program is reported. A change that affects just the next
        // program does not notify anyone.
        if (oldProgram != newProgram) {
            if (!observers.isEmpty()) {

                Program program = getCurrentProgram();

                // Iterating over a copy lets an observer add or remove observers from inside its
                // callback.
                for (Observer<Program> observer: new ArrayList<>(observers)) {
                    observer.onChanged(program);
                }
            }
        }
    }

    @Override
    public void onTimeChanged(long time) {

        Program program = null;
        Program nextProgram = null;

        // Example: with A from 10:00 to 11:00 and B from 11:00 to 12:00, a time of 10:30 gives A
        // as current and B as next. A time of 9:00 gives no current program and A as next, the
        // first entry starting after that time. Programs that have already ended are skipped.
        for (int i = 0; i < programs.size(); i++) {
            Program p = programs.get(i);
            if (p.getStartTime() <= time) {
                if (time < p.getEndTime()) {
                    program = p; // Program is current

                    // Check following program
                    int nextIndex = i + 1;
                    Program next = null;
                    if (nextIndex < programs.size()) {
                        next = programs.get(nextIndex);
                    }
                    nextProgram = next;
                    break;
                }
            } else {
                // This program is scheduled
                if (nextProgram == null) {
                    nextProgram = p;
                }
            }
        }

        // updatePrograms clears the outdated flag, and the following base refresh recomputes
        // progress and may set the flag again.
        updatePrograms(program, nextProgram, time);
        super.onTimeChanged(time);
    }

    /**
     * Decides from the first program that has a title: playback is allowed once the time reaches
     * that program's start. It returns false when the list is empty or every entry lacks a title.
     */
    public boolean isPlaybackAllowed(Context context, long time) {

        for (Program p: programs) {
            if (!CatchupProgressUpdater.hasNoTitle(context, p)) {
                return time >= p.getStartTime();
            }
        }

        return false;
    }

    public void addObserver(Observer<Program> observer) {
        // A repeated registration is ignored. A new observer is told the current program at once,
        // and that value may be null.
        if (!observers.contains(observer)) {
            observers.add(observer);
            observer.onChanged(getCurrentProgram());
        }
    }

    public void removeObserver(Observer<Program> observer) {
        observers.remove(observer);
    }

    @SuppressWarnings("StringConcatenationInLoop")
    @NonNull
    @Override
    public String toString() {

        String programString;

        // At most 20 programs go into the string.
        final int n = 20;

        if (programs.size() == 0) {
            programString = "";
        } else {
            StringBuilder s = new StringBuilder();
            for (int i = 0; i < Math.min(programs.size(), n); i++) {
                s.append(programs.get(i)).append("\n");
            }
            // The list is non-empty here, so the builder ends with at least one newline to trim.
            s.setLength(s.length() - 1); // remove last \n;
            programString = s.toString();
        }
        return "CurrentProgramPreloaded{" +
                "_programs=" + programString + '}';
    }
}
