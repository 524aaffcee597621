package com.lormelix.mydu;

final class Audio366368$17 implements com.lormelix.mydu.TrackInfoListener {

	final com.lormelix.mydu.Audio366368 this_0;
	final com.lormelix.mydu.AudioItem val$item;

	Audio366368$17(com.lormelix.mydu.Audio366368 audio366368, com.lormelix.mydu.AudioItem audioitem)
	{
		this_0 = audio366368;
		val$item = audioitem;
	}

	@Override
	public void onTrackInfo(com.lormelix.mydu.TrackInfo trackinfo)
	{
		this_0.removeDialog(3);
		this_0.stopBlink();
		this_0.trackInfoTitle = val$item.title;
		// A null result still opens the dialog. Artist, album and year are blanked so values from
		// an earlier track don't remain.
		if(trackinfo != null)
		{
			this_0.trackInfoArtist = trackinfo.artist;
			this_0.trackInfoAlbum = trackinfo.album;
			this_0.trackInfoYear = trackinfo.year;
		} else
		{
			this_0.trackInfoArtist = "";
			this_0.trackInfoAlbum = "";
			this_0.trackInfoYear = "";
		}
		// The shoutcast field is always cleared on this path.
		this_0.trackInfoShoutcast = "";
		this_0.trackInfoDescription = val$item.description;
		this_0.updateTrackInfoViews();
		this_0.showingTrackInfo = true;
		this_0.showRefreshItem();
		this_0.showDialog(2);
	}
}
