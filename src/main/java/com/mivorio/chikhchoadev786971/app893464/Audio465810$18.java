package com.mivorio.chikhchoadev786971.app893464;

/**
 * Shows dialog 2 using only the item's own title and description, with every fetched field
 * cleared.
 */
final class Audio465810$18
  implements Runnable
{
  final Audio465810 outer;
  final AudioItem item;

  Audio465810$18(Audio465810 audio, AudioItem audioItem)
  {
    this.outer = audio;
    this.item = audioItem;
  }

  @Override
  public final void run()
  {
    this.outer.removeDialog(3);
    this.outer.trackInfoLoader = null;
    this.outer.pendingItem = null;
    this.outer.trackInfoTitle = this.item.title;
    this.outer.trackInfoArtist = "";
    this.outer.trackInfoAlbum = "";
    this.outer.trackInfoYear = "";
    this.outer.trackInfoShoutcast = "";
    this.outer.trackInfoDescription = this.item.description;
    this.outer.trackInfoScrollY = 0;
    this.outer.showingTrackInfo = true;
    this.outer.showDialog(2);
  }
}
