/*
 * Closes dialog 3, fills the track-info fields with the item's title and description and the tags'
 * artist, album and year, refreshes the views and opens dialog 2.
 */
package com.cyrevik.Abdulbasit;

final class Audio23470_TrackTagsListener
    implements TrackTagsListener
{

    final Audio23470 activity;
    final AudioItem item;

    @Override
    public final void onTrackTags(TrackTags tags)
    {
        activity.removeDialog(3);
        activity.resetTrackInfoState();
        activity.trackInfoTitle = item.title;
        // Null tags leave artist, album and year as empty strings, the same as the plain
        // track-info path.
        if (tags != null)
        {
            activity.trackInfoArtist = tags.artist;
            activity.trackInfoAlbum = tags.album;
            activity.trackInfoYear = tags.year;
        } else
        {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.refreshTrackInfoViews();
        activity.showingTrackInfo = true;
        activity.clearPendingTrackInfo();
        activity.showDialog(2);
    }

    Audio23470_TrackTagsListener(Audio23470 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }
}
