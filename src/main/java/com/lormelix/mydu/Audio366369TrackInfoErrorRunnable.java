package com.lormelix.mydu;

import android.widget.Toast;

/**
 * Runnable that tells the user that the track info couldn't be retrieved.
 */
final class Audio366369TrackInfoErrorRunnable implements Runnable {

	final Audio366371 activity;
	
	Audio366369TrackInfoErrorRunnable(Audio366371 activity) {
		this.activity = activity;
	}

	@Override
	public final void run()
    {
        // The progress dialog is removed and only a toast follows; the track info dialog is not
        // shown.
        activity.removeDialog(Audio366371.PROGRESS_DIALOG);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

}
