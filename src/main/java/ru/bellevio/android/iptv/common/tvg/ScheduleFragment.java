/*
 * Shows one channel's program schedule as a paged set of day lists. The loader callbacks fill a
 * single shared EpgProgramCursor, and every day adapter reads it by first moving it to an absolute
 * row, so any read must follow its own move. After each load the pager gets one adapter per day
 * and the tabs are rebuilt. A repeating 10-second task then posts a ScheduleRefresher to the UI
 * thread, which stamps a new current time and rebinds all lists. Day pages are kept aligned: the
 * first list scrolls to the program airing now, and the others scroll to the same time of day as
 * the list the user last left idle.
 */
package ru.bellevio.android.iptv.common.tvg;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import free.load.dimon.tv.R;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import app.epg.cache.EpgCache;
import app.epg.core.cache.EpgProgramCursor;
import ru.bellevio.android.iptv.common.BaseFragment;
import ru.bellevio.android.iptv.common.LoadingHost;
import ru.bellevio.android.iptv.common.analytics.EventQueue;
import ru.bellevio.android.iptv.common.filter.CategoryFilter;
import ru.bellevio.android.iptv.common.player.launch.PlayerLauncher;
import ru.bellevio.android.iptv.common.player.playback.PlaybackRequest;
import ru.bellevio.android.iptv.common.util.ViewUtils;
import ru.bellevio.android.iptv.common.widget.recycler.ChannelListAdapter;
import ru.bellevio.android.iptv.common.widget.recycler.DividerItemDecoration;
import ru.bellevio.android.iptv.common.widget.recycler.ImprovedLinearLayoutManager;
import ru.bellevio.android.iptv.common.widget.recycler.ImprovedRecyclerView;

public class ScheduleFragment extends BaseFragment implements ProgramDetailsFragment.PlayRequestListener {

    private static final String TAG = ScheduleFragment.class.getSimpleName();

    /**
     * The "now" used for progress bars and for finding the current program; it is reset on each
     * load and by ScheduleRefresher, which is why it is package-visible.
     */
    long lastUpdate = System.currentTimeMillis();
    /**
     * Set in onDataLoaded before any day adapter exists, so clicks on programs always find it
     * filled.
     */
    private ChannelWithSource playlistInfo;

    // ***** Recycler

    private static class ProgramViewHolder extends RecyclerView.ViewHolder implements android.view.View.OnClickListener {

        private final TextView timeView;
        private final TextView titleView;
        private final ProgressBar progressBar;
        private final ScheduleAdapter adapter;

        ProgramViewHolder(@NonNull View itemView, ScheduleAdapter adapter) {
            super(itemView);

            timeView = itemView.findViewById(androidx.work.R.id.time);
            titleView = itemView.findViewById(androidx.work.R.id.title);
            progressBar = itemView.findViewById(R.id.progress);

            ViewUtils.tintProgressBar(progressBar);

            // The scale of 1000 is passed to getProgress, so the bar moves in steps of a
            // thousandth of the program's length.
            progressBar.setMax(1000);

            this.adapter = adapter;

            itemView.setOnClickListener(this);
        }

        /**
         * Reads whatever row the shared cursor is on, so the caller must have moved it to this
         * item's row first.
         */
        void bind(EpgProgramCursor program, long now, DateFormat timeFormat) {

            long startTime = program.getStartTime();
            timeView.setText(timeFormat.format(new Date(startTime)));

            titleView.setText(program.getTitle());

            // Start is inclusive and end exclusive: for a 10:00–11:00 program the bar shows at
            // 10:00 and is hidden at 11:00, when the next program takes over.
            if (startTime <= now && program.getEndTime() > now) {
                progressBar.setProgress(program.getProgress(now, progressBar.getMax()));
                progressBar.setVisibility(View.VISIBLE);
            } else {
                progressBar.setVisibility(View.GONE);
            }
        }

        @Override
        public void onClick(View v) {
            // getAdapterPosition is -1 while the item is being removed or is not yet laid out;
            // skipping that keeps the cursor away from a negative row.
            int position = getAdapterPosition();
            if (position >= 0) {
                adapter.onProgramClicked(position);
            }
        }
    }

