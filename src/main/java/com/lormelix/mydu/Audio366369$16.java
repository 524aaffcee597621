package com.lormelix.mydu;

/**
 * Listener that hands data loaded for an audio item back to Audio366371.
 */
final class Audio366369$16 implements MetadataTask.ResultListener {

    final AudioItem item;
    final Audio366371 activity;
    
    Audio366369$16(Audio366371 itsThis, AudioItem audioitem) {
		activity = itsThis;
		item = audioitem;
	}

	@Override
	public final void onResult(DataResult dataResult) {
        // Passes the item captured when this listener was made, not the one currently shown.
        activity.showTrackInfo(item, dataResult);
	}

	@Override
	public final void onFailure(String str, int i) {
		// Only codes -1 and -3 keep the text; all other codes are ignored.
		if (i == -1 || i == -3) {
			activity.lastBadHtml = str;
		}
	}

}
