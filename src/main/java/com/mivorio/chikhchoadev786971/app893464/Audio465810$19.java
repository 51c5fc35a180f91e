package com.mivorio.chikhchoadev786971.app893464;

import android.widget.Toast;

/**
 * Dismisses dialog 3 and shows a long toast (1 is Toast.LENGTH_LONG).
 */
final class Audio465810$19 implements Runnable
{
  final Audio465810 outer;

  Audio465810$19(Audio465810 audio)
  {
    this.outer = audio;
  }

  @Override
  public final void run()
  {
    this.outer.removeDialog(3);
    Toast.makeText(this.outer, R.string.unable_to_get_track_info, 1).show();
  }
}