    /**
     * Presents one day as the cursor rows firstIndex up to but not including endIndex.
     */
    private class ScheduleAdapter extends RecyclerView.Adapter {

        private final int firstIndex;
        private final int endIndex;
        private final DateFormat timeFormat;
        private final LayoutInflater inflater;
        private final String dayTitle;
        private final int dayOffset;

        public ScheduleAdapter(Context context, int dayOffset) {

            this.dayOffset = dayOffset;
            this.dayTitle = DateUtils.formatDateTime(context, scheduleData.getDayStart(dayOffset), DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_WEEKDAY);

            firstIndex = scheduleData.getDayFirstIndex(dayOffset);
            // The next day's first row closes this day's range; with days starting at rows 0, 14
            // and 30, day 1 covers rows 14–29 and has 16 items.
            endIndex = scheduleData.getDayFirstIndex(dayOffset + 1);
            inflater = LayoutInflater.from(context);

            timeFormat = android.text.format.DateFormat.getTimeFormat(context);

            // Ids are program ids read in getItemId, which lets RecyclerView keep rows matched
            // across the 10-second rebinds.
            setHasStableIds(true);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = inflater.inflate(R.layout.item_schedule, parent, false);

            ViewUtils.applySelectableBackground(view);
            return new ProgramViewHolder(view, this);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // The boolean result is not checked here; the call only positions the cursor for bind.
            hasProgram(position);
            ((ProgramViewHolder)holder).bind(scheduleData, lastUpdate, timeFormat);
        }

        @Override
        public int getItemCount() {
            return endIndex - firstIndex;
        }

        @Override
        public long getItemId(int position) {
            hasProgram(position);
            return scheduleData.getId();
        }

        public void onProgramClicked(int position) {

            if (hasProgram(position)) {
                // Fields are copied out at once because the shared cursor moves on every bind of
                // any list.
                ProgramDetails program = new ProgramDetails(scheduleData.getTitle(),
                        scheduleData.getDescription(),
                        scheduleData.getSubtitle(),
                        scheduleData.getStartTime(),
                        scheduleData.getEndTime(),
                        scheduleData.getId(),
                        scheduleData.getImageUrl(),
                        scheduleData.getCategories());

                ProgramDetailsFragment f = ProgramDetailsFragment.newInstance(playlistInfo.getSource(), program);

                f.show(getChildFragmentManager(), "dialog");
            }
        }

        /*
         * Sets cursor position
         */
        private boolean hasProgram(int position) {
            // Maps a position in this day to an absolute cursor row and returns whether the move
            // succeeded.
            return scheduleData.moveTo(firstIndex + position);
        }

        public int currentPosition() {

            // Returns 0 when now falls before the day's first start or after its last end,
            // otherwise the row found for now; a 0 makes the first-scroll logic try the next page.
            long now = lastUpdate;

            scheduleData.moveTo(firstIndex);
            if (now < scheduleData.getStartTime()) {
                return 0;
            }

            scheduleData.moveTo(endIndex - 1);
            if (now > scheduleData.getEndTime()) {
                return 0;
            }

            int result = indexForTime(now);
            return result < 0 ? 0 : result;
        }

        public String getDayTitle() {
            return dayTitle;
        }

        public int scrollPositionFor(RecyclerView otherRecyclerView) {

            ScheduleAdapter otherAdapter = (ScheduleAdapter)otherRecyclerView.getAdapter();

            LinearLayoutManager otherLayoutManager = (LinearLayoutManager) otherRecyclerView.getLayoutManager();

            int otherPosition = otherLayoutManager.findFirstCompletelyVisibleItemPosition();
            if (otherPosition < 0 || otherPosition >= otherAdapter.getItemCount()) {
                return 0;
            }

            if (!otherAdapter.hasProgram(otherPosition)) {
                return 0;
            }

            // The time is moved by whole days to land on this adapter's day: a 20:00 program on
            // day 2 seen from day 0 becomes 20:00 on day 0 (shift of -2 × 86,400,000 ms).
            long programStartTime = scheduleData.getStartTime();
            // Shift the time to the same time of this adapter's day
            programStartTime += (dayOffset - otherAdapter.dayOffset) * DateUtils.DAY_IN_MILLIS;

            int result = indexForTime(programStartTime);
            return result < 0 ? 0 : result;
        }

