package com.lormelix.mydu;

/**
 * Routes the result of a track lookup for one item back to the activity.
 */
final class Audio366303$16 implements MetadataTask.ResultListener
{
    final /* synthetic */ AudioItem val$a;
    final /* synthetic */ Audio366371 this$0;
    
    Audio366303$16(final Audio366371 this$0, final AudioItem val$a) {
        this.this$0 = this$0;
        this.val$a = val$a;
    }
    
    @Override
    public final void onFailure(String metadataPageHash, final int n) {
        // Only codes -3 and -1 keep the message text. Other codes are ignored.
        if (n == -3 || n == -1) {
            this.this$0.lastBadHtml = metadataPageHash;
        }
    }
    
    @Override
    public final void onResult(final DataResult dataResult) {
        this.this$0.showTrackInfo(this.val$a, dataResult);
    }
}
