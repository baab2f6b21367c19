package net.duohuo.core.fresco;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.generic.RoundingParams;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.request.ImageRequestBuilder;

/**
 * An image view that loads a URL through Fresco, with a placeholder while it loads.
 */
public class FrescoImageView extends SimpleDraweeView {
    private ResizeOptions resizeOptions;

    public FrescoImageView(Context context) {
        super(context);
    }

    public FrescoImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** The size to decode the next images at. */
    public void setWidthAndHeight(int width, int height) {
        resizeOptions = width > 0 && height > 0 ? new ResizeOptions(width, height) : null;
    }

    public void setRoundingParams(RoundingParams roundingParams) {
        getHierarchy().setRoundingParams(roundingParams);
    }

    public void loadView(String url, int placeholderResId) {
        getHierarchy().setPlaceholderImage(placeholderResId);
        Uri uri = Uri.parse(url == null ? "" : url);
        setController(Fresco.newDraweeControllerBuilder().setOldController(getController())
                .setImageRequest(ImageRequestBuilder.newBuilderWithSource(uri).setResizeOptions(resizeOptions).build())
                .build());
    }

    /** Loads the image clipped to a circle when circle is true. */
    public void loadCircleView(String url, int placeholderResId, boolean circle) {
        setRoundingParams(circle ? RoundingParams.asCircle() : null);
        loadView(url, placeholderResId);
    }
}
