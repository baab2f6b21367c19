/*
 * Transcodes one or more sources into a single encoded output. MediaSource decodes; each video
 * frame passes through VideoProcessor, which applies the EditConfig overlays and renders into the
 * encoder's input surface. Each audio frame passes through AudioProcessor, which handles
 * background-music mixing, volumes and speed, and is then written to the encoder. Callers set
 * paths and formats, then call init, which prepares the encoder and starts the processor and the
 * source; after that, decode callbacks arrive here. When every present stream has reached end of
 * stream, optional tail frames with a fading watermark are appended, and the encoder stops once
 * every counted video frame has been processed.
 */
package com.tencent.liteav.videoediter.generator;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.text.TextUtils;
import android.util.Log;
import android.view.Surface;

import com.tencent.liteav.basic.log.TXCLog;
import com.tencent.liteav.basic.util.LibraryLoader;
import com.tencent.liteav.videoediter.audio.AudioProcessor;
import com.tencent.liteav.videoediter.core.Callbacks;
import com.tencent.liteav.videoediter.core.Frame;
import com.tencent.liteav.videoediter.core.FrameQueue;
import com.tencent.liteav.videoediter.core.TailWatermark;
import com.tencent.liteav.videoediter.core.EditConfig;
import com.tencent.liteav.videoediter.core.VideoProcessor;
import com.tencent.liteav.videoediter.core.MediaSource;
import com.tencent.liteav.videoediter.core.MediaEncoder;
import com.tencent.liteav.videoediter.core.Watermark;
import com.tencent.liteav.videoediter.util.BitmapUtils;
import com.tencent.liteav.videoediter.util.SpeedUtils;
import com.tencent.ugc.TXVideoEditConstants;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

