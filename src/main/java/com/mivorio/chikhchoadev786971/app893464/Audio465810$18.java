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
    Audio465810.access$5300(this.outer);
    Audio465810.access$5500(this.outer);
    this.outer.infoTitle = this.item.title;
    this.outer.infoSubtitle = "";
    this.outer.infoSummary = "";
    this.outer.infoDetails = "";
    this.outer.infoExtra = "";
    this.outer.infoDescription = this.item.description;
    Audio465810.access$5100(this.outer);
    this.outer.infoLoaded = true;
    this.outer.showDialog(2);
  }
}
