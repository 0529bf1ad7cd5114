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
    Audio474119.clearTrackInfo(this.audio);
    // Unlike the TrackInfoCallback path, the view is refreshed right after clearing and before the
    // fields below are filled.
    Audio474119.refreshTrackInfoView(this.audio);
    this.audio.trackInfoTitle = this.item.title;
    this.audio.trackInfoArtist = "";
    this.audio.trackInfoAlbum = "";
    this.audio.trackInfoYear = "";
    this.audio.trackInfoShoutcast = "";
    this.audio.trackInfoDescription = this.item.description;
    Audio474119.populateTrackInfo(this.audio);
    this.audio.showingTrackInfo = true;
    this.audio.showDialog(2);
  }
}
