package com.VelviFen;

import android.widget.Toast;

final class Audio273951_TrackInfoFailure
  implements Runnable
{
  final Audio273951 this$0;
  
  Audio273951_TrackInfoFailure(final Audio273951 activity)
  {
    this.this$0 = activity;
  }
  
  @Override
  public final void run()
  {
    this.this$0.removeDialog(3);
    
    // Duration 1 is Toast.LENGTH_LONG.
    Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
  }
}
