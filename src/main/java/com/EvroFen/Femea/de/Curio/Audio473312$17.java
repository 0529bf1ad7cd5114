/*
 * Callback that, once track info has been looked up, dismisses dialog 3, clears the owner's task,
 * copies the item's title and description plus the result's fields into the owner, and opens
 * dialog 2.
 */
package com.EvroFen.Femea.de.Curio;

final class Audio473312$17 implements TrackInfoCallback {
	Audio473312$17(Audio473312 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		owner.removeDialog(3);
		owner.infoTask = null;
		owner.trackInfoTitle = item.title;
		if(trackInfo != null)
		{
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		} else
		{
			// A null result leaves artist, album and year empty rather than null.
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.trackInfoItem = null;
		owner.showDialog(2);
	}

	final Audio473312 owner;
	final AudioItem item;
}
