package com.lormelix.mydu;

final class Audio366303$18 implements Runnable
{
    final /* synthetic */ AudioItem val$a;
    final /* synthetic */ Audio366371 this$0;
    
    Audio366303$18(final Audio366371 this$0, final AudioItem val$a) {
        this.this$0 = this$0;
        this.val$a = val$a;
    }
    
    /**
     * Fallback path with no lookup data: only the item's title and description are shown, and the
     * other fields are emptied.
     */
    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        this.this$0.stopTitleBlink();
        this.this$0.startRefreshAnimation();
        this.this$0.trackInfoTitle = this.val$a.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$a.description;
        this.this$0.updateTrackInfoViews();
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
