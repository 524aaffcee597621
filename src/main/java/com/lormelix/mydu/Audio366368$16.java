package com.lormelix.mydu;

/**
 * This listener is bound to one AudioItem, which is passed on with every result.
 */
final class Audio366368$16 implements com.lormelix.mydu.MetadataTask.ResultListener {

	final com.lormelix.mydu.Audio366368 this_0;
	final com.lormelix.mydu.AudioItem val$item;

	Audio366368$16(com.lormelix.mydu.Audio366368 audio366368, com.lormelix.mydu.AudioItem audioitem)
	{
		this_0 = audio366368;
		val$item = audioitem;
	}

	@Override
	public void onResult(com.lormelix.mydu.DataResult dataresult)
	{
		this_0.showTrackInfo(val$item, dataresult);
	}

	@Override
	public void onFailure(String message, int code)
	{
		// the message is kept only for codes -3 and -1
		switch(code)
		{
		default:
			return;

		case -3: 
		case -1: 
			break;
		}
		// Each -3 or -1 message overwrites the previously stored text.
		this_0.lastTrackInfoHtml = message;
	}
}
