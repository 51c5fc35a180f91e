package com.mivorio.chikhchoadev786971.app893464;

/**
 * Fills the activity's info fields for one item once its track info arrives, then shows dialog 2.
 */
final class Audio465810$17 implements TrackInfoListener
{
  final Audio465810 outer;
  final AudioItem item;

  Audio465810$17(Audio465810 audio, AudioItem audioItem)
  {
    this.outer = audio;
    this.item = audioItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this.outer.removeDialog(3);
    Audio465810.access$5300(this.outer);
    this.outer.infoTitle = this.item.title;
    // A null result still shows the dialog, with the subtitle, summary and details left empty.
    if (trackInfo != null)
    {
      this.outer.infoSubtitle = trackInfo.subtitle;
      this.outer.infoSummary = trackInfo.summary;
      this.outer.infoDetails = trackInfo.details;
    }
    else
    {
      this.outer.infoSubtitle = "";
      this.outer.infoSummary = "";
      this.outer.infoDetails = "";
    }
    // The extra field is always cleared, whatever the result.
    this.outer.infoExtra = "";
    this.outer.infoDescription = this.item.description;
    Audio465810.access$5100(this.outer);
    this.outer.infoLoaded = true;
    Audio465810.access$5500(this.outer);
    this.outer.showDialog(2);
  }
}
