package jaltetix.phone.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.a.a.e_2;

public class TypedRequestManager extends com.a.a.l {
    @Override
    public com.a.a.k a(Class resourceClass) {
        return asType(resourceClass);
    }

    @Override
    public com.a.a.k a(Object model) {
        return load(model);
    }

    @Override
    public com.a.a.k f() {
        return asBitmap();
    }

    @Override
    public com.a.a.k g() {
        return asDrawable();
    }

    public TypedRequestManager(e_2 glide, com.a.a.d.h requestTracker,
                               com.a.a.d.m treeNode, Context context) {
        super(glide, requestTracker, treeNode, context);
    }

    public <ResourceType> TypedRequestBuilder<ResourceType> asType(
            Class<ResourceType> resourceClass) {
        return new TypedRequestBuilder<>(a, this, resourceClass, b);
    }

    public TypedRequestBuilder<Bitmap> asBitmap() {
        return (TypedRequestBuilder<Bitmap>) super.f();
    }

    public TypedRequestBuilder<Drawable> asDrawable() {
        return (TypedRequestBuilder<Drawable>) super.g();
    }

    public TypedRequestBuilder<Drawable> load(Object model) {
        return (TypedRequestBuilder<Drawable>) super.a(model);
    }

    // Default options are always stored as GlideOptions.
    @Override
    protected void a(com.a.a.g.e defaultRequestOptions) {
        if (defaultRequestOptions instanceof GlideOptions) {
            super.a(defaultRequestOptions);
        } else {
            super.a(new GlideOptions().apply(defaultRequestOptions));
        }
    }
}
