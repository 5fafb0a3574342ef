/*
 * Wraps another ChannelPlayer and forwards every call, except that play and requestTvg can first
 * demand the PIN. When the view settings report expired and the call is one that parental control
 * covers, it builds a parcelable listener holding the call's data and shows a PIN dialog through
 * the dialog shower, then returns. The listener's onConfirmed resets the view expiry and replays
 * the call on the target player. The delegate must also be a Context, since it is cast to one to
 * read the settings and to build the dialog.
 */
package ru.bellevio.android.iptv.common.parent;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.Nullable;

import ru.bellevio.android.iptv.common.ChannelPlayer;
import ru.bellevio.android.iptv.common.dialog.DialogShower;
import ru.bellevio.android.iptv.common.player.playback.PlaybackRequest;
import ru.bellevio.android.iptv.common.widget.recycler.ChannelCursorAdapter;

/**
 * Request play manager that requires pin code if parental control is expired.
 */
public class ParentalControlChannelPlayDecorator implements ChannelPlayer {

    /**
     * Must be a Context as well as a ChannelPlayer, because play and requestTvg cast it.
     */
    private final ChannelPlayer delegate;

    public ParentalControlChannelPlayDecorator(ChannelPlayer delegate) {
        this.delegate = delegate;
    }

    @Override
    public DialogShower getDialogShower() {
        return delegate.getDialogShower();
    }

    @Override
    public long getChannelId() {
        return delegate.getChannelId();
    }

    @Override
    public void select(long id, String tvgId) {
        delegate.select(id, tvgId);
    }

    @Override
    public void play(PlaybackRequest request) {
        // Requests that are not parental-control commands skip the settings read because of the
        // short-circuit.
        if (request.getCommand().isParentalControl() &&
                new ParentalControlViewSettings((Context) delegate).isExpired()) {
            // The request is stored as an intent so the listener can be written to and read back
            // from a parcel.
            PinCodeHelper.PinCodeDialogListener listener = new ChannelViewListener(request);

            // false leaves the INIT_PIN_CODE option out of the dialog.
            ParentalControlDialog pinDialog = ParentalControlPinDialog.create(listener, (Context) delegate, false);
            getDialogShower().show(pinDialog);
        } else {
            delegate.play(request);
        }
    }

    @Nullable
    @Override
    public ChannelCursorAdapter.NameListener getNameListener() {
        return delegate.getNameListener();
    }

    @Override
    public void requestTvg(long id, int position, String tvgId, boolean all) {
        // Only a request for all entries needs the PIN; otherwise it is forwarded as it is.
        if (all && new ParentalControlViewSettings((Context) delegate).isExpired()) {
            // The id, position and tvg id are kept so the same call can be repeated once the PIN
            // is confirmed.
            ChannelTvgListener listener = new ChannelTvgListener(id, position, tvgId);

            ParentalControlDialog pinDialog = ParentalControlPinDialog.create(listener, (Context) delegate, false);
            getDialogShower().show(pinDialog);
        } else {
            delegate.requestTvg(id, position, tvgId, all);
        }
    }

    @Override
    public boolean isBusy() {
        return delegate.isBusy();
    }

    @Override
    public boolean isLocked() {
        return delegate.isLocked();
    }

    /**
     * Replays requestTvg for all entries after the PIN is accepted; its three fields are its whole
     * parcel state, written and read as long, int, string.
     */
    private static class ChannelTvgListener implements PinCodeHelper.PinCodeDialogListener {
        /**
         * Android finds a Parcelable's creator through a static field named CREATOR; the raw type
         * makes createFromParcel return Object.
         */
        public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
            @Override
            public Object createFromParcel(Parcel in) {
                return new ChannelTvgListener(in);
            }

            @Override
            public Object[] newArray(int size) {
                return new ChannelTvgListener[size];
            }
        };

        private final long id;
        private final int position;
        private final String tvgId;

        ChannelTvgListener(long id, int position, String tvgId) {
            this.id = id;
            this.position = position;
            this.tvgId = tvgId;
        }

        /**
         * Reads in the exact order writeToParcel writes, so both sides must change together.
         */
        ChannelTvgListener(Parcel parcel) {
            id = parcel.readLong();
            position = parcel.readInt();
            tvgId = parcel.readString();
        }

        @Override
        public void onConfirmed(Object target, Context context) {
            // The target must be a ChannelPlayer or the cast throws ClassCastException.
            ChannelPlayer player = (ChannelPlayer) target;

            // Resets the expiry, then repeats the request for all entries, which the open lock no
            // longer gates.
            new ParentalControlViewSettings(context).setExpiryFromNow();
            player.requestTvg(id, position, tvgId, true);
        }

        /**
         * Cancelling leaves the request undone.
         */
        @Override
        public void onCancelled(Object target) {
            onCancel();
        }

        public void onCancel() {
            // do nothing
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeLong(id);
            dest.writeInt(position);
            dest.writeString(tvgId);
        }
    }

    /**
     * Replays a play request after the PIN is accepted, keeping the request as an intent filled by
     * PlaybackRequest.fillIntent.
     */
    private static class ChannelViewListener implements PinCodeHelper.PinCodeDialogListener {
        public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
            @Override
            public Object createFromParcel(Parcel in) {
                return new ChannelViewListener(in);
            }

            @Override
            public Object[] newArray(int size) {
                return new ChannelViewListener[size];
            }
        };

        private final Intent intent;

        /**
         * Restores the extras bundle first and the data URI second, the order writeToParcel uses.
         */
        ChannelViewListener(Parcel parcel) {
            Intent intent = new Intent();
            intent.putExtras(parcel.readBundle());
            intent.setData(Uri.parse(parcel.readString()));
            this.intent = intent;
        }

        ChannelViewListener(PlaybackRequest request) {
            intent = new Intent();
            request.fillIntent(intent);
        }

        @Override
        public void onConfirmed(Object target, Context context) {
            ChannelPlayer player = (ChannelPlayer) target;

            // As in the tvg listener, the expiry is reset before the call is replayed.
            new ParentalControlViewSettings(context).setExpiryFromNow();
            // fromIntent may return null, and then nothing is played.
            PlaybackRequest request = PlaybackRequest.fromIntent(intent, context);

            if (request != null) {
                player.play(request);
            }
        }

        @Override
        public void onCancelled(Object target) {
            onCancel();
        }

        public void onCancel() {
            // do nothing
        }

        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * The data URI is written with toString, so the intent must carry data when it is
         * parcelled.
         */
        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeBundle(intent.getExtras());
            dest.writeString(intent.getData().toString());
        }
    }
}
