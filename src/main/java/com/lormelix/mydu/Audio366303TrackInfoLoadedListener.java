/*
 * Handles the TrackInfo read for one audio item. It fills the activity's track info fields from
 * the TrackInfo and the item, refreshes the views, sets showingTrackInfo and opens the track info
 * dialog.
 */
package com.lormelix.mydu;

final class Audio366303TrackInfoLoadedListener implements TrackInfoListener
{
    final AudioItem audioItem;
    final Audio366371 activity;
    
    Audio366303TrackInfoLoadedListener(final Audio366371 activity, final AudioItem audioItem) {
        this.activity = activity;
        this.audioItem = audioItem;
    }
    
    /**
     * Runs when track info arrives. A null result still opens the track info dialog, with empty
     * artist, album and year.
     */
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        activity.removeDialog(Audio366371.PROGRESS_DIALOG);
        activity.stopTitleBlink();
        activity.trackInfoTitle = audioItem.title;
        // Artist, album and year come from the TrackInfo, while title and description always come
        // from the AudioItem.
        if (trackInfo != null) {
            activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoAlbum = trackInfo.album;
            activity.trackInfoYear = trackInfo.year;
        }
        else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        // The shoutcast field is cleared whether or not a TrackInfo arrived.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = audioItem.description;
        activity.updateTrackInfoViews();
        activity.showingTrackInfo = true;
        activity.startRefreshAnimation();
        activity.showDialog(Audio366371.TRACK_INFO_DIALOG);
    }
}
