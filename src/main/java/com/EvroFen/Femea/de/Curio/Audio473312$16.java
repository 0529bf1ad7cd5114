package com.EvroFen.Femea.de.Curio;

/**
 * Forwards loaded stream info for one item to its owner.
 */
final class Audio473312$16 implements HtmlFetchTask.PlaylistLoadListener {
	Audio473312$16(Audio473312 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onInfoLoaded(ShoutcastInfo info)
	{
		owner.showTrackInfo(item, info);
	}

	@Override
	public final void onError(String uri, int code)
	{
		// Only codes -3 and -1 record the uri as the last bad one; other errors are ignored.
		if(code == -3 || code == -1)
			owner.lastBadUri = uri;
	}

	final Audio473312 owner;
	final AudioItem item;
}
