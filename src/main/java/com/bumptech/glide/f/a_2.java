package com.bumptech.glide.f;

import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.provider.LoadProvider;

import java.io.File;

// Each getter returns the overriding value when set, otherwise the parent's.
public class a_2<A, T, Z, R> implements LoadProvider<A, T, Z, R>, Cloneable {
    /**
     * Fallback for every getter; a null parent makes any unset getter throw NullPointerException.
     */
    private final LoadProvider<A, T, Z, R> a;
    private com.bumptech.glide.load.ResourceDecoder<File, Z> b;
    private com.bumptech.glide.load.ResourceEncoder<Z> d;
    private com.bumptech.glide.load.ResourceDecoder<T, Z> c;
    private com.bumptech.glide.load.Encoder<T> f;
    private com.bumptech.glide.load.resource.transcode.ResourceTranscoder<Z, R> e;

    public a_2(LoadProvider<A, T, Z, R> parent) {
        this.a = parent;
    }

    /**
     * Always delegated; this value cannot be overridden here.
     */
    @Override
    public ModelLoader<A, T> getModelLoader() {
        return this.a.getModelLoader();
    }

    /**
     * Passing null restores the parent's decoder.
     */
    public void a(com.bumptech.glide.load.ResourceDecoder<T, Z> decoder) {
        this.c = decoder;
        return;
    }

    /**
     * Passing null restores the parent's encoder.
     */
    public void a(com.bumptech.glide.load.Encoder<T> encoder) {
        this.f = encoder;
        return;
    }

    @Override
    public com.bumptech.glide.load.ResourceDecoder<File, Z> getCacheDecoder() {

        return this.b != null ? this.b : this.a.getCacheDecoder();
    }

    @Override
    public com.bumptech.glide.load.ResourceDecoder<T, Z> getSourceDecoder() {
        return this.c != null ? this.c : this.a.getSourceDecoder();
    }

    @Override
    public com.bumptech.glide.load.Encoder<T> getSourceEncoder() {
        return this.f != null ? this.f : this.a.getSourceEncoder();
    }

    @Override
    public com.bumptech.glide.load.ResourceEncoder<Z> getEncoder() {
        return this.d != null ? this.d : this.a.getEncoder();
    }

    @Override
    public com.bumptech.glide.load.resource.transcode.ResourceTranscoder<Z, R> getTranscoder() {

        return this.e != null ? this.e : this.a.getTranscoder();
    }

    /**
     * Shallow copy: the clone keeps the same parent and override references. Since the class is
     * Cloneable, the exception cannot occur, so it is rethrown unchecked.
     */
    @SuppressWarnings("unchecked")
    public a_2<A, T, Z, R> g() {
        try {
            return (com.bumptech.glide.f.a_2<A, T, Z, R>) super.clone();
        } catch (CloneNotSupportedException cloneNotSupportedException) {
            throw new RuntimeException(cloneNotSupportedException);
        }
    }

    @Override
    public java.lang.Object clone() throws java.lang.CloneNotSupportedException {

        return g();
    }
}
