package com.EvroFen.Femea.de.Curio;

/**
 * Forwards loaded stream info for one item to its owner.
 */
final class Audio473312$16 implements HtmlFetchTask.PlaylistLoadListener {
	Audio473312$16(Audio473312 audio473312, AudioItem audioitem)
	{
		owner = audio473312;
		item = audioitem;
	}

	@Override
	public final void onInfoLoaded(ShoutcastInfo shoutcastinfo)
	{
		owner.showTrackInfo(item, shoutcastinfo);
	}

	@Override
	public final void onError(String s, int i)
	{
		// Only codes -3 and -1 keep the HTML; other errors are ignored.
		if(i == -3 || i == -1)
			owner.lastBadHtml = s;
	}

	final Audio473312 owner;
	final AudioItem item;
}
