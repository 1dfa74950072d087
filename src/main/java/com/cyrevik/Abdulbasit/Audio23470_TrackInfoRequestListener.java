package com.cyrevik.Abdulbasit;

final class Audio23470_TrackInfoRequestListener
    implements TrackInfoRequest.Listener
{
    final Audio23470 this$0;
    final AudioItem val$a;

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        this$0.showTrackInfo(val$a, trackInfo);
    }

    /**
     * Only error codes -3 and -1 keep the response in lastBadHtml; any other code is ignored.
     */
    @Override
    public final void onError(String response, int code)
    {
        if (code == -3 || code == -1)
            this$0.lastBadHtml = response;
    }

    Audio23470_TrackInfoRequestListener(Audio23470 audio, AudioItem item)
    {
        this$0 = audio;
        val$a = item;
    }
}
