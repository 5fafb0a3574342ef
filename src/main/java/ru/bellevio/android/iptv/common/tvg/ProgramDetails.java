/*
 * Holds one program's display details and times and carries them across Parcel boundaries.
 * Categories arrive as one joined string, which both constructors split into a list with
 * TvgContract.Uris.splitIds. writeToParcel joins them back with joinIds, so the parcel stores them
 * as a single string. getProgress maps a moment onto a progress scale between the start and end
 * times.
 */
package ru.bellevio.android.iptv.common.tvg;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

import ru.bellevio.android.tvg.provider.TvgContract;

public class ProgramDetails implements Parcelable {

    /**
     * Recreates instances through the Parcel constructor; newArray gives the framework typed
     * arrays.
     */
    public static final Creator CREATOR = new Creator() {
        @Override
        public Object createFromParcel(final Parcel source) {
            return new ProgramDetails(source);
        }

        @Override
        public Object[] newArray(final int size) {
            return new ProgramDetails[size];
        }
    };
    private final String title;
    private final String description;
    private final String imageUrl;
    private final String subtitle;
    private final long programId;
    private final long startTime;
    private final long endTime;
    /**
     * Built once in the constructor from the joined string.
     */
    private final List categories;

    /**
     * Read order must match writeToParcel exactly: title, description, subtitle, start, end,
     * programId, image, categories.
     */
    protected ProgramDetails(final Parcel in) {
        title = in.readString();
        description = in.readString();
        subtitle = in.readString();
        startTime = in.readLong();
        endTime = in.readLong();
        programId = in.readLong();
        imageUrl = in.readString();

        String joinedCategories = in.readString();
        categories = TvgContract.Uris.splitIds(joinedCategories);
    }

    public ProgramDetails(
            final String title,
            final String description,
            final String subtitle,
            final long startTime,
            final long endTime,
            final long programId,
            final String imageUrl,
            final String joinedCategories) {

        this.title = title;
        this.description = description;
        this.subtitle = subtitle;
        this.startTime = startTime;
        this.endTime = endTime;
        this.programId = programId;
        this.imageUrl = imageUrl;

        this.categories = TvgContract.Uris.splitIds(joinedCategories);
    }

    public List getCategories() {
        return categories;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public long getEndTime() {
        return endTime;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public int describeContents() {
        return 0;
    }

    public long getProgramId() {
        return programId;
    }

    /**
     * Clamps to 0 at or before the start and to max at or after the end, so the division runs only
     * when startTime < time < endTime, where endTime - startTime is positive. Example: start 1000,
     * end 3000, time 1500 and max 100 give 100 * 500 / 2000 = 25. The product is taken in long
     * before the cast.
     */
    public int getProgress(final long time, final int max) {
        if (time <= startTime) {
            return 0;
        } else if (time >= endTime) {
            return max;
        } else {
            return (int) (max * (time - startTime) / (endTime - startTime));
        }
    }

    public long getStartTime() {
        return startTime;
    }

    public String getDescription() {
        return description;
    }

    public String getTitle() {
        return title;
    }

    /**
     * Write order mirrors the Parcel constructor; changing one side alone misreads every later
     * field.
     */
    public void writeToParcel(final Parcel dest, final int flags) {
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(subtitle);
        dest.writeLong(startTime);
        dest.writeLong(endTime);
        dest.writeLong(programId);
        dest.writeString(imageUrl);

        // Categories travel as one string and are split again by the Parcel constructor.
        String joinedCategories = TvgContract.Uris.joinIds(categories);

        dest.writeString(joinedCategories);
    }
}
