package com.lormelix.mydu;

/**
 * Runnable that shows the track info dialog without looked-up track details.
 */
final class Audio366369ShowTrackInfoRunnable implements Runnable {

    final AudioItem item;
    final Audio366371 activity;
    
    Audio366369ShowTrackInfoRunnable(Audio366371 activity, AudioItem audioitem) {
		this.activity = activity;
		item = audioitem;
	}

	@Override
	public final void run()
    {
        // The progress dialog is removed before the track info dialog is shown.
        activity.removeDialog(Audio366371.PROGRESS_DIALOG);
        
        activity.stopTitleBlink();
		activity.startRefreshAnimation();

		activity.trackInfoTitle = item.title;
        // No lookup result is available, so these are set to empty strings rather than left
        // holding an earlier track's values.
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.updateTrackInfoViews();
        activity.showingTrackInfo = true;
        activity.showDialog(Audio366371.TRACK_INFO_DIALOG);
    }
}
