package com.lormelix.mydu;

import android.widget.Toast;

final class Audio366303$19 implements Runnable
{
    final /* synthetic */ Audio366371 this$0;
    
    Audio366303$19(final Audio366371 this$0) {
        this.this$0 = this$0;
    }
    
    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        // The duration value 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
