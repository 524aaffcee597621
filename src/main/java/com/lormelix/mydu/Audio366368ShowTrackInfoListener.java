package com.lormelix.mydu;

/**
 * This listener is bound to one AudioItem, which is passed on with every result.
 */
final class Audio366368ShowTrackInfoListener implements MetadataTask.ResultListener {

	final Audio366368 activity;
	final AudioItem audioItem;

	Audio366368ShowTrackInfoListener(Audio366368 activity, AudioItem audioItem)
	{
		this.activity = activity;
		this.audioItem = audioItem;
	}

	@Override
	public void onResult(DataResult dataresult)
	{
		activity.showTrackInfo(audioItem, dataresult);
	}

	@Override
	public void onFailure(String message, int code)
	{
		// the message is kept only for these two codes, each one overwriting the stored text
		if(code == MetadataTask.NOT_STATS_PAGE || code == MetadataTask.IO_FAILURE)
			activity.lastTrackInfoHtml = message;
	}
}