@TargetApi(16)
public class MediaComposer implements
        Callbacks.DecodeCallback,
        Callbacks.ProcessCallback,
        FrameQueue.QueueListener
{
    /**
     * The native library load runs once, when the class is first initialised, before any instance
     * exists.
     */
    static
    {
        LibraryLoader.load();
    }

    /**
     * Volume and BGM range fields start at -1, meaning unset; they keep the last applied values so
     * a newly built AudioProcessor (see initAudioProcessor) gets the same settings.
     */
    private float                                                       videoVolume          = -1f;
    private float                                                       bgmVolume            = -1f;
    private long                                                        bgmStartTime         = -1;
    private long                                                        bgmEndTime           = -1;
    private boolean                                                     hasSetEditConfig     = false;
    private MediaFormat                                                 sourceFormat;
    private MediaFormat                                                 targetFormat;
    /**
     * Format of the background music, read back from AudioProcessor; updateAudioFormat compares
     * its sample rate with sourceFormat's.
     */
    private MediaFormat                                                 lastMediaFormat;
    private Context                                                     context;
    private VideoProcessor                                              videoProcessor;
    private Callbacks.GenerateListener                                  frameListener;
    /**
     * Atomic tallies compared by the end check; videoDecodeCount also includes the blank tail
     * frames.
     */
    private AtomicInteger                                               audioDecodeCount;
    private AtomicInteger                                               videoDecodeCount;
    private AtomicInteger                                               processedFrameCount;
    private MediaSource                                                 mediaSource;
    private MediaEncoder                                                encoder;
    private boolean                                                     isStopped            = false;
    private AudioProcessor                                              audioProcessor;
    /**
     * Guards isEnd, videoEnded and audioEnded, which the two decode paths and onFrameProcessed
     * read and write.
     */
    private Object                                                      syncLock             = new Object();
    private boolean                                                     isEnd                = false;
    private boolean                                                     videoEnded           = false;
    private boolean                                                     audioEnded           = false;
    private boolean                                                     hasStopEncoding      = false;
    /**
     * Last non-end video and audio frames, kept as templates for the timing and metadata of tail
     * frames; audioFrame holds the processed output, not the decoded input.
     */
    private Frame                                                       videoFrame;
    private Frame                                                       audioFrame;
    private EditConfig                                                  editConfig;
    private OutputConfig                                                outputConfig;
    /**
     * Current speed from the speed config; any value other than 1 makes onAudioFrameDecoded drain
     * extra frames from AudioProcessor.
     */
    private float                                                       mSpeedLevel          = 1f;
    private Surface                                                     surface;
    private String                                                      bgmPath;

    /**
     * Builds the source, video processor and encoder once and registers itself for decode
     * callbacks. EditConfig and OutputConfig are shared singletons, so settings made on them
     * elsewhere are read later by init and applyConfigure.
     */
    public MediaComposer(Context context)
    {
        this.context = context;
        mediaSource = new MediaSource();
        mediaSource.setListener(this);
        videoProcessor = new VideoProcessor(context);
        encoder = new MediaEncoder(context);
        videoDecodeCount = new AtomicInteger(0);
        audioDecodeCount = new AtomicInteger(0);
        processedFrameCount = new AtomicInteger(0);
        editConfig = EditConfig.getInstance();
        outputConfig = OutputConfig.getInstance();
    }

    public void setSourceListener(Callbacks.SourceListener listener)
    {
        mediaSource.setSourceListener(listener);
    }

    public void setEnableAudio(boolean enable)
    {
        mediaSource.setAudioEnabled(enable);
    }

    public boolean isPrepared()
    {
        return mediaSource.isPrepared();
    }

    public void setFrameListener(Callbacks.GenerateListener onFrameListener)
    {
        this.frameListener = onFrameListener;
    }

    public void setDuration(long duration)
    {
        TXCLog.d("TXEditerGenerater", "setDuration: " + duration);
        videoProcessor.setDuration(duration);
        encoder.setDuration(duration);
    }

    /**
     * Results 0 and -1002 are both treated as usable: the source's video format goes to the
     * encoder, and its audio format becomes sourceFormat, which updateAudioFormat turns into the
     * encoder's audio format. Any other result is returned without touching the formats.
     */
    public int setVideoPath(String videoPath) throws IOException
    {
        TXCLog.d("TXEditerGenerater", "setVideoPath: " + videoPath);
        int error = mediaSource.addSource(videoPath);
        if (error == -1002 || error == 0)
        {
            MediaFormat outputFormat = mediaSource.getVideoFormat();
            if (outputFormat != null)
            {
                encoder.setVideoFormat(outputFormat);
            }
            sourceFormat = mediaSource.getAudioFormat();
            updateAudioFormat();
        }
        return error;
    }

    /**
     * Chooses the output sample rate: the source's rate on first use, afterwards the higher of the
     * BGM rate and the source rate. For example, source 44100 and BGM 48000 give 48000; if the
     * current target is already 48000, nothing is rebuilt. sourceFormat must carry
     * KEY_SAMPLE_RATE, and so must lastMediaFormat once set.
     */
    private void updateAudioFormat()
    {
        if (sourceFormat == null)
        {
            return;
        }
        int newSampleRate = 0;
        boolean sampleRateChanged = false;
        if (lastMediaFormat == null)
        {
            newSampleRate = sourceFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE);
            sampleRateChanged = true;
        }
        else
        {
            int sourceSampleRate = sourceFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE);
            int lastSampleRate = lastMediaFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE);
            newSampleRate = lastSampleRate > sourceSampleRate ? lastSampleRate : sourceSampleRate;
            int previousSampleRate = targetFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE);
            if (newSampleRate != previousSampleRate)
            {
                TXCLog.i("TXEditerGenerater", "initTargetAudioFormat: sample rate change : from " + previousSampleRate + " to " + newSampleRate);
                sampleRateChanged = true;
            }
        }

        if (lastMediaFormat == null || sampleRateChanged)
        {
            // When the source state is 2 it is paused before the target format is swapped, and
            // when the state is 3 it is resumed afterwards, so decoding is held while the encoder
            // and audio processor take the new format.
            if (mediaSource != null && mediaSource.getState() == 2)
            {
                mediaSource.pause();
            }
            // The output is always mono AAC; the bit rate is copied from the source only when the
            // source declares one.
            targetFormat = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, newSampleRate, 1);
            if (sourceFormat.containsKey(MediaFormat.KEY_BIT_RATE))
            {
                targetFormat.setInteger(MediaFormat.KEY_BIT_RATE, sourceFormat.getInteger(MediaFormat.KEY_BIT_RATE));
            }
            encoder.setAudioFormat(targetFormat);
            // An existing processor keeps its other settings and only receives the new target
            // format.
            if (audioProcessor == null)
            {
                initAudioProcessor();
            }
            else
            {
                audioProcessor.setTargetFormat(targetFormat);
            }
            if (mediaSource != null && mediaSource.getState() == 3)
            {
                mediaSource.resume();
            }
        }
    }

    /**
     * Adds a further source; unlike setVideoPath, it ignores the result and leaves the encoder and
     * audio formats as they are.
     */
    public void addSourcePath(String path) throws IOException
    {
        TXCLog.d("TXEditerGenerater", "addSourcePath: " + path);
        mediaSource.addSource(path);
    }

    public void setVideoQuality(int quality)
    {
        TXCLog.d("TXEditerGenerater", "setVideoCompressed: " + quality);
        encoder.setVideoCompressed(quality);
    }

    public void setMediaType(int type)
    {
        TXCLog.d("TXEditerGenerater", "setMediaType: " + type);
        mediaSource.setMediaType(type);
    }

    public synchronized void start()
    {
        TXCLog.d("TXEditerGenerater", "start");
        mediaSource.start();
    }

    /**
     * Order matters here. The encoder is prepared before its input surface is read and handed to
     * VideoProcessor. The processor is started before its frame receiver is given to the source,
     * and the source starts last, once the whole pipeline is wired.
     */
    public synchronized void init()
    {
        TXCLog.d("TXEditerGenerater", "init");
        String videoPath = outputConfig.getOutputPath();
        encoder.setOutputPath(videoPath);
        // Creates the audio processor first, so applyConfigure can hand it the BGM path and read
        // back its format.
        initAudioProcessor();
        if (!hasSetEditConfig)
        {
            applyConfigure();
        }

        // Counters, the end flags and the last audio frame are reset before the encoder and source
        // start, so a second run does not compare against counts left from a stopped one.
        videoDecodeCount.set(0);
        audioDecodeCount.set(0);
        processedFrameCount.set(0);
        isEnd = false;
        videoEnded = false;
        audioEnded = false;
        audioFrame = null;
        int mediaType = mediaSource.getMediaType();
        encoder.setMediaType(mediaType);
        encoder.setFrameListener(frameListener);
        encoder.prepare();
        surface = encoder.getInputSurface();
        videoProcessor.setListener(this);

        videoProcessor.setSurface(surface);
        videoProcessor.setOutputSize(encoder.getWidth(), encoder.getHeight());
        videoProcessor.setMediaSource(mediaSource);
        videoProcessor.setPreviewMode(false);
        videoProcessor.start();

        int status = mediaSource.getState();
        TXCLog.d("TXEditerGenerater", "init status : " + status);
        // The frame receiver requested depends on whether the source state is 4.
        mediaSource.setFrameReceiver(videoProcessor.getFrameReceiver(status == 4));
        // Looping is off so the source reaches end of stream, which drives the tail frames and the
        // encoder stop; reading is enabled here and then toggled by onQueueSizeChanged.
        mediaSource.setLoop(false);
        mediaSource.setReadEnabled(true);
        mediaSource.start();
    }

    /**
     * Copies EditConfig into the processors; a null or recycled image, a null watermark and empty
     * or null lists are skipped.
     */
    private void applyConfigure()
    {
        Bitmap bmp = editConfig.getImage();
        if (bmp != null && !bmp.isRecycled())
        {
            videoProcessor.setImage(bmp);
        }

        Watermark watermark = editConfig.getWatermark();
        if (watermark != null)
        {
            videoProcessor.setWatermark(watermark.getBitmap(), watermark.getRect());
        }

        List<TXVideoEditConstants.TXSubtitle> subTitleList = editConfig.getSubtitleList();
        if (subTitleList != null && subTitleList.size() > 0)
        {
            videoProcessor.setSubtitleList(subTitleList);
        }

        List<TXVideoEditConstants.TXAnimatedPaster> animationList = editConfig.getAnimatedPasterList();
        if (animationList != null && animationList.size() > 0)
        {
            videoProcessor.setAnimatedPasterList(animationList);
        }

        List<TXVideoEditConstants.TXPaster> pasterList = editConfig.getPasterList();
        if (pasterList != null && pasterList.size() > 0)
        {
            videoProcessor.setPasterList(pasterList);
        }

        long cutFromTime = editConfig.getCutStartTime();
        long endTime = editConfig.getCutEndTime();
        // A cut range is applied only when either bound is nonzero; 0 and 0 sets no cut here.
        if (cutFromTime != 0 || endTime != 0)
        {
            mediaSource.setCutFromTime(cutFromTime, endTime);
        }

        String path = editConfig.getBgmPath();
        if (!TextUtils.isEmpty(path))
        {
            this.bgmPath = path;
            // error stays 0 when there is no audio processor, so updateAudioFormat still runs; a
            // nonzero result from setBgmPath keeps the current target format. The path, range and
            // volumes are also kept in fields so initAudioProcessor can replay them.
            int error = 0;
            if (audioProcessor != null)
            {
                error = audioProcessor.setBgmPath(path);
                lastMediaFormat = audioProcessor.getBgmFormat();
            }

            if (error == 0)
            {
                updateAudioFormat();
            }

            long startTime = editConfig.getBgmStartTime();
            long bgmEndTime = editConfig.getBgmEndTime();

            this.bgmStartTime = startTime;
            this.bgmEndTime = bgmEndTime;

            // The range is applied only when both ends are set; -1 in either means no range.
            if (audioProcessor != null && startTime != -1 && bgmEndTime != -1)
            {
                audioProcessor.setBgmTimeRange(startTime, bgmEndTime);
            }

            bgmVolume = editConfig.getBgmVolume();
            if (audioProcessor != null)
            {
                audioProcessor.setBgmVolume(bgmVolume);
            }

            videoVolume = editConfig.getVideoVolume();
            if (audioProcessor != null)
            {
                audioProcessor.setVideoVolume(videoVolume);
            }

            Log.i("TXEditerGenerater", "getConfigure: BGM Config : " + "Start Time = " + startTime
                    + " End Time = " + bgmEndTime + " VideoVolume = " + videoVolume + " BGMVolume = " + bgmVolume);
        }
    }

    /**
     * Does nothing if a processor already exists. Otherwise it builds one and replays the kept
     * target format, volumes, BGM range, path and speed. This is how both a later init after stop
     * and the error path in onAudioFrameDecoded get a processor with the same configuration.
     */
    private void initAudioProcessor()
    {
        if (audioProcessor != null)
        {
            return;
        }

        audioProcessor = new AudioProcessor();
        if (targetFormat != null)
        {
            audioProcessor.setTargetFormat(targetFormat);
        }

        if (videoVolume != -1)
        {
            audioProcessor.setVideoVolume(videoVolume);
        }

        if (bgmVolume != -1)
        {
            audioProcessor.setBgmVolume(bgmVolume);
        }

        if (bgmStartTime != -1 && bgmEndTime != -1)
        {
            audioProcessor.setBgmTimeRange(bgmStartTime, bgmEndTime);
        }

        if (!TextUtils.isEmpty(bgmPath))
        {
            audioProcessor.setBgmPath(bgmPath);
        }

        audioProcessor.setSpeed(mSpeedLevel);
    }

    /**
     * The caller's listener is detached before the encoder stops; then the source and both
     * processors are shut down. The audio processor is released and nulled, and the video
     * processor is replaced by a new one, so the next init works with fresh processors while
     * reusing the kept settings.
     */
    public synchronized void stop(boolean isCancel)
    {
        TXCLog.d("TXEditerGenerater", "MediaComposer stop");
        encoder.setFrameListener(null);
        encoder.stop(isCancel);
        if (hasStopEncoding)
        {
            isEnd = false;
        }
        mediaSource.stop();
        videoProcessor.setListener(null);
        videoProcessor.stop();
        if (audioProcessor != null)
        {
            audioProcessor.release();
            audioProcessor = null;
        }

        videoProcessor = new VideoProcessor(context);
        isStopped = false;
    }

    @Override
    public void onQueueSizeChanged(int videoQueueSize)
    {
        // Backpressure: reading stays on while the video queue holds 5 frames or fewer; at 6 the
        // source stops reading until the queue drops back to 5.
        mediaSource.setReadEnabled(videoQueueSize <= 5);
    }

    @Override
    public void onAudioFrameDecoded(Frame audioFrame)
    {
        // Speed is looked up from this frame's timestamp before processing, so a new speed applies
        // starting with this frame.
        updateSpeedLevel(audioFrame);
        Frame outAudioFrame = audioFrame;
        if (audioProcessor != null)
        {
            try
            {
                // If processing throws IllegalArgumentException, the processor is discarded and
                // rebuilt from the kept settings, and the frame is retried once; a second failure
                // propagates. A null result means nothing is written for this frame.
                outAudioFrame = audioProcessor.process(audioFrame);
            } catch (IllegalArgumentException exception)
            {
                audioProcessor = null;
                initAudioProcessor();
                outAudioFrame = audioProcessor.process(audioFrame);
            }
            if (outAudioFrame == null)
            {
                return;
            }
        }
        // At speeds other than 1, one input can yield several outputs: the first is written, then
        // pollFrame is called until it returns null. Each call passes the original input, whose
        // flags decide the end-of-stream path.
        if (mSpeedLevel != 1)
        {
            do
            {
                processAudioFrame(audioFrame, outAudioFrame);
                outAudioFrame = audioProcessor.pollFrame();
            } while (outAudioFrame != null);
        }
        else
        {
            processAudioFrame(audioFrame, outAudioFrame);
        }
    }

    private void updateSpeedLevel(Frame audioFrame)
    {
        float speed = SpeedUtils.getSpeedLevel(audioFrame.getPresentationTimeUs(), EditConfig.getInstance().getSpeedConfig());
        setSpeedLevel(speed);
    }

    //设置播放速度
    private void setSpeedLevel(float speedLevel)
    {
        // Only an actual change is logged and forwarded to the processor.
        if (mSpeedLevel != speedLevel)
        {
            Log.i("TXEditerGenerater", "setSpeedLevel: speed change , new speed =  " + speedLevel);
            mSpeedLevel = speedLevel;
            if (audioProcessor != null)
            {
                audioProcessor.setSpeed(mSpeedLevel);
            }
        }
    }

    private void processAudioFrame(Frame audioFrame, Frame outAudioFrame)
    {
        // The end-of-stream frame is never written or counted. Once the video's has come too (media
        // type bit 1), it triggers the tail frames and, if every counted video frame is already
        // processed, stops the encoder. Otherwise onFrameProcessed stops it when the last one
        // arrives.
        if ((audioFrame.getFlags() & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0)
        {
            synchronized (syncLock)
            {
                audioEnded = true;
                if (!videoEnded && (mediaSource.getMediaType() & 1) != 0)
                {
                    return;
                }
            }
            TXCLog.i("TXEditerGenerater", "newAudioFrameAvailable, is end frame, decode video frame count = " + videoDecodeCount.get());
            insertTailVideoFrames();
            TXCLog.i("TXEditerGenerater", "newAudioFrameAvailable, after insertTailVideoFrame mVideoDecodeCount = " + videoDecodeCount.get());
            synchronized (syncLock)
            {
                TXCLog.i("TXEditerGenerater", "newAudioFrameAvailable, lock end frame, pre process video frame count = " + processedFrameCount.get());
                // isEnd is raised only after the tail frames have been added to videoDecodeCount,
                // so onFrameProcessed cannot stop the encoder between the last real frame and the
                // tail.
                isEnd = true;
                // If processing has already caught up (for example 120 processed of 120 decoded),
                // the encoder stops here and isEnd is cleared, so onFrameProcessed does not stop
                // it a second time.
                if (processedFrameCount.get() >= videoDecodeCount.get())
                {
                    isEnd = false;
                    encoder.stop(false);
                }
            }
        }
        else
        {
            // Only non-end frames are counted and kept; the last one becomes the template for the
            // silent tail audio.
            audioDecodeCount.incrementAndGet();
            this.audioFrame = outAudioFrame;
            encoder.writeAudioFrame(outAudioFrame);
        }
    }

    @Override
    public void onVideoFrameDecoded(Frame videoFrame)
    {
        processVideoFrame(videoFrame);
    }

    private void processVideoFrame(Frame videoFrame)
    {
        if ((videoFrame.getFlags() & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0)
        {
            // Likewise the audio's end-of-stream frame is awaited when there is audio (bit 2).
            synchronized (syncLock)
            {
                videoEnded = true;
                if (!audioEnded && (mediaSource.getMediaType() & 2) != 0)
                {
                    return;
                }
            }
            TXCLog.i("TXEditerGenerater", "newVideoFrameAvailable, is end frame, decode video frame count = " + videoDecodeCount.get());
            insertTailVideoFrames();
            TXCLog.i("TXEditerGenerater", "newVideoFrameAvailable, after insertTailVideoFrame mVideoDecodeCount = " + videoDecodeCount.get());
            synchronized (syncLock)
            {
                TXCLog.i("TXEditerGenerater", "newVideoFrameAvailable, lock end frame, pre process video frame count = " + processedFrameCount.get());
                // Same ordering as the audio path: tail frames are counted before isEnd is raised,
                // and clearing isEnd keeps the stop to a single call.
                isEnd = true;
                if (processedFrameCount.get() >= videoDecodeCount.get())
                {
                    isEnd = false;
                    encoder.stop(false);
                }
            }
        }
        else
        {
            // The count rises before the frame is handed on, and the frame is kept as the template
            // for the tail.
            videoDecodeCount.incrementAndGet();
            this.videoFrame = videoFrame;
            videoProcessor.processFrame(videoFrame);
        }
    }

    /**
     * A tail is added only when a tail watermark has a bitmap, a rect and a nonzero duration,
     * given in seconds since it is multiplied by the frame rate. The fade subtitles are registered
     * before the blank frames are fed, so the overlays exist when those frames are processed. The
     * blank frames' count is then added so the end check waits for them.
     */
    private void insertTailVideoFrames()
    {
        TailWatermark tailWatermark = editConfig.getTailWatermark();
        if (tailWatermark != null)
        {
            Bitmap frameBitmap = tailWatermark.getBitmap();
            TXVideoEditConstants.TXRect rect = tailWatermark.getRect();
            int duration = tailWatermark.getDuration();
            if (frameBitmap != null && rect != null && duration != 0)
            {
                insertFadeFrames(frameBitmap, rect, duration);
                // Without audio there is no last audio frame to extend with silence.
                if (audioFrame != null)
                {
                    insertSilentAudioFrames(duration);
                }
                int insertedFrameCount = insertBlankVideoFrames(duration);
                videoDecodeCount.addAndGet(insertedFrameCount);
            }
        }
    }

    /**
     * Builds one subtitle per tail frame, with rising alpha. For example, 2 s at 25 fps gives 50
     * frames and a step of 255/50 = 5, so alpha runs 105, 110, … and hits the 255 cap at frame 31.
     * Each subtitle spans 1000/25 = 40 ms, starting from the last real frame's time in
     * milliseconds, so consecutive spans abut.
     */
    private void insertFadeFrames(Bitmap frameBitmap, TXVideoEditConstants.TXRect rect, int duration)
    {
        List<TXVideoEditConstants.TXSubtitle> subTitleList = new ArrayList<TXVideoEditConstants.TXSubtitle>();

        int alphaFrameCount = duration * videoFrame.getFrameRate();
        long lastTimeUs = videoFrame.getPresentationTimeUs() / 1000;
        int step = 255 / alphaFrameCount;
        int initAlpha = 100;
        for (int i = 0; i < alphaFrameCount; i++)
        {
            initAlpha += step;
            initAlpha = (initAlpha >= 255) ? 255 : initAlpha;
            Bitmap alphaBitmap = BitmapUtils.setAlpha(frameBitmap, initAlpha);
            TXVideoEditConstants.TXSubtitle alphaSubtitle = new TXVideoEditConstants.TXSubtitle();
            alphaSubtitle.frame = rect;
            alphaSubtitle.titleImage = alphaBitmap;
            alphaSubtitle.startTime = lastTimeUs;
            alphaSubtitle.endTime = lastTimeUs + 1000 / videoFrame.getFrameRate();
            subTitleList.add(alphaSubtitle);
            lastTimeUs = alphaSubtitle.endTime;
        }
        videoProcessor.setTailSubtitleList(subTitleList);
    }

    /**
     * Feeds blank frames cloned from the last real frame (same buffer, texture and EGL context)
     * after passing the tail range (first index videoDecodeCount + 1, and the count) to the
     * processor. Each timestamp is computed from the base, not accumulated: at 30 fps frame 0 gets
     * +33000 µs and frame 1 gets +66000 µs, because (i+1)*1000/30 is rounded down in milliseconds
     * before being scaled to µs.
     */
    private int insertBlankVideoFrames(int duration)
    {
        int blankFrameCount = duration * videoFrame.getFrameRate();
        long baseTimeUs = videoFrame.getPresentationTimeUs();
        videoProcessor.setTailFrameRange(videoDecodeCount.get() + 1, blankFrameCount);
        for (int i = 0; i < blankFrameCount; i++)
        {
            Frame blankVideoFrame = new Frame
                    (videoFrame.getMimeType(), videoFrame.getBuffer(), videoFrame.getBufferInfo());
            blankVideoFrame.setWidth(videoFrame.getWidth());
            blankVideoFrame.setHeight(videoFrame.getHeight());
            blankVideoFrame.setRotation(videoFrame.getRotation());
            blankVideoFrame.setFrameRate(videoFrame.getFrameRate());
            blankVideoFrame.setChannelCount(videoFrame.getChannelCount());
            blankVideoFrame.setTextureId(videoFrame.getTextureId());
            blankVideoFrame.setEglContext(videoFrame.getEglContext());
            blankVideoFrame.setPresentationTimeUs(baseTimeUs + 1000 * ((i + 1) * 1000 / videoFrame.getFrameRate()));
            videoProcessor.processFrame(blankVideoFrame);
        }
        return blankFrameCount;
    }

    /**
     * Frame length in ms is size × 1000 / (sampleRate × 2 bytes × channels). For example, 4096
     * bytes at 44100 Hz stereo gives 4096000 / 176400 = 23 ms, so a 2 s tail needs 2000 / 23 = 86
     * frames.
     */
    private void insertSilentAudioFrames(int duration)
    {
        long baseTimeUs = audioFrame.getPresentationTimeUs();
        int channelCount = audioFrame.getChannelCount();
        int sampleRate = audioFrame.getSampleRate();

        long audioTimePerFrame = audioFrame.getSize() * 1000 / (sampleRate * 2 * channelCount);
        int totalFrameCount = (int) (duration * 1000 / audioTimePerFrame);

        // The kept audio frame's buffer is replaced by a new zero-filled buffer of the same size,
        // which every silent frame shares; timestamps step by the frame length converted to µs.
        ByteBuffer outBuffer = ByteBuffer.allocate(audioFrame.getSize());
        audioFrame.setBuffer(outBuffer);

        for (int i = 0; i < totalFrameCount; i++)
        {
            Frame silentAudioFrame = new Frame
                    (audioFrame.getMimeType(), audioFrame.getBuffer(), audioFrame.getBufferInfo());
            silentAudioFrame.setWidth(audioFrame.getWidth());
            silentAudioFrame.setHeight(audioFrame.getHeight());
            silentAudioFrame.setChannelCount(audioFrame.getChannelCount());
            silentAudioFrame.setPresentationTimeUs(baseTimeUs + audioTimePerFrame * (i + 1) * 1000);
            encoder.writeAudioFrame(silentAudioFrame);
        }
    }

    /**
     * Takes milliseconds and converts both bounds to microseconds before passing them to the
     * source.
     */
    public void setCutFromTime(long startTime, long endTime)
    {
        startTime *= 1000;
        endTime *= 1000;
        TXCLog.d("TXEditerGenerater", "setCutFromTime startTime=" + startTime + ",duration=" + endTime);
        mediaSource.setCutFromTimeUs(startTime, endTime);
    }

    /**
     * Runs for every processed frame, tail frames included. It writes first, then counts, and
     * stops the encoder only after an end path has raised isEnd and the count has reached
     * videoDecodeCount; clearing isEnd makes that stop happen once.
     */
    @Override
    public void onFrameProcessed(Frame decodeVideoFrame)
    {
        encoder.writeVideoFrame(decodeVideoFrame);
        processedFrameCount.incrementAndGet();
        synchronized (syncLock)
        {
            if (isEnd && processedFrameCount.get() >= videoDecodeCount.get())
            {
                TXCLog.i("TXEditerGenerater", "onFrameProcessed, pre process frame count  = " + processedFrameCount.get() + ", stop video writer");
                isEnd = false;
                encoder.stop(false);
            }
        }
    }
}
