/*
 * Adapter from the downloader's callbacks to the activity: results go to showTrackInfo for the
 * bound item, and some status messages are kept in lastBadHtml.
 */
package com.mivorio.chikhchoadev786971.app893464;

/**
 * Passes download results and status updates for one item back to the activity.
 */
final class Audio465810_TrackDownloadListener implements TrackDownloader.DownloadListener
{
  final Audio465810 activity;
  final AudioItem item;

  Audio465810_TrackDownloadListener(Audio465810 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onResult(TrackResult result)
  {
    // Each listener is bound to one item, so the result is always reported against that item.
    this.activity.showTrackInfo(this.item, result);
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
    // Both kept codes fall through to here; e.g. onStatus(m, -3) makes lastBadHtml m.
    this.activity.lastBadHtml = message;
  }
}
