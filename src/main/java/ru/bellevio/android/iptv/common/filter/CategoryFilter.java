/*
 * Represents which slice of the channel list is shown: all channels, favorites, the category list,
 * or one named category. Instances come only from the static factories, fromJson or
 * readFromParcel, and the category string matters only for the single-category kind. There are two
 * persistence forms: the Parcel form writes the enum ordinal and then the string, and the JSON
 * form stores the enum name plus a name field for a single category.
 */
package ru.bellevio.android.iptv.common.filter;

import android.content.Context;
import android.os.Parcel;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import free.load.dimon.tv.R;

import org.json.JSONException;
import org.json.JSONObject;

import ru.bellevio.android.iptv.common.CommonUtils;
import ru.bellevio.android.iptv.common.analytics.EventTracker;

/**
 * Channel list filter: all channels, favorites, the category list or a single category.
 */
public class CategoryFilter {
    public static CategoryFilter all() {
        return new CategoryFilter(Kind.ALL, null);
    }

    public static CategoryFilter categories() {
        return new CategoryFilter(Kind.CATEGORIES, null);
    }

    public static CategoryFilter ofCategory(@NonNull String category) {
        return new CategoryFilter(Kind.CATEGORY, category);
    }

    /**
     * A null category maps to the all-channels filter rather than to a category filter with no
     * name.
     */
    public static CategoryFilter ofNullableCategory(@Nullable String category) {
        return category != null ? ofCategory(category) : all();
    }

    public static CategoryFilter favorites() {
        return new CategoryFilter(Kind.FAVORITES, null);
    }

    @Deprecated
    public static CategoryFilter forLegacy(@Nullable String category, boolean favoritesOnly) {
        // favoritesOnly wins; when it is true the category argument is ignored.
        return favoritesOnly ? favorites() : ofNullableCategory(category);
    }

    /**
     * The Parcel form stores these constants by ordinal, so reordering them changes how parcels
     * written earlier are read. The JSON form stores names, so renaming a constant makes fromJson
     * fail for old data.
     */
    private enum Kind {
        FAVORITES,
        ALL,
        CATEGORIES,
        CATEGORY
    }

    private final Kind kind;
    private final String category;

    private CategoryFilter(Kind kind, String category) {
        this.kind = kind;
        this.category = category;
    }

    public static CategoryFilter readFromParcel(Parcel in) {
        // Reads the fields in the same order that writeToParcel writes them. An ordinal outside
        // the enum throws ArrayIndexOutOfBoundsException.
        return new CategoryFilter(Kind.values()[in.readInt()], in.readString());
    }

    @Override
    public boolean equals(@Nullable Object o) {
        return o instanceof CategoryFilter && kind == ((CategoryFilter) o).kind && CommonUtils.equalsNullable(category, ((CategoryFilter) o).category);
    }

    @Nullable
    public String getCategory() {
        return kind == Kind.CATEGORY ? category : null;
    }

    /**
     * A single category uses its own name as the title. ALL matches no case in the switch and
     * keeps the default all_channels string.
     */
    public String getTitle(Context context) {
        int resId = R.string.all_channels;

        switch (kind) {
            case CATEGORY:
                return category;
            case FAVORITES:
                resId = R.string.favorites;
                break;
            case CATEGORIES:
                resId = R.string.categories;
                break;
        }

        return context.getString(resId);
    }

    @Override
    public int hashCode() {
        // Consistent with equals, because equal kind and category give equal sums; for example,
        // the FAVORITES filter with no category hashes to its ordinal 0.
        return kind.ordinal() + (category != null ? category.hashCode() : 0);
    }

    public boolean isAll() {
        return kind == Kind.ALL;
    }

    public boolean isCategories() {
        return kind == Kind.CATEGORIES;
    }

    public boolean isCategory() {
        return kind == Kind.CATEGORY;
    }

    public boolean isFavorites() {
        return kind == Kind.FAVORITES;
    }

    /**
     * Returns null for null input and for any failure, such as malformed JSON, an unknown kind
     * name, or a CATEGORY object without a name field. The three kinds that have no category are
     * built through their factories.
     */
    public static CategoryFilter fromJson(String json) {
        if (json == null) {
            return null;
        }

        try {
            JSONObject obj = new JSONObject(json);
            Kind kind = Kind.valueOf(obj.getString("kind"));
            switch (kind) {
                case FAVORITES:
                    return favorites();
                case ALL:
                    return all();
                case CATEGORIES:
                    return categories();
                default:
                    return new CategoryFilter(kind, obj.getString("name"));
            }
        } catch (Exception e) {
            EventTracker.getInstance();
            return null;
        }
    }

    /**
     * Writes only the kind for every kind except CATEGORY, which also gets name. Returns null if
     * building the object throws JSONException.
     */
    @Nullable
    public String toJson() {
        try {
            JSONObject obj = new JSONObject();
            obj.put("kind", kind.name());
            if (kind == Kind.CATEGORY) {
                obj.put("name", category);
            }
            return obj.toString();
        } catch (JSONException e) {
            EventTracker.getInstance();
            return null;
        }
    }

    public void writeToParcel(Parcel dest) {
        dest.writeInt(kind.ordinal());
        dest.writeString(category);
    }
}
