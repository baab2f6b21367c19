/*
 * Builds its inputs with Robolectric's shadow extractor: empty host files whose tracks are
 * registered in memory, with a zero-filled video track and sine-wave PCM. run then drives an
 * export through the shared EditConfig and OutputConfig instances and a MediaComposer, waiting on
 * a latch that the completion callback opens. It then feeds every fourth decoded frame to a
 * ThumbnailProcessor and reads the clip's duration back through a MediaSource. Each wait has a
 * timeout and the run goes on after it, so a stall shows up as a null result or fewer printed
 * lines rather than a failure.
 */
package examples;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaCodec;
import android.media.MediaFormat;

import com.tencent.liteav.videoediter.core.Callbacks;
import com.tencent.liteav.videoediter.core.EditConfig;
import com.tencent.liteav.videoediter.core.Frame;
import com.tencent.liteav.videoediter.core.MediaSource;
import com.tencent.liteav.videoediter.core.TailWatermark;
import com.tencent.liteav.videoediter.core.VideoFrame;
import com.tencent.liteav.videoediter.core.callback.ProgressListener;
import com.tencent.liteav.videoediter.generator.MediaComposer;
import com.tencent.liteav.videoediter.generator.MediaFormatInfo;
import com.tencent.liteav.videoediter.generator.OutputConfig;
import com.tencent.liteav.videoediter.thumbnail.ThumbnailProcessor;
import com.tencent.ugc.TXVideoEditConstants;
import com.tencent.ugc.TXVideoEditer;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

/**
 * The video-editing SDK's caller: exports a short clip with background music, a slow start and a
 * tail watermark, then makes thumbnails of the same clip. Run: bin/run examples.VideoEditExample
 */
@RunWith(RobolectricTestRunner.class)
public class VideoEditExample {
    /** A host file with a video track (64x48, 10 fps, 2 s) and a 16-bit PCM track (22050 Hz mono). */
    public static String sourceVideo(File dir) throws Exception {
        // 22050 * 2 frames of mono sound is 2 s at 22050 Hz, matching the video's length.
        return sourceVideo(dir, "source.mp4", tone(22050 * 2, 1, 440));
    }

