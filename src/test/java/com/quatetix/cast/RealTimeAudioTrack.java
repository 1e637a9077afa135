package com.quatetix.cast;

import android.media.AudioTrack;
import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioTrack;

/**
 * Part of the start's Android host: a device plays sound in real time, while Robolectric's audio
 * track takes it all at once. Here the playback head moves on with the clock while playing, so
 * casts and live channels play at their own pace.
 */
@Implements(AudioTrack.class)
public class RealTimeAudioTrack extends ShadowAudioTrack {
    @RealObject
    private AudioTrack track;
    private long framesAtMark;
    private long playingSince = -1;

    @Implementation
    @Override
    protected void play() {
        super.play();
        framesAtMark = head();
        playingSince = SystemClock.uptimeMillis();
    }

    @Implementation
    protected void native_pause() {
        framesAtMark = head();
        playingSince = -1;
    }

    @Implementation
    protected void native_stop() {
        native_pause();
    }

    @Implementation
    @Override
    protected void flush() {
        super.flush();
        framesAtMark = 0;
        if (playingSince >= 0) playingSince = SystemClock.uptimeMillis();
    }

    @Implementation
    @Override
    protected int getPlaybackHeadPosition() {
        return (int) head();
    }

    private long head() {
        long clock = playingSince < 0 ? framesAtMark
                : framesAtMark + (SystemClock.uptimeMillis() - playingSince) * track.getSampleRate() / 1000;
        return Math.min(super.getPlaybackHeadPosition(), clock);
    }
}
