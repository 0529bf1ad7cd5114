package com.EvroFen.Femea.de.Curio;

final class Audio474119$17
  implements TrackInfoCallback
{
  final Audio474119 owner;
  final AudioItem item;
  
  Audio474119$17(Audio474119 owner, AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }
  
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    // Dialog 3 is removed before dialog 2 is shown.
    this.owner.removeDialog(3);
    // The finished lookup is cleared: its task here, its pending item before showDialog.
    this.owner.metadataTask = null;
    this.owner.trackInfoTitle = this.item.title;
    // A null result still shows the dialog, with the item title and description and empty artist,
    // album and year.
    if (trackInfo != null)
    {
      this.owner.trackInfoArtist = trackInfo.artist;
      this.owner.trackInfoAlbum = trackInfo.album;
      this.owner.trackInfoYear = trackInfo.year;
    }
    else
    {
      this.owner.trackInfoArtist = "";
      this.owner.trackInfoAlbum = "";
      this.owner.trackInfoYear = "";
    }
    this.owner.trackInfoShoutcast = "";
    this.owner.trackInfoDescription = this.item.description;
    this.owner.trackInfoScrollY = 0;
    this.owner.showingTrackInfo = true;
    // Cleared so a later save does not record the finished lookup as pending.
    this.owner.gettingTrackInfoItem = null;
    this.owner.showDialog(2);
  }
}
