package com.lormelix.mydu;

final class Audio366303$17 implements TrackInfoListener
{
    final /* synthetic */ AudioItem val$a;
    final /* synthetic */ Audio366371 this$0;
    
    Audio366303$17(final Audio366371 this$0, final AudioItem val$a) {
        this.this$0 = this$0;
        this.val$a = val$a;
    }
    
    /**
     * Runs when track info arrives. A null result still opens dialog 2, with empty artist, album
     * and year.
     */
    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
        this.this$0.removeDialog(3);
        this.this$0.stopTitleBlink();
        this.this$0.trackInfoTitle = this.val$a.title;
        if (trackInfo != null) {
            this.this$0.trackInfoArtist = trackInfo.artist;
            this.this$0.trackInfoAlbum = trackInfo.album;
            this.this$0.trackInfoYear = trackInfo.year;
        }
        else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        // Cleared on every call whether or not info arrived, so no earlier value shows.
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$a.description;
        this.this$0.updateTrackInfoViews();
        this.this$0.showingTrackInfo = true;
        this.this$0.startRefreshAnimation();
        this.this$0.showDialog(2);
    }
}
