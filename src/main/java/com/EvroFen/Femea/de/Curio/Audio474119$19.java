package com.EvroFen.Femea.de.Curio;

import android.widget.Toast;

final class Audio474119$19
  implements Runnable
{
  final Audio474119 audio;
  
  Audio474119$19(Audio474119 paramAudio474119)
  {
    this.audio = paramAudio474119;
  }
  
  public final void run()
  {
    this.audio.removeDialog(3);
    // Duration 1 is Toast.LENGTH_LONG.
    Toast.makeText(this.audio, R.string.unable_to_get_track_info, 1).show();
  }
}
