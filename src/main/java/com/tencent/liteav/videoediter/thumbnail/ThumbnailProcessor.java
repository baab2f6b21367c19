/*
 * Renders decoded video frames on a private GL thread and turns them into thumbnail bitmaps for a
 * listener. start launches RenderThread, which sets up EGL, creates the TextureRenderer whose
 * texture backs the SurfaceTexture handed out by obtainSurface, and initialises the filters. It
 * then runs FrameTask objects from taskQueue in arrival order. pushFrame wraps each frame in a
 * task that latches the texture, draws it through FrameDrawer, scales it to the configured
 * thumbnail size and passes a Bitmap to the listener. The caller thread and the render thread
 * share taskQueue, lock and frameLock, so start must precede obtainSurface, and stop ends the
 * thread and releases the surfaces.
 */
package com.tencent.liteav.videoediter.thumbnail;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.opengl.EGL14;
import android.opengl.GLUtils;
import android.util.Log;
import android.view.Surface;

import com.tencent.liteav.basic.log.TXCLog;
import com.tencent.liteav.renderer.TextureRenderer;
import com.tencent.liteav.videoediter.core.EditConfig;
import com.tencent.liteav.videoediter.core.FrameDrawer;
import com.tencent.liteav.videoediter.core.TextureFilter;
import com.tencent.liteav.videoediter.core.VideoFrame;
import com.tencent.liteav.videoediter.core.callback.FrameOutput;
import com.tencent.liteav.videoediter.core.callback.FrameUpdateCallback;
import com.tencent.liteav.videoediter.core.callback.ProgressListener;
import com.tencent.liteav.videoediter.util.BitmapUtil;
import com.tencent.ugc.TXVideoEditer;

import java.lang.ref.WeakReference;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingDeque;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

/**
 * 视频编辑：渲染解码后的视频帧并生成缩略图
 */
@TargetApi(17)
public class ThumbnailProcessor
{
    private static final String TAG = "ThumbnailProcessor";

    /**
     * Surface given to setOutput; the render thread builds its EGL window surface on it, and it is
     * compared by identity so that repeated calls are skipped.
     */
    private Surface outputSurface;
    private Surface surface;      // Surface wrapping the SurfaceTexture
    /**
     * Created on the TextureRenderer texture id; decoded frames land here, and its frame-available
     * listener wakes the first pushFrame.
     */
    private SurfaceTexture surfaceTexture;
    /**
     * Filled by getTransformMatrix for every frame and reused, so no array is allocated per frame.
     */
    private float[] transformMatrix      = new float[16];
    /**
     * Size of the last frame in upright orientation (swapped for 90 and 270 degrees); start resets
     * it to 0 so that the first frame with a positive size sets the filter input sizes.
     */
    private int     lastWidth            = 0;
    private int     lastHeight           = 0;
    private int     lastRotation         = 0;
    /**
     * Number of thumbnails delivered since start; it is both the index passed to the listener and
     * the numerator of the progress value.
     */
    private int     thumbnailIndex       = 0;

    /**
     * Unbounded FIFO filled on the caller thread through enqueueTask and drained by the render
     * thread's blocking take; stop clears it.
     */
    private final BlockingQueue<FrameTask> taskQueue = new LinkedBlockingDeque<>();

    private FrameDrawer  drawer;
    private TextureRenderer textureRenderer;
    private TextureFilter   filter;
    private FrameUpdateCallback        callback;
    /**
     * Monitor for the handshake in which start waits until createRenderer on the render thread has
     * built textureRenderer.
     */
    private Object            lock          = new Object();
    private RenderThread      renderThread;                       // for frame rendering
    /**
     * Held weakly, so a listener that has been collected just stops receiving thumbnails.
     */
    private WeakReference<TXVideoEditer.TXThumbnailListener>       thumbnailListener;
    private ProgressListener        progressListener;
    /**
     * Copied from the EditConfig thumbnail size in setRenderResolution, not from its arguments; it
     * is the size of every bitmap read back.
     */
    private int               renderWidth;   // actual width for render
    private int               renderHeight;  // actual height for render
    private boolean           isFirstFrame;
    private EditConfig                 settings;
    
