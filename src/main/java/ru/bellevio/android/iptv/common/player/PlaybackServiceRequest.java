/*
 * Promise that completes with the PlaybackService once it is bound. Registration happens in the
 * constructor, so if the service is already available, completion can occur before the constructor
 * returns.
 */
package ru.bellevio.android.iptv.common.player;

import android.content.Context;

import ru.bellevio.android.iptv.common.util.async.Promise;
import ru.bellevio.android.iptv.common.util.async.TaskExecutor;
import ru.bellevio.android.iptv.common.util.async.TaskScheduler;

class PlaybackServiceRequest extends Promise {

	final Context context;
	
	PlaybackServiceRequest(TaskScheduler resultScheduler, TaskExecutor executor, Context context) {
		super(resultScheduler, executor);
		this.context = context;
		
		PlaybackPreferences.whenServiceReady(
				context, service -> { PlaybackServiceRequest.this.complete(service); });
	}
}
