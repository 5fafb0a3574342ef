/*
 * Process-wide holder for the binding to PlaybackService, which it publishes through a LiveData
 * once connected. The singleton's lock and the connected and bound flags let only one bind be in
 * progress at a time. whenServiceReady binds if needed, then hands the service to a callback
 * either at once or on the first non-null value. Disconnection or a dead binding clears both flags
 * and installs a fresh LiveData, so a later call binds again.
 */
package ru.bellevio.android.iptv.common.player;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Looper;

import androidx.annotation.Nullable;
import androidx.core.util.Consumer;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;

import ru.bellevio.android.iptv.common.analytics.EventTracker;
import ru.bellevio.android.iptv.common.util.async.Promise;
import ru.bellevio.android.iptv.common.util.async.TaskScheduler;

public final class PlaybackPreferences {

	private static final PlaybackPreferences INSTANCE = new PlaybackPreferences();

	private PlaybackPreferences() {
	}

	private volatile boolean connected;
	/**
	 * True only while a bind request is pending; it is cleared once connected is set.
	 */
	private volatile boolean bound;

	private ServiceConnection connection = new ServiceConnection() {
		@Override
		public void onServiceConnected(final ComponentName name, final IBinder service) {
            synchronized (INSTANCE) {
                connected = true;

                PlaybackService serviceObject =
                        ((PlaybackService.PlaybackBinder) service).getService();

                // setValue must run on the main thread, and ServiceConnection callbacks are
                // delivered there.
                serviceLiveData.setValue(serviceObject);
                bound = false;
            }
		}

		@Override
		public void onServiceDisconnected(final ComponentName name) {
			resetConnection(PlaybackPreferences.this);
		}

		@Override
		public void onBindingDied(final ComponentName name) {
			resetConnection(PlaybackPreferences.this);
		}
	};

	static void resetConnection(PlaybackPreferences preferences) {
        synchronized (preferences) {
            preferences.connected = false;
            preferences.bound = false;
            // The new LiveData starts empty, so getService returns null until the next connection.
            preferences.serviceLiveData = new MutableLiveData<>();
        }
    }

	/**
	 * Returns a Promise completed with the service on the scheduler of the calling thread's
	 * looper.
	 */
	public static Promise createLoader(Context context) {
		TaskScheduler scheduler = TaskScheduler.forLooper(Looper.myLooper());
		return new PlaybackServiceRequest(scheduler, scheduler.currentExecutor(), context);
	}

	private MutableLiveData<PlaybackService> serviceLiveData = new MutableLiveData<>();

	@Nullable
	public static PlaybackService getService() {
		return INSTANCE.serviceLiveData.getValue();
	}

	public static void bindOnStart(Application application) {
		bindService(application.getApplicationContext());
	}

	private static void bindService(Context context) {
        synchronized (INSTANCE) {
            // Skips binding when already connected or when a bind is pending; bound records
            // whether bindService accepted the request.
            if (!INSTANCE.connected && !INSTANCE.bound) {
                try {
                    INSTANCE.bound = context.bindService(
                            new Intent(context, PlaybackService.class), INSTANCE.connection,
                            Context.BIND_AUTO_CREATE);
                } catch (Exception e) {
                    EventTracker.getInstance();
                }
            }
        }
	}

	public static void whenServiceReady(
			Context context, Consumer<PlaybackService> consumer) {

		bindService(context);

		// Fast path: an already published service is passed to the consumer synchronously on the
		// calling thread.
		final PlaybackService value = getService();
		if (value != null) {
			consumer.accept(value);
		} else {
			final Observer<PlaybackService> observer = new Observer<PlaybackService>() {
				@Override
				public void onChanged(@Nullable final PlaybackService service) {
					// Null values are ignored; the observer removes itself after the first
					// delivery, even if the consumer throws.
					if (service != null) {
						try {
							consumer.accept(service);
						} finally {
							INSTANCE.serviceLiveData.removeObserver(this);
						}
					}
				}
			};
			// A LifecycleOwner context ties the observer to that lifecycle, so it receives values
			// only while started and is removed on destroy.
			if (context instanceof LifecycleOwner) {
				INSTANCE.serviceLiveData.observe((LifecycleOwner) context, observer);
			} else {
				INSTANCE.serviceLiveData.observeForever(observer);
			}
		}
	}
}
