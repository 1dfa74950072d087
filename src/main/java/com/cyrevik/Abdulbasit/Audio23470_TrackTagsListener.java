package com.cyrevik.Abdulbasit;

final class Audio23470_TrackTagsListener
    implements TrackTagsListener
{

    final Audio23470 this$0;
    final AudioItem val$a;

    @Override
    public final void onTrackTags(TrackTags tags)
    {
        this$0.removeDialog(3);
        this$0.resetTrackInfoState();
        this$0.trackInfoTitle = val$a.title;
        // Null tags still open dialog 2, with artist, album and year set to empty strings instead
        // of keeping values from an earlier track.
        if (tags != null)
        {
            this$0.trackInfoArtist = tags.artist;
            this$0.trackInfoAlbum = tags.album;
            this$0.trackInfoYear = tags.year;
        } else
        {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$a.description;
        this$0.refreshTrackInfoViews();
        this$0.showingTrackInfo = true;
        this$0.clearPendingTrackInfo();
        this$0.showDialog(2);
    }

    Audio23470_TrackTagsListener(Audio23470 audio, AudioItem item)
    {
        this$0 = audio;
        val$a = item;
    }
}
