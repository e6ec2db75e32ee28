/*
 * RequestManager subclass that hands out TypedRequestBuilder instances. as() routes to asType,
 * which builds a TypedRequestBuilder for the requested class. The casts in asBitmap, asDrawable
 * and load rely on the parent creating its builders through the overridden as(). Default options
 * are stored wrapped in GlideOptions.
 */
package jaltetix.phone.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.bumptech.glide.Glide;

public class TypedRequestManager extends com.bumptech.glide.RequestManager {
    @Override
    public <ResourceType> com.bumptech.glide.RequestBuilder<ResourceType> as(Class<ResourceType> resourceClass) {
        return asType(resourceClass);
    }

    public TypedRequestManager(Glide glide, com.bumptech.glide.manager.Lifecycle requestTracker,
                               com.bumptech.glide.manager.RequestManagerTreeNode treeNode, Context context) {
        super(glide, requestTracker, treeNode, context);
    }

    public <ResourceType> TypedRequestBuilder<ResourceType> asType(
            Class<ResourceType> resourceClass) {
        // Passes this manager, along with its glide and context fields, to the new builder.
        return new TypedRequestBuilder<>(glide, this, resourceClass, context);
    }

    public TypedRequestBuilder<Bitmap> asBitmap() {
        return (TypedRequestBuilder<Bitmap>) super.asBitmap();
    }

    public TypedRequestBuilder<Drawable> asDrawable() {
        return (TypedRequestBuilder<Drawable>) super.asDrawable();
    }

    public TypedRequestBuilder<Drawable> load(Object model) {
        return (TypedRequestBuilder<Drawable>) super.load(model);
    }

    // Default options are always stored as GlideOptions.
    @Override
    protected void setRequestOptions(com.bumptech.glide.request.RequestOptions defaultRequestOptions) {
        if (defaultRequestOptions instanceof GlideOptions) {
            super.setRequestOptions(defaultRequestOptions);
        } else {
            // Other options are copied into a new GlideOptions through apply. For example, a plain
            // RequestOptions with centerCrop becomes a GlideOptions with the same centerCrop
            // setting.
            super.setRequestOptions(new GlideOptions().apply(defaultRequestOptions));
        }
    }
}
