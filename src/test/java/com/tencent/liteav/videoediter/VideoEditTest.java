/*
 * Tests the video editing pipeline in four ways: full MediaComposer exports of short generated
 * clips, MediaComposer frame callbacks driven by hand, MediaFormatInfo's duration, and the order
 * of ThumbnailProcessor's events. EditConfig and OutputConfig are singletons, so setUp clears the
 * edit settings and points the output at a cache file before each test. Music, speed, tail
 * watermark and cut are set into config, and the composer reads them from there. export blocks on
 * a latch until onComplete reports. recordingComposer swaps private collaborators by reflection so
 * that frames, audio writes and stops are recorded.
 */
package com.tencent.liteav.videoediter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.view.Surface;

import com.tencent.liteav.videoediter.core.Callbacks;
import com.tencent.liteav.videoediter.core.EditConfig;
import com.tencent.liteav.videoediter.core.Frame;
import com.tencent.liteav.videoediter.core.MediaEncoder;
import com.tencent.liteav.videoediter.core.TailWatermark;
import com.tencent.liteav.videoediter.core.VideoFrame;
import com.tencent.liteav.videoediter.core.VideoProcessor;
import com.tencent.liteav.videoediter.core.callback.ProgressListener;
import com.tencent.liteav.videoediter.generator.MediaComposer;
import com.tencent.liteav.videoediter.generator.MediaFormatInfo;
import com.tencent.liteav.videoediter.generator.OutputConfig;
import com.tencent.liteav.videoediter.thumbnail.ThumbnailProcessor;
import com.tencent.ugc.TXVideoEditConstants;
import com.tencent.ugc.TXVideoEditer;

