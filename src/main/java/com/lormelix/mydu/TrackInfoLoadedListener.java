package com.lormelix.mydu;

final class TrackInfoLoadedListener
  implements TrackInfoListener
{
  final Audio366371 activity;
  final AudioItem audioItem;
  
  TrackInfoLoadedListener(Audio366371 audioPlayerActivity, AudioItem item)
  {
    activity = audioPlayerActivity;
    
    audioItem = item;
    
  } // TrackInfoLoadedListener

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    // The progress dialog is dismissed before the track info dialog is shown at the end.
    activity.removeDialog(Audio366371.PROGRESS_DIALOG);
    
    activity.stopTitleBlink();
    
    activity.trackInfoTitle = audioItem.title;
    // With no track info, artist, album and year are blanked so values from the previous track
    // don't show.
    if (trackInfo != null)
    {
      activity.trackInfoArtist = trackInfo.artist;
      activity.trackInfoAlbum = trackInfo.album;
      activity.trackInfoYear = trackInfo.year;
    
    } // if we got back track info
    else
    {
      activity.trackInfoArtist = "";
      activity.trackInfoAlbum = "";
      activity.trackInfoYear = "";
      
    } // else something went wrong
    
    // Every field is set before updateTrackInfoViews so the views pick them up.
    activity.trackInfoShoutcast = "";
    activity.trackInfoDescription = audioItem.description;
    activity.updateTrackInfoViews();
    activity.showingTrackInfo = true;
    activity.startRefreshAnimation();
    activity.showDialog(Audio366371.TRACK_INFO_DIALOG);
    
  } // onTrackInfo

} // TrackInfoLoadedListener
