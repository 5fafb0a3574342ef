/*
 * Shows one channel's program guide as two linked lists: days on one side and the programs of the
 * selected day on the other. Each ProgramInfo from the activity-scoped TvgViewModel restarts a
 * loader. Its ScheduleLoaderCallbacks wraps the result in an EpgProgramCursor and hands it to
 * DayAdapter, which makes one ProgramAdapter per day over that shared cursor. Picking a day, by
 * click or by the posted focus action, puts its adapter into programsView and scrolls to the
 * current program. While the fragment is resumed and after each load, a task repeats every 10
 * seconds and reposts refresh() to the UI thread. refresh() renews refreshTime and currentTime and
 * rebinds every day's programs.
 */
package ru.bellevio.android.iptv.common.player.tvg;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.loader.app.LoaderManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import free.load.dimon.tv.R;

import app.epg.cache.EpgCache;
import app.epg.core.cache.EpgProgramCursor;

import epg.Program;

import java.text.DateFormat;
import java.util.Date;
import java.util.Formatter;
import java.util.Locale;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import ru.bellevio.android.iptv.common.PlaybackController;
import ru.bellevio.android.iptv.common.analytics.EventQueue;
import ru.bellevio.android.iptv.common.catchup.CatchupOptions;
import ru.bellevio.android.iptv.common.filter.CategoryFilter;
import ru.bellevio.android.iptv.common.player.PlaybackPreferences;
import ru.bellevio.android.iptv.common.player.PlaybackService;
import ru.bellevio.android.iptv.common.player.playback.PlaybackRequest;
import ru.bellevio.android.iptv.common.tvg.ChannelWithSource;
import ru.bellevio.android.iptv.common.tvg.CurrentProgramPreloaded;
import ru.bellevio.android.iptv.common.tvg.ProgramDetails;
import ru.bellevio.android.iptv.common.tvg.ProgramDetailsFragment;
import ru.bellevio.android.iptv.common.tvg.ProgramLoaderBase;
import ru.bellevio.android.iptv.common.tvg.TvgViewModel;
import ru.bellevio.android.iptv.common.util.ViewUtils;
import ru.bellevio.android.iptv.common.widget.recycler.ChannelListAdapter;
import ru.bellevio.android.iptv.common.widget.recycler.DividerItemDecoration;
import ru.bellevio.android.iptv.common.widget.recycler.ImprovedLinearLayoutManager;
import ru.bellevio.android.iptv.common.widget.recycler.RecyclerScroller;

public class PlayerScheduleFragment extends Fragment implements ProgramDetailsFragment.PlayRequestListener {

    private static final String TAG = PlayerScheduleFragment.class.getSimpleName();

    /**
     * The view model is shared with the activity, so selectedDayStart persists across reloads.
     * DayClickListener reads and writes it directly, which is why it and programsView are
     * package-private.
     */
    TvgViewModel viewModel;
    RecyclerView programsView;
    private RecyclerView daysView;
    private ChannelListAdapter channelAdapter;
    private DayAdapter dayAdapter;
    private ChannelWithSource channelWithSource;
    private Host host;

    /**
     * Wall-clock time of the last refresh or load. Program rows use it to draw the progress bar.
     */
    private long refreshTime = System.currentTimeMillis();
    /**
     * Playback-relative time from getCurrentTime. It chooses the initial day and, while this
     * channel is playing, the initial scroll position.
     */
    private long currentTime = System.currentTimeMillis();

    private String title;
    private View progressContainer;

    /**
     * Single background thread only used to post refresh() back to the UI thread; cancelling
     * refreshTask stops the work, and the thread ends with the fragment.
     */
    private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
    /**
     * Non-null while a refresh is scheduled. startRefresh checks it so only one task runs at a
     * time.
     */
    private ScheduledFuture refreshTask = null;

    public static final int ZERO = 0;

