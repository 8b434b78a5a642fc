/*
 * Reports a failed track-info lookup with a long toast.
 */
package com.VelviFen;

import android.widget.Toast;

final class Audio273951_TrackInfoFailure
  implements Runnable
{
  final Audio273951 screen;
  
  Audio273951_TrackInfoFailure(final Audio273951 screen)
  {
    this.screen = screen;
  }
  
  @Override
  public final void run()
  {
    // Only dialog 3 is removed, and the track-info fields are left unchanged.
    this.screen.removeDialog(3);
    
    Toast.makeText(this.screen, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
