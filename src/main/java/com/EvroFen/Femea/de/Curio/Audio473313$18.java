/*
 * Runnable that shows track info built from the item alone: it removes dialog 3, clears the
 * owner's task and pending track, blanks artist, album, year and shoutcast, and opens dialog 2.
 */
package com.EvroFen.Femea.de.Curio;

final class Audio473313$18 implements Runnable {
	Audio473313$18(Audio473313 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		owner.trackInfoTask = null;
		owner.pendingTrack = null;
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}

	final Audio473313 owner;
	final AudioItem item;
}
