/*
 * Subclass of Glide's RequestBuilder whose overrides cast the parent's result back to this type,
 * so chained calls keep it. Builders are created through TypedRequestManager.asType, which passes
 * the manager itself. clone and copy both return the parent's clone cast to this class.
 */
package jaltetix.phone.utils;

import android.content.Context;

import com.bumptech.glide.Glide;

public class TypedRequestBuilder<TranscodeType> extends com.bumptech.glide.RequestBuilder<TranscodeType> implements Cloneable {
    @Override
    public TypedRequestBuilder<TranscodeType> clone() {
        return copy();
    }

    /**
     * The constructor is package-private, so builders come from TypedRequestManager in this
     * package.
     */
    TypedRequestBuilder(Glide glide, com.bumptech.glide.RequestManager requestManager, Class<TranscodeType> transcodeClass, Context context) {
        super(glide, requestManager, transcodeClass, context);
    }

    public TypedRequestBuilder<TranscodeType> apply(com.bumptech.glide.request.RequestOptions requestOptions) {
        return (TypedRequestBuilder<TranscodeType>) super.apply(requestOptions);
    }

    public TypedRequestBuilder<TranscodeType> transition(
            com.bumptech.glide.TransitionOptions<?, ? super TranscodeType> transitionOptions) {
        return (TypedRequestBuilder<TranscodeType>) super.transition(transitionOptions);
    }

    public TypedRequestBuilder<TranscodeType> listener(
            com.bumptech.glide.request.RequestListener<TranscodeType> requestListener) {
        return (TypedRequestBuilder<TranscodeType>) super.listener(requestListener);
    }

    /**
     * The cast holds only while the parent returns this builder or a clone of it.
     */
    public TypedRequestBuilder<TranscodeType> load(Object model) {
        return (TypedRequestBuilder<TranscodeType>) super.load(model);
    }

    public TypedRequestBuilder<TranscodeType> copy() {
        return (TypedRequestBuilder<TranscodeType>) super.clone();
    }
}
