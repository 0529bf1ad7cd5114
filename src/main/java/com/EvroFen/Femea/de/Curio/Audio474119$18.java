package com.EvroFen.Femea.de.Curio;

final class Audio474119$18
  implements Runnable
{
  final Audio474119 audio;
  final AudioItem item;
  
  Audio474119$18(Audio474119 paramAudio474119, AudioItem paramAudioItem)
  {
    this.audio = paramAudio474119;
    this.item = paramAudioItem;
  }
  
  public final void run()
  {
    this.audio.removeDialog(3);
    this.audio.metadataTask = null;
    // The finished lookup is cleared (task and pending item) before the fields are filled.
    this.audio.gettingTrackInfoItem = null;
    this.audio.trackInfoTitle = this.item.title;
    this.audio.trackInfoArtist = "";
    this.audio.trackInfoAlbum = "";
    this.audio.trackInfoYear = "";
    this.audio.trackInfoShoutcast = "";
    this.audio.trackInfoDescription = this.item.description;
    this.audio.trackInfoScrollY = 0;
    this.audio.showingTrackInfo = true;
    this.audio.showDialog(2);
  }
}
