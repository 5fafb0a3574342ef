/*
 * Parcelable description of a playlist: id, name, stream urls, a guide url and an optional
 * StreamUrl guide source. Instances are filled in through Builder, which mutates the one Playlist
 * it wraps and runs CatchupHelper.applyCatchupFromInfo after the name or guide source changes.
 * build returns that same object.
 */
package ru.bellevio.android.iptv.common.loader;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.Nullable;

import app.stream.type.StreamType;
import app.stream.type.StreamUrl;
import app.util.StringUtils;

import java.util.Arrays;

import ru.bellevio.android.iptv.common.CommonUtils;
import ru.bellevio.android.iptv.common.catchup.CatchupHelper;

public class Playlist implements Parcelable {

    /**
     * Required by the Parcelable contract to rebuild instances from the layout that writeToParcel
     * produces.
     */
    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        @Override
        public Playlist createFromParcel(Parcel in) {
            return new Playlist(in);
        }

        @Override
        public Playlist[] newArray(int size) {
            return new Playlist[size];
        }
    };
    private long id;
    private String name;
    private String[] urls;
    private String epgUrl;
    private StreamUrl epgSource;

    public Playlist(long id,
                    String name,
                    String epgUrl,
                    String[] urls,
                    StreamUrl epgSource) {
        this.id = id;
        this.name = null;
        this.urls = urls;
        this.epgUrl = null;
        this.epgSource = null;
    }

    /**
     * Fields are read in the order writeToParcel writes them: id, name, guide url, url array, then
     * the source type followed by its url and days.
     */
    protected Playlist(Parcel in) {
        id = in.readLong();
        name = in.readString();
        epgUrl = in.readString();
        urls = in.createStringArray();
        // A type of -1 means there is no guide source, and then no url or days follow in the
        // parcel.
        final int sourceType = in.readInt();
        if (sourceType != -1) {
            epgSource = new StreamUrl(
                    StreamType.fromCode(sourceType),
                    in.readString(),
                    in.readInt()
            );
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String[] getUrls() {
        return urls;
    }

    public String getEpgUrl() {
        return epgUrl;
    }

    @Nullable
    public StreamUrl getEpgSource() {
        return epgSource;
    }

    @Override
    public int hashCode() {
        // For id 2 the seed is 34 + 37 + 17 = 88. The name hash times 88, plus 17, is then
        // multiplied by the url array hash, so a null url array gives 0.
        int hash = (int) id * 17 + 37 + 17;
        return ((name == null ? 0 : name.hashCode()) * hash + 17) * Arrays.hashCode(urls);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Playlist))
            return false;
        Playlist p2 = (Playlist) o;
        // Compares id, name, urls and guide source, but not the guide url. hashCode uses only id,
        // name and urls, which stays consistent with this.
        return p2.id == id &&
                CommonUtils.equalsNullable(name, p2.name) &&
                Arrays.equals(urls, p2.urls) &&
                CommonUtils.equalsNullable(epgSource, p2.epgSource);
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeLong(id);
        parcel.writeString(name);
        parcel.writeString(epgUrl);
        parcel.writeStringArray(urls);

        // Written last: the type code, url and days for a source, or a lone -1, which the reading
        // constructor treats as no source.
        final int epgSourceDays;
        if (epgSource != null) {
            parcel.writeInt(epgSource.getType().getCode());
            parcel.writeString(epgSource.getUrl());
            epgSourceDays = epgSource.getDays();
        }
        else {
            epgSourceDays = -1;
        }
        parcel.writeInt(epgSourceDays);
    }

    public static Builder builder() {
        // Starts from id -1 and an empty url array.
        return new Builder(new Playlist(-1, null, null, StringUtils.EMPTY_STRING_ARRAY, null));
    }

    public static class Builder {

        private final Playlist playlist;
        /**
         * True while the catchup helper runs, so the helper's own calls to setName or setEpgSource
         * change the field without re-entering it.
         */
        private boolean notifying;

        protected Builder(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Runs the helper with the guard set; finally clears the guard even if the helper throws.
         */
        private Builder flushChanges() {
            notifying = true;
            try {
                CatchupHelper.applyCatchupFromInfo(this);
                return this;
            } finally {
                notifying = false;
            }
        }

        /**
         * Returns the wrapped instance itself, so later setter calls on this builder still change
         * it.
         */
        public Playlist build() {
            return playlist;
        }

        public StreamUrl getEpgSource() {
            return playlist.getEpgSource();
        }

        public String getName() {
            return playlist.getName();
        }

        public Builder setEpgSource(StreamUrl epgSource) {
            playlist.epgSource = epgSource;
            if (notifying)
                return this;

            notifying = true;
            try {
                CatchupHelper.applyCatchupFromInfo(this);
                return this;
            } finally {
                notifying = false;
            }
        }

        /**
         * Unlike setName and setEpgSource, changing the id or guide url does not run the catchup
         * helper.
         */
        public Builder setId(long id) {
            playlist.id = id;
            return this;
        }

        public Builder setEpgUrl(String epgUrl) {
            playlist.epgUrl = epgUrl;
            return this;
        }

        public Builder setName(String name) {
            playlist.name = name;
            if (notifying)
                return this;
            return flushChanges();
        }
    }
}
