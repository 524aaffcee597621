/*
 * Removes dialog 3, which the other track info runnables also close first, then shows the
 * unable_to_get_track_info message as a long toast.
 */
package com.lormelix.mydu;

import android.widget.Toast;

final class Audio366368TrackInfoErrorRunnable implements Runnable {

	final Audio366368 activity;

	Audio366368TrackInfoErrorRunnable(Audio366368 activity)
	{
		this.activity = activity;
	}

	@Override
	public void run()
	{
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
