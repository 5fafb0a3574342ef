/*
 * Shows channel rows from a content-provider cursor in a RecyclerView and turns rows into playback
 * commands. createLoader calls buildQuery to build the selection and sort order over the COLUMNS
 * projection. When the loaded cursor arrives, swapCursor caches each column index that the read
 * helpers, createChannel and subclass binding then use. While a ManualSortController exists, every
 * display position goes through its position list before it reaches the cursor, so dragged rows
 * show in their new order. updateManualSort creates or drops that controller, driven by preference
 * changes while attached and by the sort snackbar's done action.
 */
package ru.bellevio.android.iptv.common.widget.recycler;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.core.util.Consumer;
import androidx.loader.content.CursorLoader;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import ru.bellevio.android.iptv.common.CommonUtils;
import ru.bellevio.android.iptv.common.filter.CategoryFilter;
import ru.bellevio.android.iptv.common.icons.ImageLoader;
import ru.bellevio.android.iptv.common.icons.LockIconDrawable;
import ru.bellevio.android.iptv.common.parent.ParentalControlSettings;
import ru.bellevio.android.iptv.common.player.playback.PlayCommand;
import ru.bellevio.android.iptv.common.player.playback.VideoSettings;
import ru.bellevio.android.iptv.common.provider.ChannelStore;
import ru.bellevio.android.iptv.common.provider.ProviderContract;
import ru.bellevio.android.iptv.common.util.AppHelper;
import ru.bellevio.android.iptv.common.util.AppSettings;
import ru.bellevio.android.iptv.common.util.CollationUtils;
import ru.bellevio.android.iptv.common.util.FillLevel;
import app.selection.SelectionBuilder;
import app.stream.type.StreamType;
import app.stream.type.StreamUrl;

/**
 * Subclasses supply the view holder through createHolder and may choose which view receives clicks
 * through getClickableView.
 */
