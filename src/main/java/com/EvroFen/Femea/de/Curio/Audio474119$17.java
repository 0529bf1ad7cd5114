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
    // The old info is cleared first so the fields set below are not wiped.
    Audio474119.clearTrackInfo(this.audio);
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
    Audio474119.populateTrackInfo(this.audio);
    this.audio.showingTrackInfo = true;
    // The view is refreshed after populateTrackInfo and showingTrackInfo are set, so it shows the
    // new values.
    Audio474119.refreshTrackInfoView(this.audio);
    this.audio.showDialog(2);
  }
}
