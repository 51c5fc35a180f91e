/*
 * Failure path of a track info load; unlike the success paths, it leaves trackInfoLoader and
 * pendingItem as they were.
 */
package com.mivorio.chikhchoadev786971.app893464;

import android.widget.Toast;

/**
 * Dismisses the loading dialog and shows a long toast that the track info could not be got.
 */
final class Audio465810_ShowTrackInfoError implements Runnable
{
  final Audio465810 activity;

  Audio465810_ShowTrackInfoError(Audio465810 activity)
  {
    this.activity = activity;
  }

  @Override
  public final void run()
  {
    // removeDialog also drops the dialog's saved instance, so the next load builds a fresh one.
    this.activity.removeDialog(Audio465810.LOAD_TRACK_INFO_DIALOG_ID);
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
