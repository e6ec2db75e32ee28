/*
 * Subclass of Glide's RequestOptions whose overrides narrow the return type. Each override calls
 * the RequestOptions method of the same name and casts the result, so each cast holds only while
 * the parent returns this instance or a clone of it. TypedRequestManager wraps any other options
 * in this class through apply.
 */
package jaltetix.phone.utils;

import android.graphics.Bitmap;

import com.bumptech.glide.Priority;

/**
 * Request options whose chained calls return this type.
 */
public final class GlideOptions extends com.bumptech.glide.request.RequestOptions implements Cloneable {
    @Override
    public GlideOptions clone() {
        return copy();
    }

    public final GlideOptions sizeMultiplier(float multiplier) {
        return (GlideOptions) super.sizeMultiplier(multiplier);
    }

    public final GlideOptions onlyRetrieveFromCache(boolean flag) {
        return (GlideOptions) super.onlyRetrieveFromCache(flag);
    }

    public final GlideOptions diskCacheStrategy(com.bumptech.glide.load.engine.DiskCacheStrategy strategy) {
        return (GlideOptions) super.diskCacheStrategy(strategy);
    }

    public final GlideOptions priority(Priority priority) {
        return (GlideOptions) super.priority(priority);
    }

    public final GlideOptions skipMemoryCache(boolean skip) {
        return (GlideOptions) super.skipMemoryCache(skip);
    }

    /**
     * Forwards to RequestOptions.override(width, height), which sets the target size in pixels.
     */
    public final GlideOptions overrideSize(int width, int height) {
        return (GlideOptions) super.override(width, height);
    }

    public final GlideOptions signature(com.bumptech.glide.load.Key key) {
        return (GlideOptions) super.signature(key);
    }

    public final GlideOptions copy() {
        return (GlideOptions) super.clone();
    }

    public final <T> GlideOptions set(com.bumptech.glide.load.Option<T> option, T value) {
        return (GlideOptions) super.set(option, value);
    }

    public final GlideOptions decode(Class<?> resourceClass) {
        return (GlideOptions) super.decode(resourceClass);
    }

    public final GlideOptions downsample(com.bumptech.glide.load.resource.bitmap.DownsampleStrategy strategy) {
        return (GlideOptions) super.downsample(strategy);
    }

    public final GlideOptions centerCrop() {
        return (GlideOptions) super.centerCrop();
    }

    public final GlideOptions fitCenter() {
        return (GlideOptions) super.fitCenter();
    }

    public final GlideOptions centerInside() {
        return (GlideOptions) super.centerInside();
    }

    public final GlideOptions circleCrop() {
        return (GlideOptions) super.circleCrop();
    }

    public final GlideOptions transform(com.bumptech.glide.load.Transformation<Bitmap> transformation) {
        return (GlideOptions) super.transform(transformation);
    }

    /**
     * Merges the given options into this one. TypedRequestManager uses this to turn plain default
     * options into a GlideOptions.
     */
    public final GlideOptions apply(com.bumptech.glide.request.RequestOptions options) {
        return (GlideOptions) super.apply(options);
    }

    public final GlideOptions dontTransform() {
        return (GlideOptions) super.dontTransform();
    }

    public final GlideOptions dontAnimate() {
        return (GlideOptions) super.dontAnimate();
    }
}
