package com.mivorio.chikhchoadev786971.app893464;

/**
 * Passes download results and status updates for one item back to the activity.
 */
final class Audio465810$16 implements TrackDownloader.DownloadListener
{
  final Audio465810 outer;
  final AudioItem item;

  Audio465810$16(Audio465810 audio, AudioItem audioItem)
  {
    this.outer = audio;
    this.item = audioItem;
  }

  @Override
  public final void onResult(TrackResult result)
  {
    this.outer.showTrackInfo(this.item, result);
  }

  @Override
  public final void onStatus(String message, int code)
  {
    // Only codes -3 and -1 keep the message
    switch (code)
    {
    // Any other code returns and leaves the previous lastBadHtml unchanged.
    default:
      return;
    case -3:
    case -1:
    }
    this.outer.lastBadHtml = message;
  }
}