public abstract class ChannelCursorAdapter extends CursorRecyclerAdapter implements
        SharedPreferences.OnSharedPreferenceChangeListener {
    protected final Context context;
    /**
     * Column positions in the current cursor, refreshed by swapCursor; those read with
     * getColumnIndex are -1 when the cursor lacks that column.
     */
    private int playlistIdIndex;
    private int urlIndex;
    private int numberIndex;
    private int nameIndex;
    private int logoIndex;
    private int favoriteIndex;
    private int parentalControlIndex;
    private int sortIdIndex;
    private int userAgentIndex;
    private int tvgIdIndex;
    private int tvgNameIndex;
    private int tvgShiftIndex;
    private int codecIndex;
    private int chromecastCodecIndex;
    private int aspectRatioIndex;
    private int scaleIndex;
    private int audioTrackIndex;
    private int subtitlesTrackIndex;
    private int categoryParentalControlIndex;
    /**
     * Click listeners in registration order; onCreateViewHolder offers each click to them until
     * one returns true, and ManualSortController adds its drag listener here while attached.
     */
    private final List itemListeners = new ArrayList<>();

    private ItemActionListener itemActionListener;
    private final LayoutInflater layoutInflater;
    private final ImageLoader imageLoader;
    private final LockIconDrawable placeholderDrawable;
    /**
     * Whether formatName prefixes names with the channel number.
     */
    private boolean showNumbers;
    private NameListener nameListener;
    /**
     * Non-null only while manual drag sorting is active; its presence switches on position mapping
     * in the adapter and the position reset in swapCursor.
     */
    private ManualSortController manualSortController;

    /**
     * Category and favorites flag of the list shown; read by updateManualSort and by the
     * one-argument createChannel, and replaced on each buildQuery call.
     */
    private CategoryFilter playlistFilter;

    /**
     * Projection passed to the CursorLoader; it holds every column swapCursor requires, plus
     * category and the three catchup columns readCatchup looks up. Columns are found by name, so
     * the numbered markers only record the order.
     */
    private static final String[] COLUMNS = new String[] {
            /*00*/ "_id",
            /*01*/ "playlist_id",
            /*02*/ "url",
            /*03*/ "number",
            /*04*/ "name",
            /*05*/ "http_user_agent",
            /*06*/ "logo",
            /*07*/ "category",
            /*08*/ "tvg_id",
            /*09*/ "tvg_name",
            /*10*/ "tvg_shift",
            /*11*/ "favorite",
            /*12*/ "parental_control",
            /*13*/ "sort_id",
            /*14*/ "codec",
            /*15*/ "chromecast_codec",
            /*16*/ "aspect_ratio",
            /*17*/ "scale",
            /*18*/ "audio_track",
            /*19*/ "subtitles_track",
            /*20*/ "catchup_type",
            /*21*/ "catchup_template",
            /*22*/ "catchup_days",
            /*23*/ "category_parental_control"
    };

    /**
     * playlistFilter must be non-null, because updateManualSort reads it before the constructor
     * returns.
     */
    public ChannelCursorAdapter(Context context, boolean showNumbers, CategoryFilter playlistFilter) {
        super(null);
        this.context = context;
        layoutInflater = LayoutInflater.from(context);
        imageLoader = ImageLoader.getInstance(context);
        placeholderDrawable = new LockIconDrawable(context);
        this.showNumbers = showNumbers;

        this.playlistFilter = playlistFilter;

        // With false this only clears any controller, so drag sorting starts only after a
        // sort-mode preference change or an explicit updateManualSort(true).
        updateManualSort(false);
    }

    /**
     * A null category flag counts as unlocked; any non-zero value locks.
     */
    private boolean isCategoryLocked(Cursor cursor) {
        return !cursor.isNull(categoryParentalControlIndex) && cursor.getInt(categoryParentalControlIndex) != 0;
    }

    /**
     * Static entry to the private check for callers that hold an adapter; the cursor must already
     * be positioned on a row.
     */
    public static boolean checkCategoryLocked(ChannelCursorAdapter adapter, Cursor cursor) {
        return adapter.isCategoryLocked(cursor);
    }

    /**
     * Looks the catchup columns up by name on each call, so it works on any cursor that has them.
     * A null catchup_type means no catchup and yields null, with template and days not read.
     */
    protected static StreamUrl readCatchup(Cursor cursor) {
        int columnIndex = cursor.getColumnIndexOrThrow("catchup_type");
        if (cursor.isNull(columnIndex)) {
            return null;
        }

        return new StreamUrl(StreamType.fromCode(cursor.getInt(columnIndex)),
                cursor.getString(cursor.getColumnIndexOrThrow("catchup_template")),
                cursor.getInt(cursor.getColumnIndexOrThrow("catchup_days")));
    }

    /**
     * Maps a display position to a cursor row through the controller's list; without a controller
     * the position is used as is. For example, after the first of three rows is dragged to the
     * end, the list is [1, 2, 0] and display position 2 reads cursor row 0.
     */
    private Integer mapPosition(int position) {
        return manualSortController != null ? manualSortController.getPosition(position) : position;
    }

    /**
     * A row is locked by its own parental_control flag or by its category's flag; a null cursor is
     * never locked.
     */
    public boolean isLocked(Cursor cursor) {
        return cursor != null &&
                (!cursor.isNull(parentalControlIndex) && cursor.getInt(parentalControlIndex) != 0
                || isCategoryLocked(cursor));
    }

    /**
     * The lock shows only once parental control settings hold a value, so flagged rows appear
     * unlocked until then.
     */
    public boolean isLockVisible(Cursor cursor) {
        return ParentalControlSettings.viewSettings(context).hasValue() && isLocked(cursor);
    }

    public boolean isFavorite(Cursor cursor) {
        return cursor != null && !cursor.isNull(favoriteIndex) && cursor.getInt(favoriteIndex) != 0;
    }

    // Drag in every direction: up, down, left and right.
    public int getDragFlags() {
        return ItemTouchHelper.UP | ItemTouchHelper.DOWN | ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT;
    }

    protected abstract ChannelViewHolder createHolder(ViewGroup parent);

    public void removeItemListener(ItemClickListener listener) {
        itemListeners.remove(listener);
    }

    /**
     * Manual sort needs all four conditions: recreate true, a favorites list, sort not locked, and
     * Manual sort mode for favorites; anything else detaches and drops the controller. A new
     * controller attaches at once if a RecyclerView is already known, otherwise
     * onAttachedToRecyclerView attaches it later. An existing controller is kept, with its dragged
     * order, while the conditions still hold.
     */
    public void updateManualSort(boolean recreate) {
        AppSettings settings = AppSettings.getInstance(context);
        boolean isFavorites = playlistFilter.isFavorites();
        AppSettings.SortMode sortMode = settings.getSortMode(isFavorites);

        boolean useManualSort = recreate
                && isFavorites
                && !settings.isSortLocked()
                && sortMode == AppSettings.SortMode.Manual;

        if (useManualSort) {
            if (manualSortController == null) {
                manualSortController = new ManualSortController(context, this);
                if (recyclerView != null) manualSortController.attach(recyclerView);
            }
        } else {
            if (manualSortController != null) {
                manualSortController.detach();
                manualSortController = null;
            }
        }
    }

    public void setItemActionListener(ItemActionListener itemActionListener) {
        this.itemActionListener = itemActionListener;
    }

    public void setNameListener(NameListener nameListener) {
        this.nameListener = nameListener;
    }

    public interface ItemActionListener {
        void onItemAction(int position, View anchor);
        boolean onCursorAction(Cursor cursor, View anchor);
    }

    public interface NameListener {
        void onLocalFileUrl(String iconUrl);
    }

    /**
     * Rebinds all rows only when the value actually changes.
     */
    public void setShowNumbers(boolean showNumbers) {
        if (showNumbers != this.showNumbers) {
            this.showNumbers = showNumbers;
            notifyDataSetChanged();
        }
    }

    /**
     * Toggles favorite state for the given positions, which are used directly as cursor rows
     * without the drag mapping. When the aggregate of isFavorite over them is FillLevel.FULL the
     * target is false, otherwise true. Only rows whose state differs from the target are saved,
     * each by its own asynchronous ChannelStore write keyed by name and URL. Positions the cursor
     * can't move to are skipped, and a current cursor must exist.
     */
    public void updateFavorites(List positions) {
        boolean favorite;
        Cursor cursor = getCursor();
        favorite = CommonUtils.aggregateSelectionState(getCursor(), positions,
                item -> isFavorite(item)) != FillLevel.FULL;

        for (Object position : positions) {
            if (cursor.moveToPosition((Integer) position)) {
                String name = cursor.getString(nameIndex);
                String url = cursor.getString(urlIndex);

                if (isFavorite(cursor) != favorite) {
                    new ChannelStore(context).saveFavoriteAsync(name, url, favorite);
                }
            }
        }
    }

    /**
     * Column indices are re-read only for a new non-null cursor. A column missing for
     * getColumnIndexOrThrow throws IllegalArgumentException here, while favorite,
     * parental_control, sort_id and http_user_agent may be absent and get -1.
     */
    @Override
    public Cursor swapCursor(Cursor cursor) {
        if (cursor != null && cursor != getCursor()) {
            playlistIdIndex = cursor.getColumnIndexOrThrow("playlist_id");
            urlIndex = cursor.getColumnIndexOrThrow("url");
            numberIndex = cursor.getColumnIndexOrThrow("number");
            nameIndex = cursor.getColumnIndexOrThrow("name");
            logoIndex = cursor.getColumnIndexOrThrow("logo");
            favoriteIndex = cursor.getColumnIndex("favorite");
            parentalControlIndex = cursor.getColumnIndex("parental_control");
            sortIdIndex = cursor.getColumnIndex("sort_id");
            userAgentIndex = cursor.getColumnIndex("http_user_agent");
            tvgIdIndex = cursor.getColumnIndexOrThrow("tvg_id");
            tvgNameIndex = cursor.getColumnIndexOrThrow("tvg_name");
            tvgShiftIndex = cursor.getColumnIndexOrThrow("tvg_shift");
            codecIndex = cursor.getColumnIndexOrThrow("codec");
            chromecastCodecIndex = cursor.getColumnIndexOrThrow("chromecast_codec");
            aspectRatioIndex = cursor.getColumnIndexOrThrow("aspect_ratio");
            scaleIndex = cursor.getColumnIndexOrThrow("scale");
            audioTrackIndex = cursor.getColumnIndexOrThrow("audio_track");
            subtitlesTrackIndex = cursor.getColumnIndexOrThrow("subtitles_track");
            categoryParentalControlIndex = cursor.getColumnIndexOrThrow("category_parental_control");
        }

        Cursor oldCursor = super.swapCursor(cursor);

        // Reset after the swap so the list size follows the new row count; any dragged display
        // order kept in it becomes the identity order again.
        if (manualSortController != null) {
            manualSortController.resetPositions();
        }
        return oldCursor;
    }

    /**
     * Result of collectNames: selected is the target lock state, and names lists the rows whose
     * current state differs from it.
     */
    public static class SelectionResult {
        public boolean selected;
        public List names = new ArrayList<>();
    }

    /**
     * Same rule as updateFavorites, applied to isLocked: FillLevel.FULL gives target false,
     * anything else true. Unreachable positions are skipped, and nothing is written; names are
     * only collected.
     */
    public SelectionResult collectNames(List positions) {
        SelectionResult selectionResult = new SelectionResult();
        Cursor cursor = getCursor();
        boolean selected = CommonUtils.aggregateSelectionState(getCursor(), positions,
                item -> isLocked(item)) != FillLevel.FULL;
        selectionResult.selected = selected;

        for (Object p : positions) {
            if (!cursor.moveToPosition((Integer) p)) {
                continue;
            }

            String name = cursor.getString(nameIndex);

            if (isLocked(cursor) != selected) selectionResult.names.add(name);
        }
        return selectionResult;
    }

    /**
     * Builds the loader for the channels URI with the COLUMNS projection; buildQuery also replaces
     * playlistFilter with the filter's legacy form.
     */
    public final CursorLoader createLoader(long playlistId, CategoryFilter categoryFilter,
                                           String nameQuery, Consumer additionalConstraints) {
        SelectionBuilder builder = buildQuery(playlistId, categoryFilter.isFavorites(), categoryFilter.getCategory(), nameQuery, additionalConstraints);
        return new CursorLoader(context, ProviderContract.getUris().getChannelsUri(),
                COLUMNS, builder.getSelection(), builder.getSelectionArgs(), builder.getSortOrder());
    }

    /**
     * Adds conditions in a fixed order: playlist, then favorites or category, parental filter,
     * name search, caller constraints, and finally the sort order for the list kind. Favorites
     * takes precedence over category, and a null category with favorites false keeps the whole
     * playlist.
     */
    public final SelectionBuilder buildQuery(long playlistId, boolean favorites, String category,
                                           String nameQuery, Consumer additionalConstraints) {
        // Stores the filter of this query, so createChannel without arguments and updateManualSort
        // follow the list last queried.
        playlistFilter = CategoryFilter.forLegacy(category, favorites);
        AppSettings settings = AppSettings.getInstance(context);

        SelectionBuilder builder = new SelectionBuilder();
        builder.whereEquals("playlist_id=?", String.valueOf(playlistId));

        if (favorites) {
            builder.whereEquals("favorite=?", "1");
        } else if (category != null) {
            builder.whereEquals("category=?", category);
        }

        // Locked channels and channels in locked categories are hidden only when the parental
        // filter setting is on and parental settings have a value; IS NOT 1 also keeps rows whose
        // flag is null.
        if (settings.isParentalFilterEnabled()
                && ParentalControlSettings.viewSettings(context).hasValue()) {
            builder.whereEquals("parental_control IS NOT ?", "1");
            builder.whereEquals("category_parental_control IS NOT ?", "1");
        }

        // The query becomes the normalized sort key wrapped in asterisks, so the GLOB matches it
        // anywhere in normalized_name; if normalization leaves an empty key, no name condition is
        // added.
        if (nameQuery != null && !TextUtils.isEmpty(nameQuery)) {
            String key = CollationUtils.toSortKey(nameQuery);

            if (!TextUtils.isEmpty(key)) {
                builder.whereEquals("channels.normalized_name GLOB ?", "*" + key + "*");
            }
        }

        // Callers add conditions on the same builder before the sort order is set.
        if (additionalConstraints != null) {
            additionalConstraints.accept(builder);
        }

        builder.setSortOrder(settings.getSortMode(favorites).getSortOrder());
        return builder;
    }

    /**
     * Ids, view types and binding all go through mapPosition, so a dragged row keeps its id and
     * content at its new display position.
     */
    @Override
    public long getItemId(int position) {
        return super.getItemId(mapPosition(position));
    }

    @Override
    public int getItemViewType(int position) {
        return super.getItemViewType(mapPosition(position));
    }

    @Override
    public void onBindViewHolder(@NonNull final RecyclerView.ViewHolder holder, int position) {
        super.onBindViewHolder(holder, mapPosition(position));
    }

    /**
     * Uses the category and favorites flag from the last buildQuery, or from the constructor.
     */
    @NonNull
    public PlayCommand createChannel(Cursor cursor) {
        return createChannel(playlistFilter.getCategory(), playlistFilter.isFavorites(), cursor);
    }

    /**
     * Reads the row under the cursor, so the cursor must be positioned first. Null columns fall
     * back: the user agent to the app setting, codec and aspect ratio to app defaults,
     * chromecast_codec to AUTO, scale to 100, audio and subtitle tracks to -1, and playlist id to
     * -1. readLogo also notifies nameListener.
     */
    @NonNull
    public PlayCommand createChannel(String category, boolean favorite, Cursor cursor) {
        String url = cursor.getString(urlIndex);
        String userAgent = cursor.getString(userAgentIndex);
        if (userAgent == null) {
            userAgent = AppSettings.getInstance(context).getUserAgent();
        }
        String tvgId = cursor.isNull(tvgIdIndex) ? null : cursor.getString(tvgIdIndex);
        String tvgName = cursor.getString(tvgNameIndex);
        int tvgShift = cursor.getInt(tvgShiftIndex);

        long playlistId = cursor.isNull(playlistIdIndex) ? -1 : cursor.getInt(playlistIdIndex);
        // The cursor row is read as it is, without the drag mapping of display positions.
        long id = super.getItemId(cursor.getPosition());

        String name = cursor.getString(nameIndex);
        int number = cursor.getInt(numberIndex);
        // Row position in the cursor, not the display position.
        int position = cursor.getPosition();
        String logo = readLogo(cursor);

        // The locked state passed on is the visible one, so it is false while parental settings
        // have no value.
        boolean locked = isLockVisible(cursor);

        VideoSettings.Codec codec = !cursor.isNull(codecIndex) ? VideoSettings.Codec.fromCode(cursor.getInt(codecIndex)) : AppSettings.getInstance(context).getDefaultCodec();

        VideoSettings.Codec chromecastCodec = !cursor.isNull(chromecastCodecIndex) ? VideoSettings.Codec.fromCode(cursor.getInt(chromecastCodecIndex)) : VideoSettings.Codec.AUTO;

        VideoSettings.AspectRatio aspectRatio = !cursor.isNull(aspectRatioIndex) ? VideoSettings.AspectRatio.fromCode(cursor.getInt(aspectRatioIndex)) : AppSettings.getInstance(context).getDefaultAspectRatio();

        int scale = !cursor.isNull(scaleIndex) ? cursor.getInt(scaleIndex) : 100;

        int audioTrack = !cursor.isNull(audioTrackIndex) ? cursor.getInt(audioTrackIndex) : -1;
        int subtitlesTrack = !cursor.isNull(subtitlesTrackIndex) ? cursor.getInt(subtitlesTrackIndex) : -1;

        VideoSettings settings = new VideoSettings(codec, chromecastCodec, aspectRatio, scale, audioTrack, subtitlesTrack);

        StreamUrl catchup = readCatchup(cursor);

        return new PlayCommand(playlistId, id, url, url, category, favorite,
                name, number, position, tvgId, tvgName, tvgShift,
                logo, userAgent, null, locked, settings, catchup, null);
    }

    protected View getClickableView(ChannelViewHolder holder) {
        return holder.itemView;
    }

    /**
     * Returning true consumes the event, so later listeners don't see it.
     */
    public interface ItemClickListener {
        boolean onItemClick(Object vh, View view);
        boolean onItemLongClick(Object vh);
    }

    public void addItemListener(ItemClickListener listener) {
        itemListeners.add(listener);
    }

    /**
     * Click handlers go on the view chosen by getClickableView. A click no listener consumes falls
     * back to holder.onClick with the item view; a long click no listener consumes returns false,
     * leaving it to the framework's default handling.
     */
    @Override
    @NonNull
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        final ChannelViewHolder holder = createHolder(parent);
        View view = getClickableView(holder);
        view.setOnClickListener(v -> {
            for (Object listener : itemListeners) {
                if (((ItemClickListener) listener).onItemClick(holder, v)) {
                    return;
                }
            }
            holder.onClick(holder.itemView);
        });
        view.setOnLongClickListener(v -> {
            for (Object listener : itemListeners) {
                if (((ItemClickListener) listener).onItemLongClick(holder)) {
                    return true;
                }
            }

            return false;
        });
        view.setLongClickable(true);

        return holder;
    }

    /**
     * Keeps the RecyclerView for updateManualSort, listens to preferences only while attached, and
     * attaches a controller that was made before any view was known.
     */
    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView view) {
        this.recyclerView = view;
        PreferenceManager.getDefaultSharedPreferences(context).registerOnSharedPreferenceChangeListener(this);

        if (manualSortController != null) {
            manualSortController.attach(view);
        }
    }

    /**
     * Reverse of attach: the controller is detached first, then the preference listener is removed
     * and the view reference cleared, so a controller created later waits for the next attach.
     */
    @Override
    public void onDetachedFromRecyclerView(@NonNull RecyclerView view) {
        if (manualSortController != null) {
            manualSortController.detach();
        }

        PreferenceManager.getDefaultSharedPreferences(context).unregisterOnSharedPreferenceChangeListener(this);
        this.recyclerView = null;
    }

    protected RecyclerView recyclerView;

    /**
     * Only two keys matter: favorites_channels_sort_mode re-evaluates manual sort and may start
     * it, while tv_mode always ends it; other keys are ignored.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        final boolean updateSort;

        if ("tv_mode".equals(key)) {
            updateSort = false;
        } else if ("favorites_channels_sort_mode".equals(key)) {
            updateSort = true;
        } else return;

        updateManualSort(updateSort);
    }

    public String readName(Cursor cursor) {
        return cursor.getString(nameIndex);
    }

    public String readUrl(Cursor cursor) {
        return cursor.getString(urlIndex);
    }

    public int readNumber(Cursor cursor) {
        return cursor.getInt(numberIndex);
    }

    /**
     * A null sort_id gives -1, which never equals a display index, so clearView always rewrites
     * such rows.
     */
    public int readSortId(Cursor cursor) {
        return !cursor.isNull(sortIdIndex) ? cursor.getInt(sortIdIndex) : -1;
    }

    /**
     * The number comes from the row under the cursor, so it must be on the same row the name was
     * read from.
     */
    final String formatName(String name, Cursor cursor) {
        return showNumbers ?
                AppHelper.formatNumbered(cursor.getInt(numberIndex), name)
                : name;
    }

    /**
     * Side effect: every logo read is also passed to nameListener.
     */
    public String readLogo(Cursor cursor) {
        String logo = cursor.getString(logoIndex);
        if (nameListener != null) {
            nameListener.onLocalFileUrl(logo);
        }
        return logo;
    }

    protected ImageLoader getImageLoader() {
        return imageLoader;
    }

    protected LayoutInflater getInflater() {
        return layoutInflater;
    }

    public ItemActionListener getItemActionListener() {
        return itemActionListener;
    }

    protected Drawable getPlaceholder() {
        return placeholderDrawable;
    }

    /**
     * Null whenever manual sorting is off.
     */
    public ManualSortController getManualSortController() {
        return manualSortController;
    }
}
