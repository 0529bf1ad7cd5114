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
    // Duration 1 is Toast.LENGTH_LONG.
    Toast.makeText(this.owner, R.string.unable_to_get_track_info, 1).show();
  }
}
