/*
 * Pairs the uri to play with its PlayCommand and an optional start position, and carries all three
 * through an Intent. Equality depends on the channel plus catchup equivalence and hashCode on the
 * channel alone, while hashKey gives a separate key from dbUrl and program start.
 */
package ru.bellevio.android.iptv.common.player.playback;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Arrays;

import ru.bellevio.android.iptv.common.chromecast.ChromecastService;
import ru.bellevio.android.iptv.common.catchup.CatchupOptions;

public class PlaybackRequest {
    private PlayCommand command;
    private final Uri uri;
    /**
     * Null means no start position; in intents it is stored as -1.
     */
    private Long startPosition = null;

    public PlaybackRequest(@NonNull Uri uri, PlayCommand command) {
        this.uri = uri;
        this.command = command;
    }

    /**
     * Returns null when the command or the intent's data uri is missing. A startPosition extra of
     * -1 means none, so a real value of -1 cannot round-trip.
     */
    public static PlaybackRequest fromIntent(Intent intent, Context context) {
        PlayCommand command = PlayCommand.fromIntent(intent, context);
        if (command == null)
            return null;
        Uri uri = intent.getData();
        if (uri == null)
            return null;
        PlaybackRequest result = new PlaybackRequest(uri, command);

        long startPosition = intent.getLongExtra("startPosition", -1);
        if (startPosition != -1)
            result.setStartPosition(startPosition);

        return result;
    }

    /**
     * Same channel plus equivalent catchup; uri and start position are not compared, and hashCode
     * hashes the channel alone.
     */
    public boolean equivalentTo(PlaybackRequest other) {
        return other != null
                && command.isSameChannel(other.command)
                && CatchupOptions.areEquivalent(command.getCatchupOptions(),
                other.command.getCatchupOptions());
    }

    public PlayCommand getCommand() {
        return command;
    }

    @Override
    public int hashCode() {
        // Hashes only playlist id and number, the fields isSameChannel compares, so equal requests
        // always share a hash.
        return Arrays.hashCode(new Object[]{command.getPlaylistId(), command.getNumber()});
    }

    public int hashKey() {
        // XORs the dbUrl hash with the low 32 bits of the catchup program start; a live request
        // uses the dbUrl hash alone.
        int result = command.getDbUrl().hashCode();

        CatchupOptions catchupOptions = command.getCatchupOptions();
        if (catchupOptions != null)
            result ^= (int) (catchupOptions.getProgram().getStartTime());

        return result;
    }

    public void fillIntent(Intent intent) {
        command.fillIntent(intent);
        intent.setData(uri);
        intent.putExtra("startPosition", startPosition != null ? startPosition : -1);
    }

    @Override
    public boolean equals(Object o) {
        // Requires an exact class match, so a subclass instance never equals a PlaybackRequest.
        if (o == null || !o.getClass().equals(PlaybackRequest.class))
            return false;

        return o == this || equivalentTo((PlaybackRequest)o);
    }

    @Nullable
    public Long getStartPosition() {
        return startPosition;
    }

    @NonNull
    public Uri getUri() {
        return uri;
    }

    public void setStartPosition(long startPosition) {
        this.startPosition = startPosition;
    }

    @NonNull
    @Override
    public String toString() {
        return uri + "|" + startPosition + "|" + command;
    }

    public VideoSettings.Codec resolveCodec(Context context) {
        return command.getVideoOptions().getCodec(ChromecastService.getInstance(context).isConnected());
    }
}
