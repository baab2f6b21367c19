package net.duohuo.magappx;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.core.ImagePipelineConfig;
import com.facebook.imagepipeline.core.MemoryChunkType;
import com.facebook.soloader.SoLoader;

/**
 * The app under Robolectric (picked by name): images decode in Java, as the host has no native
 * libraries of the image library.
 */
public class TestMagApplication extends MagApplication {
    @Override
    protected void initImages() {
        if (Fresco.hasBeenInitialized()) {
            Fresco.shutDown();
        }
        SoLoader.setInTestMode();
        Fresco.initialize(this, ImagePipelineConfig.newBuilder(this)
                .setMemoryChunkType(MemoryChunkType.BUFFER_MEMORY)
                .experiment().setNativeCodeDisabled(true).build());
    }
}
