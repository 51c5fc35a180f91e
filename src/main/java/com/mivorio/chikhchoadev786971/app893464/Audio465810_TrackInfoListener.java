/*
 * Fills the same fields as Audio465810_ShowItemInfo, so both paths leave the activity in the same
 * shape; only artist, album and year come from the fetched TrackInfo.
 */
package com.mivorio.chikhchoadev786971.app893464;

/**
 * Fills the activity's info fields for one item once its track info arrives, then shows the track
 * info dialog.
 */
final class Audio465810_TrackInfoListener implements TrackInfoListener
{
  final Audio465810 activity;
  final AudioItem item;

  Audio465810_TrackInfoListener(Audio465810 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this.activity.removeDialog(Audio465810.LOAD_TRACK_INFO_DIALOG_ID);
    this.activity.trackInfoLoader = null;
    // The title comes from the item, not from the fetched info, so a track's metadata title never
    // replaces the playlist's title.
    this.activity.trackInfoTitle = this.item.title;
    // A null result still shows the dialog, with the artist, album and year left empty.
    if (trackInfo != null)
    {
      // Values are copied as given; a null artist in the info stays null here.
      this.activity.trackInfoArtist = trackInfo.artist;
      this.activity.trackInfoAlbum = trackInfo.album;
      this.activity.trackInfoYear = trackInfo.year;
    }
    else
    {
      this.activity.trackInfoArtist = "";
      this.activity.trackInfoAlbum = "";
      this.activity.trackInfoYear = "";
    }
    // The extra field is always cleared, whatever the result.
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    this.activity.trackInfoScrollY = 0;
    this.activity.showingTrackInfo = true;
    // pendingItem is cleared only after every field is set, right before the dialog opens.
    this.activity.pendingItem = null;
    this.activity.showDialog(Audio465810.TRACK_INFO_DIALOG_ID);
  }
}