    private FrameOutput  frameOutput;

    /**
     * Scales the drawn texture to renderWidth by renderHeight before the pixels are read into a
     * bitmap.
     */
    private TextureConverter     converter;
    private Context              context;

    /**
     * These are volatile because they are written in start, read in pushFrame on the caller's
     * thread, and cleared by the frame-available callback.
     */
    private volatile boolean  waitingForFrame;
    private volatile Object   frameLock;

    /**
     * Only builds the helper objects; their init runs later on the render thread, once an EGL
     * context exists. The EditConfig singleton supplies the thumbnail size and count.
     */
    public ThumbnailProcessor(Context context)
    {
        if (filter == null)
            filter = new TextureFilter(false);
        if (converter == null)
            converter = new TextureConverter(false);
        drawer = new FrameDrawer(context);
        this.context = context;
        settings = EditConfig.getInstance();
    }

    public void setCallback(FrameUpdateCallback callback)
    {
        this.callback = callback;
    }

    /**
     * Runs on the render thread right after updateTexImage, once per processed frame.
     */
    private void notifyCallback()
    {
        if (callback != null)
            callback.onFrameUpdated();
    }

    public void setThumbnailListener(WeakReference<TXVideoEditer.TXThumbnailListener> thumbnailListener)
    {
        this.thumbnailListener = thumbnailListener;
    }

    public void setProgressListener(ProgressListener progressListener)
    {
        this.progressListener = progressListener;
    }

