/*
 * Runs when a track-info lookup for an item ends with no details: it closes dialog 3, clears the
 * owner's pending lookup, fills the owner's track-info fields with only the item's title and
 * description, and opens dialog 2.
 */
package com.EvroFen.Femea.de.Curio;

final class Audio474119$18
  implements Runnable
{
  final Audio474119 owner;
  final AudioItem item;
  
  Audio474119$18(Audio474119 owner, AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }
  
  public final void run()
  {
    this.owner.removeDialog(3);
    this.owner.metadataTask = null;
    // The finished lookup is cleared (task and pending item) before the fields are filled.
    this.owner.gettingTrackInfoItem = null;
    this.owner.trackInfoTitle = this.item.title;
    this.owner.trackInfoArtist = "";
    this.owner.trackInfoAlbum = "";
    this.owner.trackInfoYear = "";
    this.owner.trackInfoShoutcast = "";
    this.owner.trackInfoDescription = this.item.description;
    this.owner.trackInfoScrollY = 0;
    this.owner.showingTrackInfo = true;
    this.owner.showDialog(2);
  }
}
