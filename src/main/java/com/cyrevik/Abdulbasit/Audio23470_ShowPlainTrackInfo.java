package com.cyrevik.Abdulbasit;

final class Audio23470_ShowPlainTrackInfo
    implements Runnable
{

    final Audio23470 this$0;
    final AudioItem val$a;

    @Override
    public final void run()
    {
        // Shows dialog 2 with only this item's title and description; artist, album, year and
        // shoutcast are always blank here.
        this$0.removeDialog(3);
        this$0.resetTrackInfoState();
        this$0.clearPendingTrackInfo();
        this$0.trackInfoTitle = val$a.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$a.description;
        this$0.refreshTrackInfoViews();
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }

    Audio23470_ShowPlainTrackInfo(Audio23470 audio, AudioItem item)
    {
        this$0 = audio;
        val$a = item;
    }
}
