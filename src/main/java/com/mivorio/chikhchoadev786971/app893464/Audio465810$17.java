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
    this.outer.trackInfoLoader = null;
    this.outer.trackInfoTitle = this.item.title;
    // A null result still shows the dialog, with the subtitle, summary and details left empty.
    if (trackInfo != null)
    {
      this.outer.trackInfoArtist = trackInfo.subtitle;
      this.outer.trackInfoAlbum = trackInfo.summary;
      this.outer.trackInfoYear = trackInfo.details;
    }
    else
    {
      this.outer.trackInfoArtist = "";
      this.outer.trackInfoAlbum = "";
      this.outer.trackInfoYear = "";
    }
    // The extra field is always cleared, whatever the result.
    this.outer.trackInfoShoutcast = "";
    this.outer.trackInfoDescription = this.item.description;
    this.outer.trackInfoScrollY = 0;
    this.outer.showingTrackInfo = true;
    this.outer.pendingItem = null;
    this.outer.showDialog(2);
  }
}
