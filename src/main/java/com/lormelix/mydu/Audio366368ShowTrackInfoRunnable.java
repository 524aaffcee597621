/*
 * Fills Audio366368's track info fields from the item's title and description alone, with artist,
 * album, year and shoutcast cleared. It then refreshes the views, sets showingTrackInfo and shows
 * a dialog.
 */
package com.lormelix.mydu;

final class Audio366368ShowTrackInfoRunnable implements Runnable {

	final Audio366368 activity;
	final AudioItem audioItem;

	Audio366368ShowTrackInfoRunnable(Audio366368 activity, AudioItem audioItem)
	{
		this.activity = activity;
		this.audioItem = audioItem;
	}

	@Override
	public void run()
	{
		activity.removeDialog(3);
		activity.stopBlink();
		activity.showRefreshItem();
		activity.trackInfoTitle = audioItem.title;
		// Cleared so that no value from an earlier track remains.
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = audioItem.description;
		activity.updateTrackInfoViews();
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