        private int indexForTime(long programStartTime) {
            // findIndex searches only this day's rows; a negative result maps to position 0, any
            // other to a day-relative position.
            int index = scheduleData.findIndex(programStartTime, firstIndex, endIndex);
            return (index < 0 ? 0 : index - firstIndex);
        }
    }

    /**
     * Holds one RecyclerView page per day and keeps those pages scrolled in step with each other.
     */
    class SchedulePagerAdapter extends PagerAdapter implements ViewPager.OnPageChangeListener {

        private ScheduleAdapter[] adapters = new ScheduleAdapter[0];

        /**
         * Pages currently attached, walked when they must all be realigned.
         */
        private ArrayList recyclers = new ArrayList();
        /**
         * The list the others align with; null means no list has yet been scrolled to the current
         * program.
         */
        private RecyclerView visibleRecycler;
        /**
         * Cleared whenever a list stops scrolling, so the next pager state change realigns every
         * page once.
         */
        private boolean scrolledToNow;

        /**
         * Called from ScheduleRefresher on the UI thread to rebind every day list with the new
         * lastUpdate.
         */
        static void notifyAdapters(SchedulePagerAdapter outerAdapter) {
            for (int i = 0; i < outerAdapter.adapters.length; ++i) {
                RecyclerView.Adapter adapter = outerAdapter.adapters[i];
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        public SchedulePagerAdapter() {
        }

        /**
         * Replaces every day adapter; visibleRecycler is cleared so the next created page scrolls
         * to now again. A count of 0 empties the pager.
         */
        public void setDayCount(Context context, int dayCount) {

            adapters = new ScheduleAdapter[dayCount];
            for (int i = 0; i < adapters.length; ++i) {
                adapters[i] = new ScheduleAdapter(context, i);
            }

            visibleRecycler = null;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return adapters.length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return adapters[position].getDayTitle();
        }

        @Override
        @NonNull
        public Object instantiateItem(@NonNull ViewGroup container, int position) {

            Context context = getContext();
            RecyclerView recyclerView = new ImprovedRecyclerView(context);

            recyclerView.setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
            recyclerView.setLayoutManager(new ImprovedLinearLayoutManager(context));
            recyclerView.addItemDecoration(new DividerItemDecoration(context, 1));
            recyclerView.setAdapter(adapters[position]);

            // Runs before the scroll listener is added and positions the new page either at now or
            // at the time shown on the reference list.
            scrollToNow(recyclerView);

            recyclerView.addOnScrollListener(scrollListener);

            container.addView(recyclerView, 0);
            recyclers.add(recyclerView);

            return recyclerView;
        }

        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            // The listener is removed so a detached list can never become the reference list.
            var recycler = (RecyclerView) object;
            recycler.removeOnScrollListener(scrollListener);
            container.removeView(recycler);
            recyclers.remove(recycler);
        }

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
            // The page object and its view are the same RecyclerView.
            return view == object;
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageSelected(int position) {
        }

        @Override
        public void onPageScrollStateChanged(int state) {

            // Realigns every attached page once after a list has been scrolled, then sets the flag
            // so further pager events do nothing until the next idle list scroll.
            if (!scrolledToNow) {
                // Scroll all recyclers
                Iterator iterator = recyclers.iterator();
                while (iterator.hasNext()) {

                    RecyclerView recyclerView = (RecyclerView)iterator.next();
                    scrollToNow(recyclerView);
                }

                scrolledToNow = true;
            }
        }

        /**
         * Scrolls to the program playing now, or aligns with the visible page.
         */
        void scrollToNow(RecyclerView recyclerView) {

            ScheduleAdapter adapter = (ScheduleAdapter) recyclerView.getAdapter();
            LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();

            if (visibleRecycler == null) {
                // First scroll
                int position = adapter.currentPosition();
                // A position of 0 leaves visibleRecycler null, so the next page created gets its
                // own chance to scroll to now.
                if (position > 0) {
                    layoutManager.scrollToPositionWithOffset(position, 0);

                    visibleRecycler = recyclerView;
                }

            } else if (recyclerView != visibleRecycler){

                // Lines this page up with the program first fully shown on the reference list,
                // shifted to this day.
                int position = adapter.scrollPositionFor(visibleRecycler);

                layoutManager.scrollToPositionWithOffset(position, 0);
            }
        }

        private final RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {

                // Only a list that has come to rest becomes the reference.
                if (newState != RecyclerView.SCROLL_STATE_IDLE) {
                    return;
                }

                visibleRecycler = recyclerView;
                scrolledToNow = false;
            }
        };
    }

