package com.pelvaro.client.module.vd.MultiMedia;

/**
 * The playback clock that the streams of one major context share: the media time (us) of the first
 * sample played and the wall-clock time (us) at which it is due. The owning player sets both when it
 * starts; every player of the context schedules its samples against them.
 */
class MediaClock
{
    long refMediaTimeUs = 0;
    long refRealTimeUs = 0;
}
