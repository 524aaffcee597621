package com.lormelix.mydu;

/**
 * Listener that hands data loaded for an audio item back to Audio366371.
 */
final class Audio366369ShowTrackInfoListener implements MetadataTask.ResultListener {

    final AudioItem item;
    final Audio366371 activity;
    
    Audio366369ShowTrackInfoListener(Audio366371 activity, AudioItem audioitem) {
		this.activity = activity;
		item = audioitem;
	}

	@Override
	public final void onResult(DataResult dataResult) {
        // Passes the item captured when this listener was made, not the one currently shown.
        activity.showTrackInfo(item, dataResult);
	}

	@Override
	public final void onFailure(String badHtml, int statusCode) {
		// Only these two codes keep the text; all other codes are ignored.
		if (statusCode == MetadataTask.IO_FAILURE || statusCode == MetadataTask.NOT_STATS_PAGE) {
			activity.lastBadHtml = badHtml;
		}
	}

}
