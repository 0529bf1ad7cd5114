package com.EvroFen.Femea.de.Curio;

final class Audio474119$16
  implements HtmlFetchTask.PlaylistLoadListener
{
  final Audio474119 audio;
  final AudioItem item;
  
  Audio474119$16(Audio474119 paramAudio474119, AudioItem paramAudioItem)
  {
    this.audio = paramAudio474119;
    this.item = paramAudioItem;
  }
  
  public final void onInfoLoaded(ShoutcastInfo paramShoutcastInfo)
  {
    this.audio.showTrackInfo(this.item, paramShoutcastInfo);
  }
  
  /**
   * Only codes -3 and -1 keep the string in lastBadHtml. Other codes leave the previous value in
   * place.
   */
  public final void onError(String paramString, int paramInt)
  {
    if ((paramInt == -3) || (paramInt == -1)) {
      this.audio.lastBadHtml = paramString;
    }
  }
}
