package com.lormelix.mydu;

/**
 * Listener that hands data loaded for an audio item back to Audio366369.
 */
final class Audio366369$16 implements DataLoader.ResultListener {

    final AudioItem item;
    final Audio366369 activity;
    
    Audio366369$16(Audio366369 itsThis, AudioItem audioitem) {
		activity = itsThis;
		item = audioitem;
	}

	@Override
	public final void onLoaded(DataResult dataResult) {
        // Passes the item captured when this listener was made, not the one currently shown.
        activity.onDataResult(item, dataResult);
	}

	@Override
	public final void onStatusChanged(String str, int i) {
		// Only codes -1 and -3 keep the text; all other codes are ignored.
		if (i == -1 || i == -3) {
			activity.lastBadHtml = str;
		}
	}

}
