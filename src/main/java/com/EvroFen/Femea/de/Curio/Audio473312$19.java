package com.EvroFen.Femea.de.Curio;

import android.widget.Toast;

final class Audio473312$19 implements Runnable {
	Audio473312$19(Audio473312 owner)
	{
		this.owner = owner;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		// Duration 1 is Toast.LENGTH_LONG.
		Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
	}

	final Audio473312 owner;
}
