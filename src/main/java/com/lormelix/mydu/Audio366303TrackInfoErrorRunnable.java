/*
 * Removes the activity's PROGRESS_DIALOG, then shows the unable_to_get_track_info message as a
 * long toast; no track info fields are set and no further dialog opens.
 */
package com.lormelix.mydu;

import android.widget.Toast;

final class Audio366303TrackInfoErrorRunnable implements Runnable
{
    final Audio366371 activity;
    
    Audio366303TrackInfoErrorRunnable(final Audio366371 activity) {
        this.activity = activity;
    }
    
    @Override
    public final void run() {
        activity.removeDialog(Audio366371.PROGRESS_DIALOG);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
