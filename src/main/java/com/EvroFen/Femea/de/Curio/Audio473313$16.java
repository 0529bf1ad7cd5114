package com.EvroFen.Femea.de.Curio;

/**
 * Forwards loaded stream info for one item to its owner.
 */
final class Audio473313$16 implements HtmlFetchTask.PlaylistLoadListener {
	Audio473313$16(Audio473313 audio473313, AudioItem audioitem)
	{
		owner = audio473313;
		item = audioitem;
	}

	@Override
	public final void onInfoLoaded(ShoutcastInfo shoutcastinfo)
	{
		owner.showTrackInfoDialog(item, shoutcastinfo);
	}

	@Override
	public final void onError(String s, int i)
	{
		// Only codes -3 and -1 keep the HTML; other errors are ignored.
		if(i == -3 || i == -1)
			owner.lastBadHtml = s;
	}

	final Audio473313 owner;
	final AudioItem item;
}
