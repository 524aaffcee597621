/*
 * Shows the track info dialog using only what the audio item itself holds: it removes the progress
 * dialog, stops the title blink, fills the activity's track-info fields, refreshes their views,
 * then opens the dialog.
 */
package com.lormelix.mydu;

final class ShowTrackInfoRunnable implements Runnable
{
  ShowTrackInfoRunnable(Audio366371 audioPlayerActivity, AudioItem item)
  {
    activity = audioPlayerActivity;
    audioItem = item;
  }

  final Audio366371 activity;
  final AudioItem audioItem;

  @Override
  public final void run()
  {
    activity.removeDialog(Audio366371.PROGRESS_DIALOG);
    activity.stopTitleBlink();
    activity.startRefreshAnimation();
    activity.trackInfoTitle = audioItem.title;
    // Artist, album, year and shoutcast are set to empty strings here, so only the item's title
    // and description show.
    activity.trackInfoArtist = "";
    activity.trackInfoAlbum = "";
    activity.trackInfoYear = "";
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = audioItem.description;
    activity.updateTrackInfoViews();
    activity.showingTrackInfo = true;
    activity.showDialog(Audio366371.TRACK_INFO_DIALOG);
  }
}
