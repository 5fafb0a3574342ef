/*
 * Builds promise chains on the PlaybackService. create starts a chain on the service's background
 * looper with the playback preferences loader. observe and map first take the service's player
 * from the stream. Each then returns a ServiceExecutor whose main-thread callbacks come after that
 * step.
 */
package ru.bellevio.android.iptv.common.player.control;

import android.content.Context;

import androidx.arch.core.util.Function;
import androidx.core.util.Consumer;

import ru.bellevio.android.iptv.common.player.PlaybackPreferences;
import ru.bellevio.android.iptv.common.player.PlaybackService;
import ru.bellevio.android.iptv.common.util.async.Promise;
import ru.bellevio.android.iptv.common.util.async.TaskScheduler;

public class ServiceSession extends ServiceExecutor {

    public ServiceSession(Promise stream) {
        // The parent receives the player promise as its source argument.
        super(stream, stream.map(s -> ((PlaybackService) s).getPlayer()));
    }

    public static ServiceSession create(Context context) {
        return new ServiceSession(TaskScheduler.forLooper(PlaybackService.getBackgroundLooper()).chain(PlaybackPreferences.createLoader(context)));
    }

    public ServiceExecutor observe(Consumer action) {
        // The action gets the player on the background side. The returned executor wraps the
        // promise returned by thenAcceptOnBackground as both its stream and its source.
        Promise executor = stream.map(s -> ((PlaybackService) s).getPlayer()).thenAcceptOnBackground(action);
        return new ServiceExecutor(executor, executor);
    }

    public ServiceExecutor map(Function function) {
        Promise mapped = stream.map(s -> ((PlaybackService) s).getPlayer());
        Promise then = mapped.thenCompose(function);

        // The stream is the composed promise, and the source is the player promise it came from.
        return new ServiceExecutor(then, mapped);
    }
}
