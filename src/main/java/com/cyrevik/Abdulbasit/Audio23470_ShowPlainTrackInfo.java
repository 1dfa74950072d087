/*
 * Runnable that shows the track-info dialog with only the item's title and description, leaving
 * artist, album, year and Shoutcast fields blank.
 */
package com.cyrevik.Abdulbasit;

final class Audio23470_ShowPlainTrackInfo
    implements Runnable
{

    final Audio23470 activity;
    final AudioItem item;

    @Override
    public final void run()
    {
        // Closes dialog 3 and clears earlier track-info state before the fields are filled; the
        // views are refreshed before dialog 2 opens.
        activity.removeDialog(3);
        activity.resetTrackInfoState();
        activity.clearPendingTrackInfo();
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.refreshTrackInfoViews();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }

    Audio23470_ShowPlainTrackInfo(Audio23470 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }
}