    /** The same clip under another name, with the given sound. */
    public static String sourceVideo(File dir, String name, byte[] sound) throws Exception {
        String path = new File(dir, name).getPath();
        // The file stays empty; the shadow extractor serves the tracks registered below under the
        // same path.
        new File(path).createNewFile();
        MediaFormat video = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 64, 48);
        video.setInteger(MediaFormat.KEY_FRAME_RATE, 10);
        // Room for one 64x48 frame at 1.5 bytes per pixel: 64 * 48 * 3 / 2 = 4608 bytes.
        video.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 64 * 48 * 3 / 2);
        video.setLong(MediaFormat.KEY_DURATION, 2000000);
        // 20 zero-filled frames of that size, which at 10 fps is the 2 s set as the duration.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(path), video, new byte[20 * 64 * 48 * 3 / 2]);
        // Registered under the same data source as the video, so opening the path gives two
        // tracks; the sound bytes are the track's data as given.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(path),
                MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 22050, 1), sound);
        return path;
    }

    /** A host file with 3 s of music: 16-bit PCM, 44100 Hz stereo. */
    public static String music(File dir) throws Exception {
        String path = new File(dir, "music.m4a").getPath();
        new File(path).createNewFile();
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(path),
                MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 44100, 2), tone(44100 * 3, 2, 220));
        return path;
    }

    /**
     * Little-endian 16-bit samples, low byte first, with the same value in every channel of a
     * frame; the amplitude 8000 stays well inside the short range. For music(), this is 44100 * 3
     * frames * 2 channels * 2 bytes = 529200 bytes.
     */
    private static byte[] tone(int frames, int channels, int hz) {
        byte[] pcm = new byte[frames * channels * 2];
        for (int i = 0; i < frames; i++) {
            short value = (short) (8000 * Math.sin(2 * Math.PI * hz * i / 44100.0));
            for (int c = 0; c < channels; c++) {
                pcm[(i * channels + c) * 2] = (byte) value;
                pcm[(i * channels + c) * 2 + 1] = (byte) (value >> 8);
            }
        }
        return pcm;
    }

    @Test
    public void run() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File dir = context.getCacheDir();
        String video = sourceVideo(dir);

        EditConfig config = EditConfig.getInstance();
        // EditConfig is one shared instance, so settings from an earlier run would carry over
        // without this.
        config.clear();
        config.setBgmPath(music(dir));
        // Only the music between 500 ms and 2500 ms is used, at half volume.
        config.setBgmTime(500, 2500);
        config.setBgmVolume(0.5f);
        TXVideoEditConstants.TXSpeed slow = new TXVideoEditConstants.TXSpeed();
        slow.speedLevel = TXVideoEditConstants.SPEED_LEVEL_SLOW;
        // One slow segment ending at 500 ms into the clip.
        slow.endTime = 500;
        config.setSpeedConfig(Collections.singletonList(slow));
        config.setTailWatermark(new TailWatermark(Bitmap.createBitmap(32, 16, Bitmap.Config.ARGB_8888),
                new TXVideoEditConstants.TXRect(), 1));
        File output = new File(dir, "edited.mp4");
        OutputConfig.getInstance().setOutputPath(output.getPath());

        final CountDownLatch exported = new CountDownLatch(1);
        // A one-slot array, because the anonymous listener can only capture final locals; it stays
        // null if the export never completes.
        final String[] result = new String[1];
        MediaComposer composer = new MediaComposer(context);
        composer.setVideoPath(video);
        composer.setDuration(2000);
        composer.setVideoQuality(TXVideoEditConstants.VIDEO_COMPRESSED_360P);
        composer.setFrameListener(new Callbacks.GenerateListener() {
            public void onProgress(float progress) {
            }

            public void onComplete(TXVideoEditConstants.TXGenerateResult generateResult) {
                result[0] = generateResult.retCode + " (" + generateResult.descMsg + ")";
                exported.countDown();
            }
        });
        composer.init();
        // Waits at most 30 s and does not check the outcome, so a timeout prints a null result.
        exported.await(30, TimeUnit.SECONDS);
        composer.stop(false);
        System.out.println("export: " + result[0] + ", " + output.length() + " bytes in " + output.getName());

        // Five 32x24 thumbnails, set on the shared config before the processor is made.
        config.setThumbnail(5, 32, 24);
        ThumbnailProcessor thumbnails = new ThumbnailProcessor(context);
        final CountDownLatch finished = new CountDownLatch(1);
        thumbnails.start();
        thumbnails.setRenderResolution(64, 48);
        thumbnails.setThumbnailListener(new WeakReference<TXVideoEditer.TXThumbnailListener>(
                (index, timeMs, bitmap) -> System.out.println("thumbnail " + index + " at " + timeMs + " ms: "
                        + bitmap.getWidth() + "x" + bitmap.getHeight())));
        thumbnails.setProgressListener(new ProgressListener() {
            public void onProgress(float progress) {
            }

            public void onComplete(int code, String msg) {
                finished.countDown();
            }
        });
        thumbnails.setFrameOutput(frame -> { });
        thumbnails.obtainSurface(false);
        List<VideoFrame> frames = decode(video);
        // Every fourth frame from index 0; with the end-of-stream frame pushed after the loop, the
        // processor gets a last frame even when the stride skips it. An empty list, as after a
        // decode timeout, makes the get below throw.
        for (int i = 0; i < frames.size(); i += 4) {
            thumbnails.pushFrame(frames.get(i));
        }
        thumbnails.pushFrame(frames.get(frames.size() - 1));
        // Waits up to 10 s for the completion callback before stopping.
        finished.await(10, TimeUnit.SECONDS);
        thumbnails.stop();

        MediaSource source = new MediaSource();
        source.addSource(video);
        // A fresh source over the same file, used only to print the video track's duration.
        System.out.println("duration: " + new MediaFormatInfo(source.getVideoFormat()).getDuration() + " us");
    }

    /** The clip's video frames as the source decodes them, ending with its end-of-stream frame. */
    public static List<VideoFrame> decode(String path) throws Exception {
        final List<VideoFrame> frames = new ArrayList<>();
        final CountDownLatch end = new CountDownLatch(1);
        MediaSource source = new MediaSource();
        source.addSource(path);
        // Only video frames are wanted here.
        source.setAudioEnabled(false);
        source.setListener(new Callbacks.DecodeCallback() {
            public void onVideoFrameDecoded(Frame frame) {
                frames.add((VideoFrame) frame);
                // The end-of-stream frame is kept in the list and opens the latch.
                if ((frame.getFlags() & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    end.countDown();
                }
            }

            public void onAudioFrameDecoded(Frame frame) {
            }
        });
        source.start();
        // After 10 s the frames so far are returned, with no end-of-stream frame among them.
        end.await(10, TimeUnit.SECONDS);
        source.stop();
        return frames;
    }
}
