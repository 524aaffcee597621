/*
 * Runs SetRingtoneService on the test thread with the extras the screens send and records which of
 * its two broadcasts arrives. setSound registers a receiver for RINGTONE_SET and ERROR, builds the
 * intent, calls onHandleIntent directly and idles the main looper so the broadcast is delivered
 * before results is read. The one test asks for a file the test expects not to be in the folder,
 * and expects ERROR with no default alarm sound set.
 */
package com.lormelix.mydu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * SetRingtoneService run with the screens' intent.
 */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Action suffixes in arrival order, such as RINGTONE_SET or ERROR.
     */
    private final List<String> results = new ArrayList<String>();

    // Sends the item as the screens' setSoundAs does and runs the service's work.
    private void setSound(AudioItem item, int type) {
        IntentFilter filter = new IntentFilter("com.lormelix.mydu.SetRingtoneService.RINGTONE_SET");
        filter.addAction("com.lormelix.mydu.SetRingtoneService.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Strips the shared prefix so assertions compare short names; one entry prints as
                // [ERROR] through the list's toString.
                results.add(intent.getAction().substring("com.lormelix.mydu.SetRingtoneService.".length()));
            }
        }, filter);
        Intent intent = new Intent(app, SetRingtoneService.class);
        intent.putExtra("com.lormelix.mydu.SetRingtoneService.AUDIO_ITEM", item);
        // The folder and the item's file name together locate the sound the service is asked to
        // set.
        intent.putExtra("com.lormelix.mydu.SetRingtoneService.AUDIO_FOLDER", "Audio366371");
        intent.putExtra("com.lormelix.mydu.SetRingtoneService.RINGTONE_TYPE", type);
        // The service is built with the intent and created, but the work runs through a direct
        // onHandleIntent call so that it finishes on this thread.
        Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void missingAssetGivesError() {
        setSound(new AudioItem("Gone", "", "missing.ogg", AudioItem.TrackType.FILE), RingtoneManager.TYPE_ALARM);
        assertEquals("[ERROR]", results.toString());
        // A null default alarm URI shows the failed attempt left the setting unchanged.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }
}