import java.io.File;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import examples.VideoEditExample;
import net.duohuo.magappx.TestSupport;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class VideoEditTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final EditConfig config = EditConfig.getInstance();
    /**
     * Audio frames that the recording encoder received instead of writing them.
     */
    private final List<Frame> written = new ArrayList<>();
    /**
     * Frames handed to the recording video processor. Tests pass them back through
     * onFrameProcessed to finish them.
     */
    private final List<Frame> queued = new ArrayList<>();
    /**
     * Counts stop calls on the recording encoder, which shows when the composer considered the
     * output finished.
     */
    private int stops;
    private File output;

    @Before
    public void setUp() {
        // EditConfig is shared, so settings from an earlier test would otherwise leak into this
        // one.
        config.clear();
        output = new File(context.getCacheDir(), "out.mp4");
        OutputConfig.getInstance().setOutputPath(output.getPath());
    }

    /**
     * Reflective access to a private field. A non-null value is stored first, then the current
     * value is returned, so passing null only reads it. Only fields declared on the object's own
     * runtime class are found.
     */
    private static Object field(Object target, String name, Object value) throws Exception {
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        if (value != null) {
            field.set(target, value);
        }
        return field.get(target);
    }

    private String export(MediaComposer composer, List<Float> progress) throws Exception {
        // onComplete may arrive on another thread, so the result is passed out through an array
        // and a latch.
        final String[] result = new String[1];
        final CountDownLatch done = new CountDownLatch(1);
        composer.setDuration(2000);
        composer.setVideoQuality(TXVideoEditConstants.VIDEO_COMPRESSED_360P);
        composer.setFrameListener(new Callbacks.GenerateListener() {
            public void onProgress(float value) {
                progress.add(value);
            }

            public void onComplete(TXVideoEditConstants.TXGenerateResult generateResult) {
                result[0] = generateResult.retCode + ": " + generateResult.descMsg;
                done.countDown();
            }
        });
        composer.init();
        // Waits up to 30 s, and the assertion fails if onComplete never fires.
        assertTrue("export ended", done.await(30, TimeUnit.SECONDS));
        composer.stop(false);
        return result[0];
    }

    @Test
    public void exportMixesMusicAtHigherRateWithSpeedAndTail() throws Exception {
        // Background music from a generated file, used from 500 ms to 2500 ms.
        config.setBgmPath(VideoEditExample.music(context.getCacheDir()));
        config.setBgmTime(500, 2500);
        TXVideoEditConstants.TXSpeed slow = new TXVideoEditConstants.TXSpeed();
        slow.speedLevel = TXVideoEditConstants.SPEED_LEVEL_SLOW;
        // Slow speed for the first 500 ms of the clip.
        slow.endTime = 500;
        config.setSpeedConfig(Collections.singletonList(slow));
        config.setTailWatermark(new TailWatermark(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888), new TXVideoEditConstants.TXRect(), 1));
        // The cut keeps 500–2000 ms, which is 1.5 s of source.
        config.setCutTime(500, 2000);
        MediaComposer composer = new MediaComposer(context);
        // The source's audio bytes are all zero, so any non-zero audio in the output comes from
        // the music.
        String silent = VideoEditExample.sourceVideo(context.getCacheDir(), "silent.mp4", new byte[22050 * 2 * 2]);
        assertEquals(0, composer.setVideoPath(silent));
        List<Float> progress = new ArrayList<>();

        // The result text starts with retCode 0 and then the video frame count, 25.
        assertTrue(export(composer, progress).startsWith("0: video frames 25,"));
        // The composer's private targetFormat, read by reflection, must carry a 44100 Hz sample
        // rate.
        assertEquals(44100, ((MediaFormat) field(composer, "targetFormat", null)).getInteger(MediaFormat.KEY_SAMPLE_RATE));
        // The last progress report must be exactly 1.
        assertEquals(1f, progress.get(progress.size() - 1), 0);
        // The file holds the samples as written: 25 blank video frames, the rest is the sound:
        // the 1.5 s cut, its first 0.5 s at half speed, and 1 s of tail, as 44100 Hz mono
        byte[] file = Files.readAllBytes(output.toPath());
        // Each blank video frame takes 64*48*3/2 = 4608 bytes, so 25 frames take 115200 bytes and
        // the rest of the file is sound.
        int sound = file.length - 25 * 64 * 48 * 3 / 2;
        // At 2 bytes per sample, mono, 44100 Hz: the 1.5 s cut plus 0.5 s gained by playing its
        // first 0.5 s at half speed plus 1 s of tail gives 3.0 s, with 0.15 s allowed either way.
        assertEquals(3.0, sound / 2 / 44100.0, 0.15);
        int music = 0;
        // Counts non-zero bytes in the whole file. Video frames are blank and the source is
        // silent, so these bytes are music.
        for (byte b : file) {
            music += b != 0 ? 1 : 0;
        }
        // More than half of the sound bytes being non-zero shows that music runs across the
        // length, including the slowed part and the tail.
        assertTrue("music over the silent source", music > sound / 2);
    }

    @Test
    public void cutRangeVideoOnlyAndSecondClipOnAReusedComposer() throws Exception {
        String source = VideoEditExample.sourceVideo(context.getCacheDir());
        MediaComposer composer = new MediaComposer(context);
        composer.setVideoPath(source);
        // The composer must report prepared right after setVideoPath.
        assertTrue(composer.isPrepared());
        composer.setCutFromTime(500, 1500);
        composer.setEnableAudio(false);
        config.setTailWatermark(new TailWatermark(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888), new TXVideoEditConstants.TXRect(), 1));
        // With audio off and a tail watermark set, the 500–1500 ms cut is expected to give 20
        // video frames and no audio frames.
        assertEquals("0: video frames 20, audio frames 0", export(composer, new ArrayList<Float>()));

        // The same composer is reused after stop, and the added clip raises the count to 30.
        composer.addSourcePath(source);
        assertEquals("0: video frames 30, audio frames 0", export(composer, new ArrayList<Float>()));
    }

    /**
     * Builds a composer on a generated source whose encoder and video processor are replaced by
     * subclasses. Audio writes, processed frames and stops are recorded instead of performed, so
     * callbacks can be driven by hand and checked at once.
     */
    private MediaComposer recordingComposer() throws Exception {
        MediaComposer composer = new MediaComposer(context);
        composer.setVideoPath(VideoEditExample.sourceVideo(context.getCacheDir()));
        field(composer, "encoder", new MediaEncoder(context) {
            public synchronized void writeAudioFrame(Frame frame) {
                written.add(frame);
            }

            public synchronized void stop(boolean cancel) {
                stops++;
            }
        });
        field(composer, "videoProcessor", new VideoProcessor(context) {
            public void processFrame(Frame frame) {
                queued.add(frame);
            }
        });
        return composer;
    }

    /**
     * Builds a 4096-byte frame with the given timestamp and flags. Video frames use video/avc and
     * audio frames use audio/raw, and every frame is set to 10 fps.
     */
    private static Frame frame(boolean video, long ptsUs, int flags, int rate, int channels) {
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        info.set(0, 4096, ptsUs, flags);
        Frame frame = video ? new VideoFrame("video/avc", ByteBuffer.allocate(4096), info)
                : new Frame("audio/raw", ByteBuffer.allocate(4096), info);
        frame.setFrameRate(10);
        frame.setSampleRate(rate);
        frame.setChannelCount(channels);
        return frame;
    }

    @Test
    public void stopWaitsForBothEndsAndTheLastProcessedFrameIncludingTailFramesOnce() throws Exception {
        MediaComposer composer = recordingComposer();
        Frame v1 = frame(true, 0, 0, 0, 0);
        Frame v2 = frame(true, 100000, 0, 0, 0);
        // Stop must wait until both streams have sent end of stream and the last decoded video
        // frame has come back through onFrameProcessed.
        composer.onVideoFrameDecoded(v1);
        composer.onAudioFrameDecoded(frame(false, 0, 0, 22050, 1));
        composer.onFrameProcessed(v1);
        // the sound ends first, while the video goes on
        composer.onAudioFrameDecoded(frame(false, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM, 22050, 1));
        composer.onVideoFrameDecoded(v2);
        composer.onVideoFrameDecoded(frame(true, 100000, MediaCodec.BUFFER_FLAG_END_OF_STREAM, 0, 0));
        // Both ends have arrived but v2 is still with the processor, so there is no stop yet.
        assertEquals(0, stops);
        composer.onFrameProcessed(v2);
        assertEquals(1, stops);

        composer = recordingComposer();
        // Second round: a 1 s tail watermark makes the composer add tail frames after the video
        // ends.
        config.setTailWatermark(new TailWatermark(Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888), new TXVideoEditConstants.TXRect(), 1));
        composer.onVideoFrameDecoded(v2);
        composer.onAudioFrameDecoded(frame(false, 0, 0, 22050, 1));
        composer.onFrameProcessed(v2);
        // Drops what the first frames produced, so that only the tail output is counted.
        queued.clear();
        written.clear();
        composer.onVideoFrameDecoded(frame(true, 100000, MediaCodec.BUFFER_FLAG_END_OF_STREAM, 0, 0));
        composer.onAudioFrameDecoded(frame(false, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM, 22050, 1));
        // This is still the first composer's stop; the tail frames are pending.
        assertEquals(1, stops);
        // Ten tail frames, 1 s at 10 fps, are spaced 100000 µs apart after the last video pts of
        // 100000: 200000, 300000, up to 1100000.
        assertEquals(10, queued.size());
        for (int i = 0; i < 10; i++) {
            assertEquals(100000 + (i + 1) * 100000, queued.get(i).getPresentationTimeUs());
            // Each tail frame is returned as processed, and stop runs only once, after the tenth.
            composer.onFrameProcessed(queued.get(i));
        }
        assertEquals(2, stops);
        // 4096 bytes of 22050 Hz mono last 92 ms: 1 s of silence takes 10 of them
        assertEquals(10, written.size());
        // The silent frames continue after the real 92 ms frame at 0, so the tenth starts at 10 ×
        // 92000 = 920000 µs.
        assertEquals(92000 * 10, written.get(9).getPresentationTimeUs());
    }

    @Test
    public void audioProcessorIsRebuiltWhenTheFormatChanges() throws Exception {
        MediaComposer composer = recordingComposer();
        composer.onAudioFrameDecoded(frame(false, 0, 0, 22050, 1));
        // The second frame is 44100 Hz stereo, after a first frame at 22050 Hz mono.
        composer.onAudioFrameDecoded(frame(false, 92000, 0, 44100, 2));
        assertEquals(2, written.size());
        assertEquals(22050, written.get(1).getSampleRate());
        assertEquals(1, written.get(1).getChannelCount());
        // It is written in the first format, 22050 Hz mono, so its 4096 bytes shrink to 4096 / 2
        // for rate / 2 for channels = 1024.
        assertEquals(1024, written.get(1).getSize());
    }

    @Test
    public void formatInfoGivesDuration() {
        MediaFormat format = new MediaFormat();
        format.setLong(MediaFormat.KEY_DURATION, 1500000);
        assertEquals(1500000, new MediaFormatInfo(format).getDuration());
        // A format without KEY_DURATION, or a null format, gives 0 rather than throwing.
        assertEquals(0, new MediaFormatInfo(new MediaFormat()).getDuration());
        assertEquals(0, new MediaFormatInfo(null).getDuration());
    }

    @Test
    public void thumbnailsInOrderWithProgressAndFrameOutput() throws Exception {
        // Three thumbnails, each 32x24.
        config.setThumbnail(3, 32, 24);
        List<String> heard = new ArrayList<>();
        CountDownLatch complete = new CountDownLatch(1);
        ThumbnailProcessor processor = new ThumbnailProcessor(context);
        processor.start();
        processor.setRenderResolution(64, 48);
        processor.setThumbnailListener(new WeakReference<TXVideoEditer.TXThumbnailListener>(
                (index, timeMs, bitmap) -> heard.add(index + "@" + timeMs + ":" + bitmap.getWidth() + "x" + bitmap.getHeight())));
        processor.setProgressListener(new ProgressListener() {
            public void onProgress(float progress) {
                heard.add("p" + progress);
            }

            public void onComplete(int code, String msg) {
                heard.add("done");
                complete.countDown();
            }
        });
        processor.setFrameOutput(frame -> heard.add("out " + frame.getPts()));
        processor.setCallback(() -> heard.add("update"));
        processor.obtainSurface(false);
        List<VideoFrame> frames = VideoEditExample.decode(VideoEditExample.sourceVideo(context.getCacheDir()));
        // Frames 0, 5 and 10 sit at 0, 500 and 1000 ms, matching the three thumbnail times. The
        // last frame is at 1.9 s.
        processor.pushFrame(frames.get(0));
        processor.pushFrame(frames.get(5));
        // Frame output events appear only for frames pushed after this surface is set.
        processor.setOutput(new Surface(new SurfaceTexture(0)));
        processor.pushFrame(frames.get(10));
        processor.pushFrame(frames.get(frames.size() - 1));
        assertTrue(complete.await(10, TimeUnit.SECONDS));
        processor.stop();

        // Each thumbnail is preceded by an update and by progress index/3. Completion follows the
        // third thumbnail, and the frame pushed afterwards still reaches the frame output.
        assertEquals("[update, p0.0, 0@0:32x24, update, p0.33333334, 1@500:32x24, update, p0.6666667, 2@1000:32x24, "
                + "out 1000000, p1.0, done, out 1900000]", heard.toString());

        // started again, with the thumbnail listener gone and no frame output
        heard.clear();
        processor.start();
        // A WeakReference to null and no frame output: the second run must go on without either.
        processor.setThumbnailListener(new WeakReference<TXVideoEditer.TXThumbnailListener>(null));
        processor.setFrameOutput(null);
        processor.obtainSurface(false);
        processor.pushFrame(frames.get(frames.size() - 1));
        processor.pushFrame(frames.get(0));
        TestSupport.waitFor(() -> heard.size() == 4);
        processor.stop();
        // The last frame, pushed first, completes at once with p1.0 and done. Frame 0 still gives
        // update and p0.0, and there are no thumbnail entries because the listener is gone.
        assertEquals("[p1.0, done, update, p0.0]", heard.toString());
    }
}
