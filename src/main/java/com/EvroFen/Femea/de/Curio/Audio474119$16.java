package com.EvroFen.Femea.de.Curio;

final class Audio474119$16
  implements HtmlFetchTask.PlaylistLoadListener
{
  final Audio474119 owner;
  final AudioItem item;
  
  Audio474119$16(Audio474119 owner, AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }
  
  public final void onInfoLoaded(ShoutcastInfo info)
  {
    this.owner.showTrackInfo(this.item, info);
  }
  
  /**
   * Only codes -3 and -1 record the uri in lastBadUri. Other codes leave the previous value in
   * place.
   */
  public final void onError(String uri, int code)
  {
    if ((code == -3) || (code == -1)) {
      this.owner.lastBadUri = uri;
    }
  }
}