    // ***** Refresh

    private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
    /**
     * Null while no refresh runs; startRefresh relies on this to avoid scheduling twice.
     */
    private ScheduledFuture refreshFuture = null;

    private void startRefresh() {

        if (refreshFuture != null) {
            return;
        }

        // Ticks run on the executor thread, starting at once and then 10 seconds after each ends;
        // the UI work is posted to the main thread.
        refreshFuture = executor.scheduleWithFixedDelay(new Runnable() {

            @Override
            public void run() {
                getActivity().runOnUiThread(new ScheduleRefresher(ScheduleFragment.this));
            }
        }, 0, 10, TimeUnit.SECONDS);
    }

    /**
     * Package-visible so ScheduleRefresher can reach the day adapters.
     */
    final SchedulePagerAdapter pagerAdapter = new SchedulePagerAdapter();

    static void cancelRefresh(ScheduleFragment outerFragment) {
        if (outerFragment.refreshFuture != null) {
            // cancel(false) lets a tick already running finish; clearing the field allows
            // startRefresh to schedule again.
            outerFragment.refreshFuture.cancel(false);
            outerFragment.refreshFuture = null;
        }
    }

    // ***** LOADER

    private class ScheduleLoaderCallbacks extends ProgramLoaderBase {

        /**
         * The loader ids are forwarded to ProgramLoaderBase; reloads below restart loader 2341
         * with these same callbacks.
         */
        ScheduleLoaderCallbacks(Fragment fragment, long playlistId, long channelId,
                                ChannelListAdapter adapter,
                                int updateLoaderId,
                                int reloadLoaderId) {
            super(fragment, playlistId, channelId, adapter, updateLoaderId, reloadLoaderId);
        }

        @Override
        protected void onReload() {

            // The cursor is cleared first so no list reads stale rows while the new query runs.
            scheduleData.setCursor(null);

            setProgressVisible(true);
            setEmptyVisible(false);

            FragmentActivity activity = ScheduleFragment.this.getActivity();
            if (activity instanceof LoadingHost) {
                ((LoadingHost)activity).setLoading(true);
            }
            getLoaderManager().restartLoader(2341, null, this);
        }

        /**
         * Order matters: playlistInfo and the cursor must be set before setDayCount, because each
         * day adapter reads day starts and row indexes from the cursor in its constructor.
         */
        @Override
        public void onDataLoaded(ChannelWithSource playlistInfo, Cursor data) {

            ScheduleFragment.this.playlistInfo = playlistInfo;

            Context context = ScheduleFragment.this.getContext();

            scheduleData.setCursor(data);
            scheduleData.setShiftMillis(EpgCache.getInstance(context).getShiftMillis(playlistInfo.getChannel()));

            setEmptyVisible(false);
            // A fresh current time is taken so current positions and progress match the new data.
            lastUpdate = System.currentTimeMillis();

            pagerAdapter.setDayCount(context, scheduleData.getDayCount());

            ViewPager pager = getPager();

            // Replace listener
            pager.removeOnPageChangeListener(pagerAdapter);
            // Removing before adding keeps repeated loads from registering the pager adapter
            // twice.
            pager.addOnPageChangeListener(pagerAdapter);
            pager.setAdapter(pagerAdapter);

            // Tabs take their labels from getPageTitle, the short weekday and date of each day.
            getTabLayout().setupWithViewPager(pager);

            // Only on a first creation is the pager moved to today's page; after a state restore
            // the pager keeps its own page, and a dayIndex of -1 (now outside the schedule) leaves
            // it alone.
            if (firstLaunch) {
                int dayIndex = scheduleData.getDayIndexForTime(lastUpdate);
                if (dayIndex >= 0) {
                    getPager().setCurrentItem(dayIndex);
                }
            }

            setProgressVisible(false);

            FragmentActivity activity = ScheduleFragment.this.getActivity();
            if (activity instanceof LoadingHost) {
                ((LoadingHost)activity).setLoading(false);
            }

            // Does nothing if a refresh is already scheduled.
            startRefresh();
        }