    /**
     * 启动Processor：创建GL线程，创建GL环境，并等待GL线程创建好Texture
     */
    public void start()
    {
        // The flag is armed and a fresh frameLock is made before the thread starts, so that the
        // first pushFrame after this start waits for the decoder's first image.
        waitingForFrame = true;
        frameLock = new Object();
        thumbnailIndex = 0;
        TXCLog.d(TAG, "start");
        // A live thread means stop was not called; this returns at once and leaves the running
        // thread and its state as they are.
        if (renderThread != null && renderThread.isAlive()) {
            TXCLog.e(TAG, "pre render thread must be stoped first before create another!");
            return;
        }
        // A previous stop released the filters and the drawer: they are made anew, and take their
        // input sizes from the next frame.
        if (filter == null)
            filter = new TextureFilter(false);
        if (converter == null)
            converter = new TextureConverter(false);
        if (drawer == null)
            drawer = new FrameDrawer(context);
        lastWidth = lastHeight = lastRotation = 0;
        renderThread = new RenderThread(this);
        renderThread.start();
        // Blocks for at most 2000 ms until createRenderer calls notify. If that times out, or
        // createRenderer throws, start still returns, and obtainSurface then returns null while
        // textureRenderer is unset.
        synchronized (lock) {
            if (textureRenderer == null || textureRenderer.getTextureId() == -12345) {
                try {
                    lock.wait(2000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    TXCLog.e(TAG, "Object wait exception:" + e);
                }
            }
        }
    }

    /**
     * The arguments size only the filter output, while the converter and the bitmaps use the
     * configured thumbnail size. For example, (720, 1280) with a configured 100x150 gives a filter
     * output of 720x1280 and bitmaps of 100x150.
     */
    public void setRenderResolution(int width, int height)
    {
        if (filter != null) {
            filter.setOutputSize(width, height);
        }

        renderWidth = settings.getThumbnailWidth();
        renderHeight = settings.getThumbnailHeight();
        if (converter != null) {
            converter.setOutputSize(renderWidth, renderHeight);
        }

        TXCLog.d(TAG, "setRenderResolution: " + width + "*" + height);
    }

    /**
     * A null surface, or the surface already set, is ignored. Otherwise the EGL window surface is
     * rebuilt in a task, because the context is current only on the render thread. If no thread is
     * alive the task is dropped, but initEgl picks up the stored surface on the next start.
     */
    public void setOutput(final Surface surface)
    {
        TXCLog.w(TAG, "setOutput: " + surface + ", isvalid = " + (surface != null && surface.isValid()));
        if (surface == null)
            return;

        if (this.outputSurface == surface) {
            TXCLog.w(TAG, "output SurfaceTexture is the same");
            return;
        }

        this.outputSurface = surface;
        enqueueTask(new FrameTask() {
            @Override
            public VideoFrame process()
            {
                // initial OpenGL environment for Surface if necessary
                if (renderThread != null) {
                    // render thread will destroy the old surface & create new
                    renderThread.initSurface(outputSurface);
                }
                return null;
            }
        });
    }

    /**
     * Returns the Surface that frames are decoded into, creating it when needed.
     *
     * @param force always create a new SurfaceTexture and Surface
     */
    public Surface obtainSurface(boolean force)
    {
        // textureRenderer exists only after start has finished its handshake; before that there is
        // no texture to wrap.
        if (textureRenderer == null) {
            TXCLog.e(TAG, "getSurface() must be called after start() !");
            return null;
        }

        TXCLog.d(TAG, "getSurface: textureId = " + textureRenderer.getTextureId() + ", createNew = " + force);
        // The existing pair is reused unless force is set.
        if (force || this.surfaceTexture == null) {
            if (this.surfaceTexture != null) {
                // The listener is removed before release so that the old texture can no longer
                // wake pushFrame.
                this.surfaceTexture.setOnFrameAvailableListener(null);
                this.surfaceTexture.release();
            }

            if (this.surface != null) {
                this.surface.release();
            }

            // release & recreate SurfaceTexture /Surface
            this.surfaceTexture = new SurfaceTexture(textureRenderer.getTextureId());
            this.surface = new Surface(surfaceTexture);
            // The first image that arrives after start notifies frameLock and clears
            // waitingForFrame, so later pushFrame calls do not wait at all.
            surfaceTexture.setOnFrameAvailableListener(new SurfaceTexture.OnFrameAvailableListener() {
                @Override
                public void onFrameAvailable(SurfaceTexture surfaceTexture)
                {
                    if (waitingForFrame) {
                        if (frameLock != null) {
                            synchronized (frameLock) {
                                frameLock.notify();
                            }
                        }

                        waitingForFrame = false;
                    }
                }
            });
        }
        return surface;
    }

    public void stop()
    {
        Log.d(TAG, "stop:" + this.toString());
        if (renderThread != null) {
            if (renderThread.isAlive()) {
                // requestStop only clears the flag while the thread is blocked in take, so an
                // empty task is queued to wake the loop and let it see the flag.
                renderThread.requestStop();
                enqueueTask(new FrameTask() {
                    @Override
                    public VideoFrame process()
                    {
                        // wakes the render thread so it sees the stop request
                        return null;
                    }
                });
                try {
                    // Waits at most 1000 ms; renderThread is dropped below even if the thread has
                    // not ended by then.
                    renderThread.join(1000);
                } catch (InterruptedException e) {
                    TXCLog.e(TAG, "render thread join exception:" + e);
                    e.printStackTrace();
                }
            }

            renderThread = null;
        }
        isFirstFrame = false;
        // Tasks still queued are discarded and never run.
        taskQueue.clear();

        if (surfaceTexture != null) {
            surfaceTexture.setOnFrameAvailableListener(null);
            surfaceTexture.release();
        }
        if (surface != null) {
            surface.release();
        }
        surfaceTexture = null;
        surface = null;
        // Clearing this makes obtainSurface refuse until the next start creates a new renderer.
        textureRenderer = null;
    }

    public void pushFrame(final VideoFrame frame)
    {
        // 等待第一帧到达SurfaceTexture，最多200ms
        if (waitingForFrame && frameLock != null) {
            synchronized (frameLock) {
                try {
                    frameLock.wait(200);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

        // send frame to render thread
        if (frame == null) {
            return;
        }

        enqueueTask(new FrameTask() {
            @Override
            public VideoFrame process()
            {
                // An end-of-stream frame reports progress 1 and completion, then goes straight to
                // frameOutput. Returning null keeps the render loop from swapping or delivering it
                // a second time. Nothing happens here when progressListener is null.
                if ((frame.getFlags() & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    // deliver last frame
                    if (frame != null && progressListener != null) {
                        TXCLog.i(TAG, "process last VideoFrame!!!");
                        progressListener.onProgress(1);
                        progressListener.onComplete(0, "");

                        deliverFrame(frame);
                    }
                    return null;
                }

                return processFrame(frame);
            }
        });
    }

    /**
     * Runs on the render thread after initEgl and createRenderer, inside the current context.
     */
    private void initFilters()
    {
        filter.init();
        converter.init();
    }

    /**
     * The fields are nulled so that start builds new instances for the next run.
     */
    private void releaseFilters()
    {
        if (filter != null) {
            filter.release();
            filter = null;
        }
        if (converter != null) {
            converter.release();
            converter = null;
        }
        if (drawer != null) {
            drawer.release();
            drawer = null;
        }
    }

    private void createRenderer()
    {
        synchronized (lock) {
            // This must run on the render thread after initEgl, because TextureRenderer.init
            // allocates GL objects. The notify releases the wait in start.
            textureRenderer = new TextureRenderer(true);// 要放在GLThread创建
            textureRenderer.init();
            lock.notify();
        }
    }

    /**
     * Called by the render loop after a buffer swap and by the end-of-stream task; frames are
     * dropped when no FrameOutput is set.
     */
    private void deliverFrame(final VideoFrame frame)
    {
        if (frame == null) {
            return;
        }

        if (frameOutput != null) {
            frameOutput.onFrame(frame);
        }
    }

    // enqueue frame task for the render thread
    private boolean enqueueTask(final FrameTask task)
    {
        if (renderThread == null || !renderThread.isAlive()) {
            TXCLog.w(TAG, "render thread is not alive");
            return false;
        } else {
            taskQueue.add(task);
            return true;
        }
    }


    /**
     * Runs on the render thread. It resizes the filters when the frame geometry changes, then
     * latches, draws and thumbnails the frame. It returns the frame so the loop swaps and delivers
     * it, or null when there is no texture.
     */
    protected VideoFrame processFrame(final VideoFrame frame)
    {
        if (frame != null) { 
            // host has resolution changed or not
            if (lastWidth != frame.getWidth() || lastHeight != frame.getHeight() || lastRotation != frame.getRotation()) {
                // Frames of zero or negative size keep the previous sizes, and their geometry is
                // not stored.
                if (frame.getWidth() > 0 && frame.getHeight() > 0){

                    TXCLog.d(TAG, "scale. old size = " + lastWidth + "*" + lastHeight + ", rotation = " +                      lastRotation + ", new size = " + frame.getWidth() + "*" + frame.getHeight() +", rotation = " +           frame.getRotation());
                    lastWidth = frame.getWidth();
                    lastHeight = frame.getHeight();
                    lastRotation = frame.getRotation();

                    // Example: a 1280x720 frame rotated 90 gives lastWidth 720 and lastHeight
                    // 1280, so both filters get the upright size.
                    if (lastRotation == 90 || lastRotation == 270) {
                        lastWidth = frame.getHeight();
                        lastHeight = frame.getWidth();
                    }

                    filter.setInputSize(lastWidth, lastHeight);
                    converter.setInputSize(lastWidth, lastHeight);

                }
            }
        }

        // OpenGL处理
        if (textureRenderer != null && surfaceTexture != null) {
            int textureId = textureRenderer.getTextureId(); // 接收图像流的Texture的id
            // updateTexImage needs the GL context that owns the texture, which is why all of this
            // runs on the render thread.
            surfaceTexture.updateTexImage(); // 更新image，会更新SurfaceTexture绑定的Texture的内容

            notifyCallback();

            surfaceTexture.getTransformMatrix(transformMatrix); // 获取该Texture的变换矩阵
            if (transformMatrix != null && frame != null) {
                drawer.prepare(frame, isFirstFrame);
                if (isFirstFrame) {
                    isFirstFrame = false;
                }
                // The texture id returned by the drawer replaces the external texture id for the
                // thumbnail and filter steps.
                textureId = drawFrame(lastRotation, transformMatrix, textureId, frame);
            }

            // The thumbnail is taken from the drawn texture before filter.process; the filter's
            // result is not used here.
            emitThumbnail(frame, textureId);

            filter.process(textureId);
            return frame;
        }

        return null;
    }

    private void emitThumbnail(final VideoFrame frame, int textureId)
    {
        // Progress is thumbnailIndex divided by the count before the index advances: with 10
        // thumbnails and index 4 it reports 0.4, and at index 10 it reports 1.0 and fires
        // onComplete. A count of 0 yields NaN or Infinity, which never equals 1.0.
        int nbThumbnails = settings.getThumbnailCount();
        // When progressListener is null the whole step is skipped, so no thumbnails are produced
        // either.
        if(progressListener != null) {

            float progress = 1.0f * thumbnailIndex / nbThumbnails;
            progressListener.onProgress(progress);
            if (progress == 1.0f) {
                progressListener.onComplete(0,"");
            }

            long pts = frame.getPts();
            // 渲染OES
            int outputTextureId = converter.process(textureId);

            // The listener is held weakly: once it is gone, no thumbnail is made.
            TXVideoEditer.TXThumbnailListener listener = thumbnailListener != null ? thumbnailListener.get() : null;
            if (listener != null) {
                // Reads the converted texture's pixels into a bitmap, which needs the current GL
                // context on this thread.
                Bitmap bitmap = BitmapUtil.fromTexture(outputTextureId, renderWidth, renderHeight);
                // The index advances only when a bitmap is delivered, so progress stays where it
                // is while the weak listener is gone.
                listener.onThumbnail(thumbnailIndex, pts / 1000, bitmap);
                thumbnailIndex++;
            }
        }

    }

    private Surface getOutputSurface()
    {
        return outputSurface;
    }

    
    /*
     * Draws the frame texture with the given rotation and transform matrix
     */
    public int drawFrame(int rotation, float[] matrix, int previousTexId, final VideoFrame frame)
    {

        // The frame's raw width and height go to the drawer with the rotation, not the swapped
        // upright size; the 4 and 0 are passed through as they stand.
        drawer.setRotation(rotation);
        drawer.setTransformMatrix(matrix);

        int w = frame.getWidth();
        int h = frame.getHeight();

        // render frame into display renderer with actual texture
        return drawer.draw(previousTexId, w , h , rotation, 4, 0);
    }

    public void setFrameOutput(FrameOutput frameOutput)
    {
        this.frameOutput = frameOutput;
    }

    /**
     * task run on the render thread
     */
    private interface FrameTask {
        /**
         * Returns the frame to swap and deliver, or null when nothing should be shown or
         * forwarded.
         */
        VideoFrame process();
    };

    /**
     * render thread routine
     */
    private static class RenderThread extends Thread {
        /**
         * Cleared by requestStop from another thread, so it is volatile; the loop checks it only
         * between tasks.
         */
        private volatile boolean                            running = false;
        /**
         * The thread holds the processor weakly and looks it up again at each step.
         */
        private WeakReference<ThumbnailProcessor>            processorRef;
        private EGLDisplay                                  eglDisplay;
        private EGLSurface                                  eglSurface;

        private EGL10                                       egl;
        private EGLContext                                  eglContext;
        private EGLConfig                                   eglConfig;
        /**
         * Records which Surface the current EGL window surface was built on, so that initSurface
         * can skip the same one.
         */
        private WeakReference<Surface>                      outputSurfaceRef;

        RenderThread(ThumbnailProcessor processor)
        {
            this.processorRef = new WeakReference<>(processor);
        }

        /**
         * The order of the steps matters: the renderer and the filters allocate GL objects, so
         * they need the context from initEgl. After that the loop blocks in takeTask until a task
         * arrives.
         */
        @Override
        public void run()
        {
            this.setName("ThumbnailRenderThread for ThumbnailProcessor" + this.getId());
            TXCLog.d("ThumbnailRenderThread", "ThumbnailRenderThread init");

            try {
                running = true;

                initEgl();

                initRenderer();

                initFilters();

                while (running) {
                    FrameTask task = takeTask();
                    if (task != null) {
                        VideoFrame frame = task.process();

                        // swap buffer
                        if (frame != null && egl != null && eglDisplay != null && eglSurface != null) {
                            egl.eglSwapBuffers(eglDisplay, eglSurface);

                            // pass to next module
                            deliverFrame(frame);
                        }
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Released after a failed task too; EGL once its context exists.
                releaseFilters();

                if (eglContext != null) {
                    releaseEgl();
                }
                TXCLog.d("ThumbnailRenderThread", "ThumbnailRenderThread cancel");
            }
        }

        /**
         * Sets only the flag; stop also queues an empty task so that a thread blocked in take
         * wakes up.
         */
        private void requestStop()
        {
            running = false;
        }

        /**
         * Exceptions are swallowed here, so a failed createRenderer leaves start to its 2000 ms
         * timeout.
         */
        private void initRenderer()
        {
            try {
                ThumbnailProcessor processor = processorRef.get();
                if (processor != null) {
                    processor.createRenderer();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        private void initFilters()
        {
            try {
                ThumbnailProcessor processor = processorRef.get();
                if (processor != null) {
                    processor.initFilters();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        private void releaseFilters()
        {
            try {
                ThumbnailProcessor processor = processorRef.get();
                if (processor != null) {
                    processor.releaseFilters();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Blocks until a task is available; it returns null when interrupted or when the processor
         * has been collected.
         */
        private FrameTask takeTask()
        {
            if (processorRef == null || processorRef.get() == null) {
                return null;
            }
            try {
                return processorRef.get().taskQueue.take();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            return null;
        }


        private void deliverFrame(final VideoFrame frame)
        {
            if (processorRef != null) {
                processorRef.get().deliverFrame(frame);
            }
        }

        /**
         * Uses the default EGL10 display and an ES 2 context that shares with no other context. A
         * window surface is made only if an output Surface is already set and valid; otherwise
         * setOutput supplies one later through initSurface.
         */
        private void initEgl()
        {
            ThumbnailProcessor processor = processorRef.get();
            if (null == processor) {
                return;
            }

            egl = (EGL10) EGLContext.getEGL();
            eglDisplay = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);

            int[] version = new int[2];
            egl.eglInitialize(eglDisplay, version);

            eglConfig = chooseEglConfig();
            eglContext = createEglContext(egl, eglDisplay, eglConfig, EGL10.EGL_NO_CONTEXT);

            Surface surface = processor.getOutputSurface();

            if (surface != null && surface.isValid())
            {
                outputSurfaceRef = new WeakReference<Surface>(surface);
                eglSurface = egl.eglCreateWindowSurface(eglDisplay, eglConfig, surface, null);
                TXCLog.w("ThumbnailRenderThread", "vrender: init egl @context=" + eglContext + ",surface=" + eglSurface);

                // Failures are logged and swallowed, so the thread goes on to create the renderer
                // and filters.
                try {
                    if (eglSurface == null || eglSurface == EGL10.EGL_NO_SURFACE) {
                        throw new RuntimeException("GL error:" + GLUtils.getEGLErrorString(egl.eglGetError()));
                    }
                    if (!egl.eglMakeCurrent(eglDisplay, eglSurface, eglSurface, eglContext)) {
                        throw new RuntimeException("GL Make current Error" + GLUtils.getEGLErrorString(egl.eglGetError()));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                TXCLog.w("ThumbnailRenderThread", "no output Surface found! surface:" + surface);
            }
        }

        /**
         * The context is unbound first, then the context and the surface are destroyed, and the
         * display is terminated last.
         */
        private void releaseEgl()
        {
            egl.eglMakeCurrent(eglDisplay, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
            egl.eglDestroyContext(eglDisplay, eglContext);
            if (eglSurface != null)
                egl.eglDestroySurface(eglDisplay, eglSurface);
            egl.eglTerminate(eglDisplay);

            outputSurfaceRef = null;
            TXCLog.w("ThumbnailRenderThread", "vrender: uninit egl @context="+eglContext+",surface="+eglSurface);
        }

        /*
         * Recreates the EGL window surface for the given output surface
         */
        private void initSurface(Surface surface)
        {
            // The same Surface instance is ignored. For any other one the old EGL surface is
            // destroyed and unbound first, then the new one is created and made current; errors
            // are only logged.
            try {
                if (outputSurfaceRef != null) {
                    if (outputSurfaceRef.get() == surface) {
                        TXCLog.w("ThumbnailRenderThread", "vrender: ignore initSurface @" + surface);
                        return;
                    }
                }
                destroySurface();

                // recreate egl surface for new surface
                outputSurfaceRef = new WeakReference<Surface>(surface);
                eglSurface = egl.eglCreateWindowSurface(eglDisplay, eglConfig, surface, null);
                if (eglSurface == null || eglSurface == EGL10.EGL_NO_SURFACE) {
                    throw new RuntimeException("GL error:" + GLUtils.getEGLErrorString(egl.eglGetError()));
                }
                if (!egl.eglMakeCurrent(eglDisplay, eglSurface, eglSurface, eglContext)) {
                    throw new RuntimeException("GL Make current Error" + GLUtils.getEGLErrorString(egl.eglGetError()));
                }
                TXCLog.w("ThumbnailRenderThread", "vrender: init surface sucess @context="+eglContext+",surface="+eglSurface);

            } catch (Exception e) {
                TXCLog.w("ThumbnailRenderThread", "vrender: init surface fail @context="+eglContext+",surface="+eglSurface);
                e.printStackTrace();
            }
        }

        /**
         * Unbinds the context and destroys the window surface, leaving eglSurface as
         * EGL_NO_SURFACE so that it is not destroyed twice.
         */
        private void destroySurface()
        {
            try {
                egl.eglMakeCurrent(eglDisplay, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);

                if (eglSurface != null && eglSurface != EGL10.EGL_NO_SURFACE) {
                    egl.eglDestroySurface(eglDisplay, eglSurface);
                    eglSurface = EGL10.EGL_NO_SURFACE;
                }
                TXCLog.w("ThumbnailRenderThread", "vrender: destroy surface sucess @context="+eglContext+",surface="+eglSurface);
            } catch (Exception e) {
                TXCLog.w("ThumbnailRenderThread", "vrender: destroy surface fail @context="+eglContext+",surface="+eglSurface);
                e.printStackTrace();
            }
        }

        /**
         * Create an OpenGL ES 2 egl context.
         *
         * @param eglContext context to share with
         */
        private EGLContext createEglContext(EGL10 egl, EGLDisplay eglDisplay, EGLConfig eglConfig, EGLContext eglContext)
        {
            // Requests OpenGL ES client version 2; the list of attributes ends with EGL_NONE.
            int[] contextAttribs = new int[] {
                    EGL14.EGL_CONTEXT_CLIENT_VERSION, 2,
                    EGL14.EGL_NONE
            };
            return egl.eglCreateContext(eglDisplay, eglConfig, eglContext, contextAttribs);
        }

        /**
         * Asks for at most one matching config and returns it, or null when none matches. A failed
         * call throws, which ends initEgl and, through run's catch, the thread.
         */
        private EGLConfig chooseEglConfig()
        {
            int[] configsCount = new int[1];
            EGLConfig[] configs = new EGLConfig[1];
            int[] configSpec = eglConfigAttribs();

            if (!egl.eglChooseConfig(eglDisplay, configSpec, configs, 1, configsCount)) {
                throw new IllegalArgumentException("Failed to choose config:" + GLUtils.getEGLErrorString(egl.eglGetError()));
            }
            else if (configsCount[0] > 0) {
                return configs[0];
            }
            return null;
        }

        /**
         * Requests an ES 2 renderable RGBA 8888 surface with no depth or stencil buffer.
         */
        private int[] eglConfigAttribs()
        {
            return new int[] {
                    EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                    EGL10.EGL_RED_SIZE, 8,
                    EGL10.EGL_GREEN_SIZE, 8,
                    EGL10.EGL_BLUE_SIZE, 8,
                    EGL10.EGL_ALPHA_SIZE, 8,
                    EGL10.EGL_DEPTH_SIZE, 0,
                    EGL10.EGL_STENCIL_SIZE, 0,
                    EGL10.EGL_NONE
            };
        }
    }
}
