/*
 * A single shared instance holds the edit being built: callers fill it through setters and readers
 * take the values back through getters, with no range or null checking anywhere. clear puts every
 * field back to its default except the thumbnail width, height and count, which keep their last
 * values.
 */
package com.tencent.liteav.videoediter.core;

import android.graphics.Bitmap;

import com.tencent.ugc.TXVideoEditConstants;

import java.util.List;

/**
 * The edit that an export applies: overlays, cut range (ms), background music (ms range, volumes),
 * speed segments, tail watermark and the thumbnails' size and count.
 */
public class EditConfig {
    /**
     * Created at class load and never replaced, so every caller shares the same settings.
     */
    private static final EditConfig INSTANCE = new EditConfig();

    private Bitmap image;
    private Watermark watermark;
    private TailWatermark tailWatermark;
    private List<TXVideoEditConstants.TXSubtitle> subtitleList;
    private List<TXVideoEditConstants.TXAnimatedPaster> animatedPasterList;
    private List<TXVideoEditConstants.TXPaster> pasterList;
    private List<TXVideoEditConstants.TXSpeed> speedConfig;
    /**
     * Both cut times are 0 after clear; no check ties start to end.
     */
    private long cutStartTime;
    private long cutEndTime;
    private String bgmPath;
    /**
     * -1 marks an unset bound for both music times; AudioProcessor's setBgmTimeRange reads any
     * non-positive bound as the music's own start or end.
     */
    private long bgmStartTime = -1;
    private long bgmEndTime = -1;
    /**
     * Volumes are plain multipliers, 1 meaning unchanged; AudioProcessor scales and clamps samples
     * by them.
     */
    private float bgmVolume = 1;
    private float videoVolume = 1;
    /**
     * Not reset by clear, so thumbnail settings outlast an edit until setThumbnail is called
     * again.
     */
    private int thumbnailWidth;
    private int thumbnailHeight;
    private int thumbnailCount;

    public static EditConfig getInstance() {
        return INSTANCE;
    }

    /** Back to no edit. */
    public synchronized void clear() {
        image = null;
        watermark = null;
        tailWatermark = null;
        subtitleList = null;
        animatedPasterList = null;
        pasterList = null;
        speedConfig = null;
        cutStartTime = 0;
        cutEndTime = 0;
        bgmPath = null;
        bgmStartTime = -1;
        bgmEndTime = -1;
        bgmVolume = 1;
        videoVolume = 1;
    }

    public Bitmap getImage() {
        return image;
    }

    public void setImage(Bitmap image) {
        this.image = image;
    }

    public Watermark getWatermark() {
        return watermark;
    }

    public void setWatermark(Watermark watermark) {
        this.watermark = watermark;
    }

    public TailWatermark getTailWatermark() {
        return tailWatermark;
    }

    public void setTailWatermark(TailWatermark tailWatermark) {
        this.tailWatermark = tailWatermark;
    }

    public List<TXVideoEditConstants.TXSubtitle> getSubtitleList() {
        return subtitleList;
    }

    public void setSubtitleList(List<TXVideoEditConstants.TXSubtitle> subtitleList) {
        this.subtitleList = subtitleList;
    }

    public List<TXVideoEditConstants.TXAnimatedPaster> getAnimatedPasterList() {
        return animatedPasterList;
    }

    public void setAnimatedPasterList(List<TXVideoEditConstants.TXAnimatedPaster> animatedPasterList) {
        this.animatedPasterList = animatedPasterList;
    }

    public List<TXVideoEditConstants.TXPaster> getPasterList() {
        return pasterList;
    }

    public void setPasterList(List<TXVideoEditConstants.TXPaster> pasterList) {
        this.pasterList = pasterList;
    }

    public List<TXVideoEditConstants.TXSpeed> getSpeedConfig() {
        return speedConfig;
    }

    public void setSpeedConfig(List<TXVideoEditConstants.TXSpeed> speedConfig) {
        // The list is kept as given, not copied: later changes to it by the caller show through
        // getSpeedConfig.
        this.speedConfig = speedConfig;
    }

    public long getCutStartTime() {
        return cutStartTime;
    }

    public long getCutEndTime() {
        return cutEndTime;
    }

    /**
     * Both times in ms, stored as given with no ordering check.
     */
    public void setCutTime(long cutStartTime, long cutEndTime) {
        this.cutStartTime = cutStartTime;
        this.cutEndTime = cutEndTime;
    }

    public String getBgmPath() {
        return bgmPath;
    }

    public void setBgmPath(String bgmPath) {
        this.bgmPath = bgmPath;
    }

    public long getBgmStartTime() {
        return bgmStartTime;
    }

    public long getBgmEndTime() {
        return bgmEndTime;
    }

    /**
     * In ms; passing -1 for a bound returns it to unset.
     */
    public void setBgmTime(long bgmStartTime, long bgmEndTime) {
        this.bgmStartTime = bgmStartTime;
        this.bgmEndTime = bgmEndTime;
    }

    public float getBgmVolume() {
        return bgmVolume;
    }

    public void setBgmVolume(float bgmVolume) {
        this.bgmVolume = bgmVolume;
    }

    public float getVideoVolume() {
        return videoVolume;
    }

    public void setVideoVolume(float videoVolume) {
        this.videoVolume = videoVolume;
    }

    public int getThumbnailWidth() {
        return thumbnailWidth;
    }

    public int getThumbnailHeight() {
        return thumbnailHeight;
    }

    public int getThumbnailCount() {
        return thumbnailCount;
    }

    /**
     * Count comes first, then width and height.
     */
    public void setThumbnail(int count, int width, int height) {
        this.thumbnailCount = count;
        this.thumbnailWidth = width;
        this.thumbnailHeight = height;
    }
}