        @Override
        protected void onDataReset() {

            // The pager is emptied and refresh stopped so no list rebinds against a cleared
            // cursor.
            scheduleData.setCursor(null);

            pagerAdapter.setDayCount(ScheduleFragment.this.getContext(), 0);

            cancelRefresh(ScheduleFragment.this);
            setEmptyVisible(false);
        }
    }

    // ***** Play

    @Override
    public void onPlayRequested(PlaybackRequest request) {

        FragmentActivity activity = getActivity();
        // The activity is null when the fragment is detached, and no player can be launched then.
        if (activity == null) return;

        PlayerLauncher.DEFAULT.start(activity, request);
    }

    // ***** Properties

    private final EpgProgramCursor scheduleData = new EpgProgramCursor();
    private ScheduleLoaderCallbacks loaderCallbacks;

    /**
     * Channel identity from the arguments; both are -1 when the extra is absent.
     */
    private long playlistId;
    private long channelId;
    private String title;

    /**
     * True only when the fragment starts without saved state.
     */
    private boolean firstLaunch;

    // ***** Lifecycle

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The empty text shows until data arrives; onDataLoaded hides it.
        setEmptyText(getString(R.string.no_schedule));
        setEmptyVisible(true);

        Context context = requireContext();

        ChannelListAdapter adapter = new ChannelListAdapter(context, true, CategoryFilter.all(), true);

        // 2342 and 2343 are passed as the update and reload loader ids, distinct from the main
        // loader 2341.
        loaderCallbacks = new ScheduleLoaderCallbacks(this, playlistId, channelId, adapter, 2342, 2343);
        getLoaderManager().initLoader(2341, null, loaderCallbacks);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Arguments are copied into an Intent so its extra getters can be used; "_uri" becomes the
        // Intent data and is removed from the extras.
        Bundle arguments = getArguments();
        Intent intent = new Intent();
        if (arguments != null) {
            Uri uri = arguments.getParcelable("_uri");
            if (uri != null) {
                intent.setData(uri);
            }
            intent.putExtras(arguments);
            intent.removeExtra("_uri");
        }

        playlistId = intent.getLongExtra("playlist_id", -1);
        channelId = intent.getLongExtra("_id", -1);
        title = intent.getStringExtra(Intent.EXTRA_TITLE);

        if (title != null) {
            // Logs an analytics path "/Schedule/<title>" only when a title was supplied.
            EventQueue.getInstance().enqueueMessage(new StringBuilder("/Schedule/").append(title).toString());
        }
        firstLaunch = savedInstanceState == null;

    }

    @Override
    public void onPause() {
        super.onPause();

        // Pausing stops the ticks so lists are not rebound while hidden.
        if (refreshFuture != null) {
            refreshFuture.cancel(false);
            refreshFuture = null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Restarts ticks only when days exist, i.e. data has already loaded.
        if (pagerAdapter.getCount() > 0) {
            startRefresh();
        }
    }

    @Override
    public void onDestroy() {
        // After shutdown the executor rejects new schedules, so refresh cannot start again for
        // this instance.
        executor.shutdown();
        super.onDestroy();
    }
}
