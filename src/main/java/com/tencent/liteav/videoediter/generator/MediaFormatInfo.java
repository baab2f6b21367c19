/*
 * Reads width, height, frame rate, rotation and duration from a MediaFormat once, at construction,
 * and keeps them. A null format or a missing key leaves a default: 0, or 20 for the frame rate.
 * Only the duration has a getter.
 */
package com.tencent.liteav.videoediter.generator;

import android.media.MediaFormat;
import android.os.Build;

public class MediaFormatInfo
{
    private MediaFormat format;
    private int         width;
    private int         height;
    private int         frameRate;
    private int         rotation;
    private long        duration;

    public MediaFormatInfo(MediaFormat format)
    {
        this.format = format;
        readFormatValues();
    }

    /**
     * Each reader checks for API level 16 or newer, a non-null format and the key before reading,
     * so a bare or null format yields defaults instead of an exception.
     */
    private void readFormatValues()
    {
        width = readWidth();
        height = readHeight();
        frameRate = readFrameRate();
        rotation = readRotation();
        duration = readDuration();
    }

    private int readWidth()
    {
        int mWidth = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && format != null && format.containsKey(MediaFormat.KEY_WIDTH))
        {
            mWidth = format.getInteger(MediaFormat.KEY_WIDTH);
        }
        return mWidth;
    }

    private int readHeight()
    {
        int mHeight = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && format != null && format.containsKey(MediaFormat.KEY_HEIGHT))
        {
            mHeight = format.getInteger(MediaFormat.KEY_HEIGHT);
        }

        return mHeight;
    }

    /**
     * When the format has both keys, "video-framerate" wins because it is read last.
     */
    private int readFrameRate()
    {
        int mFrameRate = 20;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
        {
            if (format != null && format.containsKey(MediaFormat.KEY_FRAME_RATE))
            {
                mFrameRate = format.getInteger(MediaFormat.KEY_FRAME_RATE);
            }
            if(format != null && format.containsKey("video-framerate"))
            {
                mFrameRate = format.getInteger("video-framerate");
            }
        }

        return mFrameRate;
    }

    private int readRotation()
    {
        int mRotation = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && format != null && format.containsKey("rotation-degrees"))
        {
            mRotation = format.getInteger("rotation-degrees");
        }

        return mRotation;
    }

    /**
     * KEY_DURATION is given by MediaFormat in microseconds; the result is 0 when the key is
     * absent.
     */
    private long readDuration()
    {
        long mDuration = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && format != null && format.containsKey(MediaFormat.KEY_DURATION))
        {
            mDuration = format.getLong(MediaFormat.KEY_DURATION);
        }
        return mDuration;
    }

    public long getDuration()
    {
        return duration;
    }
}
