/*
 * Extends the Cast mini controller to show the playing channel's logo and the title of its current
 * EPG program. The current TVG from PlaybackController delivers a ChannelCurrentProgram, which the
 * fragment subscribes to for Program updates. While resumed, a CastStateNotifier built with this
 * fragment is registered with ChromecastService, and accept stores the playback request. Both
 * paths store their value and call refreshViews, which draws only once a request and a view exist.
 */
package ru.bellevio.android.iptv.common.chromecast;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.util.Consumer;
import androidx.lifecycle.Observer;

import com.google.android.gms.cast.framework.media.widget.MiniControllerFragment;

import epg.Program;

import free.load.dimon.tv.R;

import ru.bellevio.android.iptv.common.PlaybackController;
import ru.bellevio.android.iptv.common.analytics.EventTracker;
import ru.bellevio.android.iptv.common.icons.ImageLoader;
import ru.bellevio.android.iptv.common.player.playback.PlaybackRequest;
import ru.bellevio.android.iptv.common.player.progress.CatchupProgressUpdater;
import ru.bellevio.android.iptv.common.player.tvg.ChannelCurrentProgram;

public class IptvMiniControllerFragment extends MiniControllerFragment implements Observer<Program>, Consumer<PlaybackRequest> {
    private static final String TAG = IptvMiniControllerFragment.class.getSimpleName();

    private PlaybackRequest playerItem;

    private CastStateNotifier castListener;

    private ChannelCurrentProgram currentProgram;
    private Program currentEpg;
    private ImageLoader logoLoader;

    private TextView subtitleView;
    private ImageView iconView;

    /**
     * Moves the Program subscription when the channel program object changes, detaching from the
     * old one before attaching to the new, so the fragment never observes two at once; the same
     * object is ignored and null just detaches.
     */
    private final Observer playerObserver = new Observer<ChannelCurrentProgram>() {
        @Override
        public void onChanged(ChannelCurrentProgram programInfo) {
            if (programInfo != currentProgram) {
                if (currentProgram != null) {
                    currentProgram.removeObserver(IptvMiniControllerFragment.this);
                }
                currentProgram = programInfo;
                if (currentProgram != null) {
                    currentProgram.addObserver(IptvMiniControllerFragment.this);
                }
            }
        }
    };

    @Override
    public void onChanged(@Nullable Program epg) {
        // Updates arriving without a context are dropped, EPG value included, so it is not kept
        // for later.
        if (getContext() != null) {
            currentEpg = epg;
            refreshViews();
        }
    }

    @Override
    public void accept(@Nullable PlaybackRequest request) {
        playerItem = request;
        refreshViews();
    }

    /**
     * Needs both a request and a view; without a request, EPG changes are stored but not drawn
     * until accept supplies one.
     */
    private void refreshViews() {
        PlaybackRequest request = playerItem;
        if (request == null) {
            return;
        }

        View view = getView();
        if (view == null) {
            return;
        }

        // Posted to the view so it runs on the UI thread; the request is captured now, while
        // currentEpg is read when the task runs and so gives the latest program.
        view.post(() -> {
            logoLoader.load(request.getCommand().getName(),
                    request.getCommand().getLogo(),
                    iconView);
            Program epg = currentEpg;
            if (epg == null || CatchupProgressUpdater.hasNoTitle(view.getContext(), epg)) {
                // INVISIBLE keeps the subtitle's layout space.
                subtitleView.setVisibility(View.INVISIBLE);
            } else {
                subtitleView.setText(epg.getTitle());
                subtitleView.setVisibility(View.VISIBLE);
            }
        });
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Observers added here are removed in onDestroy; logoLoader must be set before any posted
        // refresh runs.
        logoLoader = ImageLoader.getInstance(requireContext());
        PlaybackController.getInstance().getCurrentTvg().addObserver(playerObserver);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A failure in base view creation or the lookups is tracked and null is returned, leaving
        // the fragment without a view.
        try {
            View view = super.onCreateView(inflater, container, savedInstanceState);

            subtitleView = view.findViewById(R.id.subtitle_view);
            iconView = view.findViewById(R.id.icon_view);

            return view;
        } catch (Exception e) {
            EventTracker.getInstance().trackError(TAG, e);
        }

        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops both the TVG observer and the current program subscription so neither calls this
        // fragment after destruction.
        PlaybackController.getInstance().getCurrentTvg().removeObserver(playerObserver);
        if (currentProgram != null) {
            currentProgram.removeObserver(this);
        }
    }

    @Override
    public void onPause() {
        // The listener lives only between onResume and onPause; each resume creates a new
        // notifier.
        ChromecastService.getInstance(requireContext()).removeListener(castListener);
        castListener = null;
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        castListener = new CastStateNotifier(requireContext(), this);
        // updateNow replays an already connected session to the new listener immediately.
        ChromecastService.getInstance(requireContext()).addListener(castListener, true);
    }

}
