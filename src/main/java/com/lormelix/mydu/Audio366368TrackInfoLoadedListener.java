/*
 * Fills Audio366368's track info fields when a TrackInfo arrives, taking the title and description
 * from the item. It then refreshes the views, sets showingTrackInfo and shows a dialog.
 */
package com.lormelix.mydu;

final class Audio366368TrackInfoLoadedListener implements TrackInfoListener {

	final Audio366368 activity;
	final AudioItem audioItem;

	Audio366368TrackInfoLoadedListener(Audio366368 activity, AudioItem audioItem)
	{
		this.activity = activity;
		this.audioItem = audioItem;
	}

	@Override
	public void onTrackInfo(TrackInfo trackinfo)
	{
		activity.removeDialog(3);
		activity.stopBlink();
		activity.trackInfoTitle = audioItem.title;
		// A null TrackInfo still leads to the dialog, with artist, album and year left empty.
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
		activity.trackInfoDescription = audioItem.description;
		activity.updateTrackInfoViews();
		activity.showingTrackInfo = true;
		activity.showRefreshItem();
		activity.showDialog(2);
	}
}
