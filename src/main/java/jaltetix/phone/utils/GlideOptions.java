package jaltetix.phone.utils;

import android.graphics.Bitmap;

import com.a.a.i_2;

/**
 * Request options whose chained calls return this type.
 */
public final class GlideOptions extends com.a.a.g.e implements Cloneable {
    @Override
    public com.a.a.g.e a(float multiplier) {
        return sizeMultiplier(multiplier);
    }

    @Override
    public com.a.a.g.e a(int width, int height) {
        return overrideSize(width, height);
    }

    @Override
    public com.a.a.g.e a(com.a.a.c.d.a.j strategy) {
        return downsample(strategy);
    }

    @Override
    public com.a.a.g.e a(com.a.a.c.i option, Object value) {
        return set(option, value);
    }

    @Override
    public com.a.a.g.e a(com.a.a.c.m transformation) {
        return transform(transformation);
    }

    @Override
    public com.a.a.g.e a(com.a.a.g.e options) {
        return apply(options);
    }

    @Override
    public com.a.a.g.e a(i_2 priority) {
        return priority(priority);
    }

    @Override
    public com.a.a.g.e a(boolean flag) {
        return onlyRetrieveFromCache(flag);
    }

    @Override
    public com.a.a.g.e b() {
        return copy();
    }

    @Override
    public com.a.a.g.e b(com.a.a.c.b.h strategy) {
        return diskCacheStrategy(strategy);
    }

    @Override
    public com.a.a.g.e b(com.a.a.c.h key) {
        return signature(key);
    }

    @Override
    public com.a.a.g.e b(Class resourceClass) {
        return decode(resourceClass);
    }

    @Override
    public com.a.a.g.e b(boolean skip) {
        return skipMemoryCache(skip);
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return copy();
    }

    @Override
    public com.a.a.g.e e() {
        return centerCrop();
    }

    @Override
    public com.a.a.g.e f() {
        return fitCenter();
    }

    @Override
    public com.a.a.g.e g() {
        return centerInside();
    }

    @Override
    public com.a.a.g.e h() {
        return circleCrop();
    }

    @Override
    public com.a.a.g.e i() {
        return dontTransform();
    }

    @Override
    public com.a.a.g.e j() {
        return dontAnimate();
    }

    public final GlideOptions sizeMultiplier(float multiplier) {
        return (GlideOptions) super.a(multiplier);
    }

    public final GlideOptions onlyRetrieveFromCache(boolean flag) {
        return (GlideOptions) super.a(flag);
    }

    public final GlideOptions diskCacheStrategy(com.a.a.c.b.h strategy) {
        return (GlideOptions) super.b(strategy);
    }

    public final GlideOptions priority(i_2 priority) {
        return (GlideOptions) super.a(priority);
    }

    public final GlideOptions skipMemoryCache(boolean skip) {
        return (GlideOptions) super.b(skip);
    }

    public final GlideOptions overrideSize(int width, int height) {
        return (GlideOptions) super.a(width, height);
    }

    public final GlideOptions signature(com.a.a.c.h key) {
        return (GlideOptions) super.b(key);
    }

    public final GlideOptions copy() {
        return (GlideOptions) super.b();
    }

    public final <T> GlideOptions set(com.a.a.c.i<T> option, T value) {
        return (GlideOptions) super.a(option, value);
    }

    public final GlideOptions decode(Class<?> resourceClass) {
        return (GlideOptions) super.b(resourceClass);
    }

    public final GlideOptions downsample(com.a.a.c.d.a.j strategy) {
        return (GlideOptions) super.a(strategy);
    }

    public final GlideOptions centerCrop() {
        return (GlideOptions) super.e();
    }

    public final GlideOptions fitCenter() {
        return (GlideOptions) super.f();
    }

    public final GlideOptions centerInside() {
        return (GlideOptions) super.g();
    }

    public final GlideOptions circleCrop() {
        return (GlideOptions) super.h();
    }

    public final GlideOptions transform(com.a.a.c.m<Bitmap> transformation) {
        return (GlideOptions) super.a(transformation);
    }

    public final GlideOptions apply(com.a.a.g.e options) {
        return (GlideOptions) super.a(options);
    }

    public final GlideOptions dontTransform() {
        return (GlideOptions) super.i();
    }

    public final GlideOptions dontAnimate() {
        return (GlideOptions) super.j();
    }
}
