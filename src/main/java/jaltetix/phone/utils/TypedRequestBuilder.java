package jaltetix.phone.utils;

import android.content.Context;

import com.a.a.e_2;

public class TypedRequestBuilder<TranscodeType> extends com.a.a.k<TranscodeType> implements Cloneable {
    @Override
    public com.a.a.k a(com.a.a.g.d_2 requestListener) {
        return listener(requestListener);
    }

    @Override
    public com.a.a.k a(com.a.a.g.e requestOptions) {
        return apply(requestOptions);
    }

    @Override
    public com.a.a.k a(com.a.a.m transitionOptions) {
        return transition(transitionOptions);
    }

    @Override
    public com.a.a.k a(Object model) {
        return load(model);
    }

    @Override
    public com.a.a.k b() {
        return copy();
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        return copy();
    }

    TypedRequestBuilder(e_2 glide, com.a.a.l requestManager, Class<TranscodeType> transcodeClass, Context context) {
        super(glide, requestManager, transcodeClass, context);
    }

    public TypedRequestBuilder<TranscodeType> apply(com.a.a.g.e requestOptions) {
        return (TypedRequestBuilder<TranscodeType>) super.a(requestOptions);
    }

    public TypedRequestBuilder<TranscodeType> transition(
            com.a.a.m<?, ? super TranscodeType> transitionOptions) {
        return (TypedRequestBuilder<TranscodeType>) super.a(transitionOptions);
    }

    public TypedRequestBuilder<TranscodeType> listener(
            com.a.a.g.d_2<TranscodeType> requestListener) {
        return (TypedRequestBuilder<TranscodeType>) super.a(requestListener);
    }

    public TypedRequestBuilder<TranscodeType> load(Object model) {
        return (TypedRequestBuilder<TranscodeType>) super.a(model);
    }

    public TypedRequestBuilder<TranscodeType> copy() {
        return (TypedRequestBuilder<TranscodeType>) super.b();
    }
}
