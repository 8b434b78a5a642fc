package com.VelviFen;

final class Audio273951_StreamInfoListener
  implements Mp3MetaReader.Listener
{
  final Audio273951 this$0;
  final AudioItem val$item;
  
  Audio273951_StreamInfoListener(final Audio273951 activity, AudioItem item)
  {
    this.this$0 = activity;
    this.val$item = item;
  }
  
  @Override
  public final void onMetaRead(Mp3Meta meta)
  {
    this.this$0.onMP3Meta(this.val$item, meta);
  }
  
  @Override
  public final void onError(String html, int code)
  {
    // Only codes -3 and -1 keep the HTML; any other error code is ignored.
    if ((code == -3) || (code == -1)) {
      this.this$0.lastBadHtml = html;
    }
  }
}
