/*
 * Hands metadata results for one audio item to the activity's showTrackInfo, and on failure stores
 * the failure text in the activity's lastBadHtml for two status codes only.
 */
package com.lormelix.mydu;

final class Audio366303ShowTrackInfoListener implements MetadataTask.ResultListener
{
    final AudioItem audioItem;
    final Audio366371 activity;
    
    Audio366303ShowTrackInfoListener(final Audio366371 activity, final AudioItem audioItem) {
        this.activity = activity;
        this.audioItem = audioItem;
    }
    
    @Override
    public final void onFailure(String badHtml, final int statusCode) {
        // Only these two codes keep the message text. Other codes are ignored.
        if (statusCode == MetadataTask.NOT_STATS_PAGE || statusCode == MetadataTask.IO_FAILURE) {
            // Each stored failure overwrites the text kept from an earlier one.
            activity.lastBadHtml = badHtml;
        }
    }
    
    @Override
    public final void onResult(final DataResult dataResult) {
        activity.showTrackInfo(audioItem, dataResult);
    }
}
