package com.lormelix.mydu;

/**
 * Listener that shows the track info dialog once the track info
 * has been looked up.
 */
final class Audio366369TrackInfoLoadedListener implements TrackInfoListener {

	final AudioItem item;
	final Audio366371 activity;
	
    Audio366369TrackInfoLoadedListener(Audio366371 activity, AudioItem audioitem) {
		this.activity = activity;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
    {
        // The progress dialog is removed before the track info dialog is shown.
        activity.removeDialog(Audio366371.PROGRESS_DIALOG);
        
		activity.stopTitleBlink();
		activity.trackInfoTitle = item.title;
        // With no track info, the fields are set to empty strings so that values from an earlier
        // track are not shown.
        if(trackinfo != null)
        {
            activity.trackInfoArtist = trackinfo.artist;
            activity.trackInfoAlbum = trackinfo.album;
            activity.trackInfoYear = trackinfo.year;
        } else
        {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        // Title and description always come from the item, not from the lookup.
        activity.trackInfoDescription = item.description;
        activity.updateTrackInfoViews();
        // Set before showDialog so that the dialog shows the open track info.
        activity.showingTrackInfo = true;
		activity.startRefreshAnimation();
        activity.showDialog(Audio366371.TRACK_INFO_DIALOG);
    }
}
