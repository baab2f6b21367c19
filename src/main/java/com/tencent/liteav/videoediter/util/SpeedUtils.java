/*
 * Maps a presentation time to a playback speed factor by finding the first speed segment that
 * contains it and turning that segment's level into a multiplier.
 */
package com.tencent.liteav.videoediter.util;

import com.tencent.ugc.TXVideoEditConstants;

import java.util.List;

public class SpeedUtils {
    /** The speed factor at ptsUs: that of the segment (start/end in ms) holding it, else 1. */
    public static float getSpeedLevel(long ptsUs, List<TXVideoEditConstants.TXSpeed> speeds) {
        if (speeds != null) {
            // Segments are in milliseconds while pts is in microseconds: 2,500,000 us becomes 2500
            // ms, which falls in a segment 2000..3000 but not in 1000..2500, because the end is
            // exclusive.
            long ms = ptsUs / 1000;
            // Segments are checked in list order, so when segments overlap the first match wins.
            for (TXVideoEditConstants.TXSpeed speed : speeds) {
                if (ms >= speed.startTime && ms < speed.endTime) {
                    return factor(speed.speedLevel);
                }
            }
        }
        return 1f;
    }

    private static float factor(int level) {
        switch (level) {
            case TXVideoEditConstants.SPEED_LEVEL_SLOWEST:
                return 0.25f;
            case TXVideoEditConstants.SPEED_LEVEL_SLOW:
                return 0.5f;
            case TXVideoEditConstants.SPEED_LEVEL_FAST:
                return 2f;
            case TXVideoEditConstants.SPEED_LEVEL_FASTEST:
                return 4f;
            // Any other level, including normal, gives 1.
            default:
                return 1f;
        }
    }
}
