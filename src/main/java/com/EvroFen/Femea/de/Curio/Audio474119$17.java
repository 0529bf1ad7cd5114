package com.EvroFen.Femea.de.Curio;

final class Audio474119$17
  implements TrackInfoCallback
{
  final Audio474119 audio;
  final AudioItem item;
  
  Audio474119$17(Audio474119 paramAudio474119, AudioItem paramAudioItem)
  {
    this.audio = paramAudio474119;
    this.item = paramAudioItem;
  }
  
  public final void onTrackInfo(TrackInfo paramTrackInfo)
  {
    // Dialog 3 is removed before dialog 2 is shown.
    this.audio.removeDialog(3);
    // The finished lookup is cleared: its task here, its pending item before showDialog.
    this.audio.metadataTask = null;
    this.audio.trackInfoTitle = this.item.title;
    // A null result still shows the dialog, with the item title and description and empty artist,
    // album and year.
    if (paramTrackInfo != null)
    {
      this.audio.trackInfoArtist = paramTrackInfo.artist;
      this.audio.trackInfoAlbum = paramTrackInfo.album;
      this.audio.trackInfoYear = paramTrackInfo.year;
    }
    else
    {
      this.audio.trackInfoArtist = "";
      this.audio.trackInfoAlbum = "";
      this.audio.trackInfoYear = "";
    }
    this.audio.trackInfoShoutcast = "";
    this.audio.trackInfoDescription = this.item.description;
    this.audio.trackInfoScrollY = 0;
    this.audio.showingTrackInfo = true;
    // Cleared so a later save does not record the finished lookup as pending.
    this.audio.gettingTrackInfoItem = null;
    this.audio.showDialog(2);
  }
}