    /**
     * Needs onCreateView to have set progressContainer.
     */
    static void setProgressVisible(PlayerScheduleFragment fragment, boolean visible) {
        fragment.progressContainer.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    static void cancelRefresh(PlayerScheduleFragment fragment) {
        if (fragment.refreshTask != null) {
            // Passing false lets an iteration already running finish. Resetting the field to null
            // allows startRefresh to schedule again.
            fragment.refreshTask.cancel(false);
            fragment.refreshTask = null;
        }
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // A parent fragment takes priority as Host; otherwise the activity must implement Host, or
        // the cast throws.
        Fragment parent = getParentFragment();
        if (parent != null) {
            host = (Host) parent;
        } else {
            host = (Host) context;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ViewModelProvider viewModelProvider = new ViewModelProvider(requireActivity());
        viewModel = viewModelProvider.get(TvgViewModel.class);

        // Every non-null ProgramInfo restarts the schedule loader for its playlist and channel.
        viewModel.liveData.observe(this, new DataObserver());
        channelAdapter = new ChannelListAdapter(getContext(), true, CategoryFilter.all(), true);
    }

    @Nullable
    @Override
    public View onCreateView(
            @NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        Context context = requireContext();
        View result = inflater.inflate(R.layout.fragment_player_schedule, container, false);

        daysView = result.findViewById(R.id.days);
        // FOCUS_AFTER_DESCENDANTS lets the D-pad focus land on the rows before the list itself.
        daysView.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
        daysView.setLayoutManager(new ImprovedLinearLayoutManager(context));
        daysView.addItemDecoration(new DividerItemDecoration(context, RecyclerView.VERTICAL));
        dayAdapter = new DayAdapter();
        daysView.setAdapter(dayAdapter);

        programsView = result.findViewById(R.id.programs);
        programsView.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
        programsView.setLayoutManager(new ImprovedLinearLayoutManager(context));
        programsView.addItemDecoration(new DividerItemDecoration(context, RecyclerView.VERTICAL));
        // This listener marks programsView as scrolled whenever scrolling settles, which blocks
        // further automatic scrolls.
        programsView.addOnScrollListener(dayAdapter.scrollListener);

        progressContainer = result.findViewById(R.id.progress_container);
        return result;
    }

    @Override
    public void onDetach() {
        host = null;
        super.onDetach();
    }

    /**
     * Returns the time the player is showing and falls back to the wall clock at each missing
     * piece: no service, no archive position, no tracked channel or no catch-up options. With a
     * position of 600000 ms in archive mode and a program starting at time S, the result is S plus
     * 10 minutes.
     */
    private long getCurrentTime() {
        PlaybackService service = PlaybackPreferences.getService();
        if (service == null) {
            return System.currentTimeMillis();
        }

        // Получаем текущую позицию в архиве (если позиция = -1, мы не находимся в архиве)
        long pos = service.getPlayerControls().getPosition();
        if (pos == -1) {
            return System.currentTimeMillis();
        }

        ChannelCurrentProgram channelCurrentProgram =
                (ChannelCurrentProgram) PlaybackController.getInstance().getCurrentTvg().getValue();
        if (channelCurrentProgram == null) {
            return System.currentTimeMillis();
        }

        // Получаем параметры архива. Если null, то мы не находимся в архиве
        CatchupOptions options = channelCurrentProgram.getStartingCatchupOptions();
        if (null == options) {
            return System.currentTimeMillis();
        }

        // In archive mode the position counts from the start of the tracked program, or from 0 if
        // there is none. Otherwise it counts from the position time stored in the catch-up
        // options.
        if (service.getPlayer().isArchive()) {
            CurrentProgramPreloaded currentTracker = channelCurrentProgram.getTracker();
            Program currentProgram = currentTracker.getCurrentProgram();
            return pos + (currentProgram != null ? currentProgram.getStartTime() : 0);
        } else {
            return options.getPositionTime() + pos;
        }
    }

    private void startRefresh() {
        if (refreshTask != null) {
            return;
        }
        // The zero initial delay refreshes at once. After that, each run starts 10 seconds after
        // the previous one ends.
        refreshTask = executor.scheduleWithFixedDelay(new ScrollToCurrentRunnable(this), 0, 10, TimeUnit.SECONDS);
    }

    private class DataObserver implements Observer<TvgViewModel.ProgramInfo> {

        @Override
        public void onChanged(@Nullable TvgViewModel.ProgramInfo programInfo) {
            if (programInfo == null) {
                // A null info stops loading by destroying the schedule loader.
                LoaderManager.getInstance(PlayerScheduleFragment.this).destroyLoader(34);
                return;
            }

            title = programInfo.title;

            if (title != null) {
                EventQueue.getInstance().enqueueMessage("/Schedule/" + title);
            }

            // The progress view stays visible until ScheduleLoaderCallbacks hides it on load,
            // reload or reset. restartLoader drops any earlier load for the same id.
            setProgressVisible(PlayerScheduleFragment.this, true);
            LoaderManager.getInstance(PlayerScheduleFragment.this).restartLoader(
                34,
                null,
                new ScheduleLoaderCallbacks(
                    PlayerScheduleFragment.this,
                    programInfo.playlistId,
                    programInfo.channelId,
                    channelAdapter,
                    35,
                    36));
        }
    }

    /**
     * One program row shows its start time and title, plus a progress bar only while the program
     * is on air.
     */
    private static class ProgramViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private final TextView timeView;
        private final TextView titleView;

        private final ProgressBar progressBar;
        private final ProgramAdapter adapter;

        ProgramViewHolder(View view, ProgramAdapter adapter) {
            super(view);

            timeView = view.findViewById(androidx.work.R.id.time);
            titleView = view.findViewById(androidx.work.R.id.title);
            progressBar = view.findViewById(R.id.progress);
            ViewUtils.tintProgressBar(progressBar);
            // Progress is expressed in thousandths so EpgProgramCursor.getProgress can scale against
            // this maximum.
            progressBar.setMax(1000);

            this.adapter = adapter;
            view.setOnClickListener(this);
        }

        void bind(EpgProgramCursor source, long currentTime, DateFormat format) {
            long startTime = source.getStartTime();

            timeView.setText(format.format(new Date(startTime)));
            titleView.setText(source.getTitle());
            // The on-air interval is half-open. A program from 10:00 to 11:00 gets a bar at 10:00
            // but not at 11:00.
            if (startTime <= currentTime && source.getEndTime() > currentTime) {
                progressBar.setProgress(source.getProgress(currentTime, progressBar.getMax()));
                progressBar.setVisibility(View.VISIBLE);
            } else {
                progressBar.setVisibility(View.GONE);
            }
        }

        @Override
        public void onClick(View v) {
            // The position is negative while the holder is being removed or a layout is pending,
            // so such clicks are ignored.
            int pos = getAdapterPosition();
            if (pos >= 0) {
                adapter.openDetails(pos);
            }
        }
    }

    /**
     * One adapter per day; it views the shared EpgProgramCursor cursor through the index range
     * [firstIndex, endIndex). Every access first calls moveTo, so the cursor position is only
     * valid right after that call.
     */
    class ProgramAdapter extends RecyclerView.Adapter {

        private final EpgProgramCursor schedule;
        private final int firstIndex;
        private final int endIndex;
        private final String label;
        private final DateFormat timeFormat;

        private final LayoutInflater inflater;
        final long dayStart;

        ProgramAdapter(Context context, int pos, EpgProgramCursor schedule, Formatter formatter, DateFormat timeFormat) {
            this.schedule = schedule;
            // pos is the day index in the cursor. The label is that day's start formatted as
            // abbreviated weekday and month plus date, written into the shared formatter.
            this.dayStart = schedule.getDayStart(pos);
            this.label = DateUtils
                    .formatDateRange(context, formatter,
                            schedule.getDayStart(pos),
                            schedule.getDayStart(pos),
                            DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_ABBREV_WEEKDAY
                                    | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_WEEKDAY)
                    .toString();
            this.timeFormat = timeFormat;
            this.firstIndex = schedule.getDayFirstIndex(pos);
            // The next day's start index bounds this day, so getDayFirstIndex(pos + 1) must be
            // valid for the last day too.
            this.endIndex = schedule.getDayFirstIndex(pos + 1);

            inflater = LayoutInflater.from(context);
            // Stable ids come from the cursor's program id, so getItemId must move the cursor
            // first.
            setHasStableIds(true);
        }

        int getInitialPosition() {
            // The playback time is used only when this channel is the one playing; otherwise the
            // wall-clock refresh time is used.
            long time = isCurrentChannelPlaying(PlayerScheduleFragment.this)
                    ? currentTime : refreshTime;

            schedule.moveTo(firstIndex);
            long minTime = schedule.getStartTime();
            // The result is 0 when the time is before the day's first start or after its last end.
            // For a day spanning indices 10 to 20, a time in the program at index 14 gives 4. A
            // negative findIndex also gives 0.
            if (time >= minTime) {
                schedule.moveTo(endIndex - 1);
                long maxTime = schedule.getEndTime();
                if (time <= maxTime) {
                    int index = schedule.findIndex(time, firstIndex, endIndex);
                    int offset = index < 0 ? 0 : index - firstIndex;
                    return offset >= 0 ? offset : 0;
                }
            }

            return 0;
        }

        String getLabel() {
            return label;
        }

        void openDetails(int position) {
            // Details open only if the cursor can move to the row. The dialog needs
            // channelWithSource, which is set when data loads.
            if (schedule.moveTo(firstIndex + position)) {
                ProgramDetails programDetails = new ProgramDetails(
                        schedule.getTitle(),
                        schedule.getDescription(),
                        schedule.getSubtitle(),
                        schedule.getStartTime(),
                        schedule.getEndTime(),
                        schedule.getId(),
                        schedule.getImageUrl(),
                        schedule.getCategories());

                ProgramDetailsFragment.newInstance(
                        channelWithSource.getSource(), programDetails)
                    .show(getChildFragmentManager(), "dialog");
            }
        }

        @Override
        public int getItemCount() {
            return endIndex - firstIndex;
        }

        @Override
        public long getItemId(int position) {
            schedule.moveTo(firstIndex + position);
            return schedule.getId();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            ProgramViewHolder programViewHolder = (ProgramViewHolder) holder;
            schedule.moveTo(firstIndex + position);
            // Rows are bound with the wall-clock refreshTime, so the progress bars follow live
            // time even during archive playback.
            programViewHolder.bind(schedule, refreshTime, timeFormat);
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = inflater.inflate(R.layout.item_player_schedule, parent, false);
            ViewUtils.applySelectableBackground(view);
            return new ProgramViewHolder(view, this);
        }
    }

    private static class DayViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        TextView titleView;
        public ProgramAdapter adapter;
        View.OnClickListener clickListener;

        DayViewHolder(View view) {
            super(view);
            titleView = view.findViewById(androidx.work.R.id.title);
            view.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            clickListener.onClick(v);
        }
    }

