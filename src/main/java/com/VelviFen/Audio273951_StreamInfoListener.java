package com.VelviFen;

final class Audio273951_StreamInfoListener
  implements Mp3MetaReader.Listener
{
  final Audio273951 screen;
  final AudioItem item;
  
  Audio273951_StreamInfoListener(final Audio273951 screen, AudioItem item)
  {
    this.screen = screen;
    this.item = item;
  }
  
  @Override
  public final void onMetaRead(Mp3Meta meta)
  {
    this.screen.onMP3Meta(this.item, meta);
  }
  
  @Override
  public final void onError(String url, int code)
  {
    // Only codes -3 and -1 keep the url; any other error code is ignored.
    if ((code == -3) || (code == -1)) {
      this.screen.lastBadHtml = url;
    }
  }
}
