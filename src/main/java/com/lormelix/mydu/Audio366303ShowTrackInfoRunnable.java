/*
 * Shows track info for an item from the item's own title and description alone, with artist,
 * album, year and shoutcast cleared, then refreshes the views, sets showingTrackInfo and opens the
 * track info dialog.
 */
package com.lormelix.mydu;

final class Audio366303ShowTrackInfoRunnable implements Runnable
{
    final AudioItem audioItem;
    final Audio366371 activity;
    
    Audio366303ShowTrackInfoRunnable(final Audio366371 activity, final AudioItem audioItem) {
        this.activity = activity;
        this.audioItem = audioItem;
    }
    
    @Override
    public final void run() {
        activity.removeDialog(Audio366371.PROGRESS_DIALOG);
        activity.stopTitleBlink();
        activity.startRefreshAnimation();
        activity.trackInfoTitle = audioItem.title;
        // Cleared rather than left alone, so that no value from an earlier track remains.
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
