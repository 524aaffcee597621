package com.lormelix.mydu;

import android.widget.Toast;

final class Audio366368$19 implements Runnable {

	final com.lormelix.mydu.Audio366368 this_0;

	Audio366368$19(com.lormelix.mydu.Audio366368 audio366368)
	{
		this_0 = audio366368;
	}

	@Override
	public void run()
	{
		this_0.removeDialog(3);
		// The duration value 1 equals Toast.LENGTH_LONG.
		Toast.makeText(this_0, com.lormelix.mydu.R.string.unable_to_get_track_info, 1).show();
	}
}
