/*
 * Runnable that removes dialog 3 and shows a long toast saying track info could not be fetched.
 */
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
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	final Audio473312 owner;
}
