/*
 * Runnable that drops any outstanding track info load and fills the activity's dialog fields from
 * the item alone before the info dialog opens.
 */
package com.mivorio.chikhchoadev786971.app893464;

/**
 * Shows the track info dialog using only the item's own title and description, with every
 * fetched field cleared.
 */
final class Audio465810_ShowItemInfo
  implements Runnable
{
  final Audio465810 activity;
  final AudioItem item;

  Audio465810_ShowItemInfo(Audio465810 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void run()
  {
    // The loading dialog goes first, so it is not left behind under the info dialog.
    this.activity.removeDialog(Audio465810.LOAD_TRACK_INFO_DIALOG_ID);
    // Clearing both the loader and the pending item marks that no load is outstanding any more.
    this.activity.trackInfoLoader = null;
    this.activity.pendingItem = null;
    this.activity.trackInfoTitle = this.item.title;
    this.activity.trackInfoArtist = "";
    this.activity.trackInfoAlbum = "";
    this.activity.trackInfoYear = "";
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    // The dialog opens scrolled to the top, and showingTrackInfo is set before showDialog is
    // called.
    this.activity.trackInfoScrollY = 0;
    this.activity.showingTrackInfo = true;
    this.activity.showDialog(Audio465810.TRACK_INFO_DIALOG_ID);
  }
}
