package com.lormelix.mydu;

/**
 * Only title and description come from the item; every other track-info field is blanked before
 * the dialog opens.
 */
final class Audio366368$18 implements Runnable {

	final com.lormelix.mydu.Audio366368 this_0;
	final com.lormelix.mydu.AudioItem val$item;

	Audio366368$18(com.lormelix.mydu.Audio366368 audio366368, com.lormelix.mydu.AudioItem audioitem)
	{
		this_0 = audio366368;
		val$item = audioitem;
	}

	@Override
	public void run()
	{
		this_0.removeDialog(3);
		this_0.stopBlink();
		this_0.showRefreshItem();
		this_0.trackInfoTitle = val$item.title;
		this_0.trackInfoArtist = "";
		this_0.trackInfoAlbum = "";
		this_0.trackInfoYear = "";
		this_0.trackInfoShoutcast = "";
		this_0.trackInfoDescription = val$item.description;
		this_0.updateTrackInfoViews();
		this_0.showingTrackInfo = true;
		this_0.showDialog(2);
	}
}
