/*
 * Closes dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.EvroFen.Femea.de.Curio;

import android.widget.Toast;

final class Audio474119$19
  implements Runnable
{
  final Audio474119 owner;
  
  Audio474119$19(Audio474119 owner)
  {
    this.owner = owner;
  }
  
  public final void run()
  {
    this.owner.removeDialog(3);
    Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