    /**
     * Lists the days and owns one ProgramAdapter per day, along with the selection and auto-scroll
     * state. As a page-change listener, it scrolls the program list once for each scroll cycle.
     */
    class DayAdapter extends RecyclerView.Adapter implements ViewPager.OnPageChangeListener {

        final PlayerScheduleFragment fragment = PlayerScheduleFragment.this;

        /**
         * selectedView is the day item marked selected. scrolledView is set once programsView has
         * been auto-scrolled or has stopped scrolling; while it is set, scrollToCurrentProgram
         * does nothing.
         */
        View selectedView = null;
        RecyclerView scrolledView;
        private boolean pageScrollHandled;
        private final LayoutInflater inflater;
        private ProgramAdapter[] programAdapters = new ProgramAdapter[0];
        private boolean focusRequested;
        /**
         * The initializer reads daysView, so DayAdapter must be created after daysView is found in
         * onCreateView.
         */
        private final RecyclerScroller scroller = new RecyclerScroller(daysView);
        /**
         * Holds the last focus action posted by onBindViewHolder, so that update can cancel it.
         */
        private Runnable pendingFocus;

        private final RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    scrolledView = recyclerView;
                    // pageScrollHandled is reset when scrolling stops, so the next page scroll
                    // state change triggers a scroll again.
                    pageScrollHandled = false;
                }
            }
        };

        DayAdapter() {
            this.inflater = LayoutInflater.from(PlayerScheduleFragment.this.getActivity());
        }


        static void notifyDays(DayAdapter dayAdapter) {
            for (ProgramAdapter programAdapter : dayAdapter.programAdapters) {
                if (programAdapter != null) {
                    // Null entries are skipped.
                    programAdapter.notifyDataSetChanged();
                }
            }
        }

        /**
         * A null schedule clears the lists. Otherwise the selected day is found in three steps. A
         * selectedDayStart of -1 first becomes the start of the day containing currentTime. That
         * value is then matched against each new adapter. If nothing matches, for example because
         * the stored day has left the schedule, the day containing currentTime is used again.
         */
        public void update(Context context, @Nullable EpgProgramCursor schedule) {
            focusRequested = false;
            selectedView = null;

            // Detaching first keeps programsView from showing an adapter of the previous schedule.
            programsView.setAdapter(null);

            programAdapters = new ProgramAdapter[schedule != null ? schedule.getDayCount() : 0];

            int selectedDay = -1;
            if (schedule != null) {
                if (viewModel.selectedDayStart == -1) {
                    viewModel.selectedDayStart = schedule.getDayStart(schedule.getDayIndexForTime(currentTime));
                }

                StringBuilder sb = new StringBuilder(50);
                Formatter formatter = new Formatter(sb, Locale.getDefault());
                DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(context);

                for (int position = 0; position < programAdapters.length; position++) {
                    programAdapters[position] = new ProgramAdapter(context, position, schedule, formatter, timeFormat);
                    if (programAdapters[position].dayStart == viewModel.selectedDayStart) {
                        selectedDay = position;
                    }
                    // formatDateRange appends to the formatter's builder, so clearing it keeps one
                    // day's label from running into the next.
                    sb.setLength(0);
                }

                // Если по каким-то причинам ничего не нашлось, используем текущий день.
                if (selectedDay == -1) {
                    viewModel.selectedDayStart = schedule.getDayStart(schedule.getDayIndexForTime(currentTime));
                    for (int i = 0; i < programAdapters.length; i++) {
                        if (programAdapters[i].dayStart == viewModel.selectedDayStart) {
                            selectedDay = i;
                        }
                    }
                }
            }

            notifyDataSetChanged();
            if (selectedDay != -1) {
                // Centers the selected day in the day list. The program list itself is filled when
                // the posted focus action clicks that day.
                scroller.scrollToCenter(selectedDay, true, true);
            }

            View playerScheduleView = PlayerScheduleFragment.this.getView();
            if (playerScheduleView != null) {
                // Removes the last focus action posted by an earlier binding. Binding after
                // notifyDataSetChanged posts a fresh one.
                playerScheduleView.removeCallbacks(pendingFocus);
            }
        }

        @Override
        public int getItemCount() {
            return programAdapters.length;
        }

        void scrollToCurrentProgram(RecyclerView view) {
            ProgramAdapter adapter = (ProgramAdapter) view.getAdapter();
            if (adapter != null && scrolledView == null) {
                int initialPosition = adapter.getInitialPosition();
                // Position 0 needs no scroll and leaves scrolledView null, so a later call can
                // still scroll.
                if (initialPosition > 0) {
                    LinearLayoutManager layoutManager = (LinearLayoutManager) view.getLayoutManager();
                    if (layoutManager != null) {
                        layoutManager.scrollToPositionWithOffset(initialPosition, 0);
                    }
                    scrolledView = view;
                }
            }
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            DayViewHolder dayViewHolder = (DayViewHolder) holder;
            ProgramAdapter pa = programAdapters[position];
            dayViewHolder.adapter = pa;
            dayViewHolder.titleView.setText(pa.getLabel());
            // A new listener is made on each bind because recycled holders move between days.
            dayViewHolder.clickListener = new DayClickListener(this, pa);
            if (dayViewHolder.adapter.dayStart == viewModel.selectedDayStart) {
                View playerScheduleView = PlayerScheduleFragment.this.getView();
                if (playerScheduleView != null) {
                    // The action requests focus only once per update, guarded by focusRequested.
                    // It then clicks the day, which attaches its programs and stores the
                    // selection.
                    playerScheduleView.post(pendingFocus = () -> {
                        if (!focusRequested) {
                            focusRequested = true;
                            dayViewHolder.itemView.requestFocus();
                        }
                        dayViewHolder.clickListener.onClick(dayViewHolder.itemView);
                    });
                }
            } else {
                // Recycled holders can carry the selected state from another day, so it is cleared
                // here.
                dayViewHolder.itemView.setSelected(false);
            }
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = inflater.inflate(R.layout.item_player_schedule_day, parent, false);
            ViewUtils.applySelectableBackground(view);
            return new DayViewHolder(view);
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            // Nothing
        }

        @Override
        public void onPageSelected(int position) {
            // Nothing
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            // Only the first state change after a settled scroll causes an automatic scroll to the
            // current program.
            if (!pageScrollHandled) {
                scrollToCurrentProgram(programsView);
                pageScrollHandled = true;
            }
        }

    }

    /**
     * Receives load events from ProgramLoaderBase. Reload and reset clear both lists, stop the
     * refresh task and hide the progress view.
     */
    private class ScheduleLoaderCallbacks extends ProgramLoaderBase {

        ScheduleLoaderCallbacks(
                Fragment fragment, long playlistId, long channelId,
                ChannelListAdapter channelAdapter,
                int loaderId, int updateLoaderId) {
            super(fragment, playlistId, channelId, channelAdapter, loaderId, updateLoaderId);
        }

        @Override
        protected void onReload() {
            dayAdapter.update(PlayerScheduleFragment.this.getContext(), null);
            cancelRefresh(PlayerScheduleFragment.this);
            setProgressVisible(PlayerScheduleFragment.this, false);
        }

        @Override
        protected void onDataLoaded(ChannelWithSource channel, Cursor data) {
            Context context = PlayerScheduleFragment.this.getContext();

            channelWithSource = channel;
            EpgProgramCursor source = new EpgProgramCursor();
            source.setCursor(data);
            // The channel's time shift from EpgCache is applied to the cursor before the adapters
            // read any times.
            source.setShiftMillis(EpgCache.getInstance(context).getShiftMillis(channelWithSource.getChannel()));
            refreshTime = System.currentTimeMillis();
            // Both times are renewed before update, because update uses them to choose the
            // selected day and scroll position.
            currentTime = getCurrentTime();
            dayAdapter.update(context, source);
            startRefresh();

            setProgressVisible(PlayerScheduleFragment.this, false);
        }

        @Override
        protected void onDataReset() {
            dayAdapter.update(PlayerScheduleFragment.this.getContext(), null);
            cancelRefresh(PlayerScheduleFragment.this);
            setProgressVisible(PlayerScheduleFragment.this, false);
        }
    }

    /**
     * Expects channelWithSource to have been set by onDataLoaded. It compares channel ids with the
     * request PlaybackController reports as current.
     */
    static boolean isCurrentChannelPlaying(PlayerScheduleFragment fragment) {
        PlaybackRequest currentChannel = PlaybackController.getInstance().getCurrentChannel();
        return currentChannel != null
                && fragment.channelWithSource.getSource().getChannelId() ==
                        currentChannel.getCommand().getChannelId();
    }

    public boolean handleKey(int keyCode) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_LEFT:
                if (daysView != null && daysView.hasFocus()) {
                    // Left on a focused day list is handed to the host.
                    host.onLeftEdge();
                    return true;
                }
                break;
            case KeyEvent.KEYCODE_CHANNEL_UP:
            case KeyEvent.KEYCODE_CHANNEL_DOWN:
                // Channel up and down are consumed here and never reach other handlers.
                return true;
        }

        return false;
    }

    /**
     * Runs on the UI thread through ScrollToCurrentRunnable. It rebinds rows only and does not
     * scroll or change the selected day.
     */
    public void refresh() {
        refreshTime = System.currentTimeMillis();
        currentTime = getCurrentTime();
        DayAdapter.notifyDays(dayAdapter);
    }

    @Override
    public void onPlayRequested(PlaybackRequest request) {
        host.onPlayRequested(request);
    }

    @Override
    public void onPause() {
        super.onPause();
        if (refreshTask != null) {
            refreshTask.cancel(false);
            refreshTask = null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Does nothing if a task is already scheduled, for example one started by onDataLoaded.
        startRefresh();
    }

    @Override
    public void onDestroy() {
        // After shutdown the executor cannot accept tasks again, so the fragment stops refreshing
        // for good.
        executor.shutdown();
        super.onDestroy();
    }

    public interface Host {

        void onPlayRequested(PlaybackRequest source);

        void onLeftEdge();
    }
}
