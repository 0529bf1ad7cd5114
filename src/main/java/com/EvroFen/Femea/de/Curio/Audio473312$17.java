package com.EvroFen.Femea.de.Curio;

/**
 * Fills the owner's track-info fields from a lookup result, then shows dialog 2.
 */
final class Audio473312$17 implements TrackInfoCallback {
	Audio473312$17(Audio473312 audio473312, AudioItem audioitem)
	{
		owner = audio473312;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo)
	{
		owner.removeDialog(3);
		owner.infoTask = null;
		owner.trackInfoTitle = item.title;
		// A null result sets artist, album and year to empty strings, so values from an earlier
		// item are not shown.
		if(trackinfo != null)
		{
			owner.trackInfoArtist = trackinfo.artist;
			owner.trackInfoAlbum = trackinfo.album;
			owner.trackInfoYear = trackinfo.year;
		} else
		{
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
