package com.lormelix.mydu;

import android.widget.Toast;

/**
 * Dismisses the progress dialog and tells the user that the track info could not be fetched.
 */
final class TrackInfoErrorRunnable
  implements Runnable
{
  final Audio366371 activity;
  
  TrackInfoErrorRunnable(Audio366371 audioPlayerActivity)
  {
    activity = audioPlayerActivity;
    
  } // TrackInfoErrorRunnable

  @Override
  public final void run()
  {
    activity.removeDialog(Audio366371.PROGRESS_DIALOG);
    Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();

  } // run
  
} // TrackInfoErrorRunnable
