package com.cyrevik.Abdulbasit;

final class Audio23470_TrackInfoRequestListener
    implements TrackInfoRequest.Listener
{
    final Audio23470 activity;
    final AudioItem item;

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        activity.showTrackInfo(item, trackInfo);
    }

    /**
     * Only error codes -3 and -1 keep the stream's URI in lastBadHtml; any other code is ignored.
     */
    @Override
    public final void onError(String uri, int code)
    {
        if (code == -3 || code == -1)
            activity.lastBadHtml = uri;
    }

    Audio23470_TrackInfoRequestListener(Audio23470 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }
}
