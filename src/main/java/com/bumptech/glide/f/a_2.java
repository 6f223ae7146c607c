package com.bumptech.glide.f;

import com.bumptech.glide.load.c.j;

import java.io.File;

// Each getter returns the overriding value when set, otherwise the parent's.
public class a_2<A, T, Z, R> implements f_2<A, T, Z, R>, Cloneable {
    /**
     * Fallback for every getter; a null parent makes any unset getter throw NullPointerException.
     */
    private final f_2<A, T, Z, R> a;
    private com.bumptech.glide.load.e_2<File, Z> b;
    private com.bumptech.glide.load.f_2<Z> d;
    private com.bumptech.glide.load.e_2<T, Z> c;
    private com.bumptech.glide.load.b_2<T> f;
    private com.bumptech.glide.load.resource.e.c_2<Z, R> e;

    public a_2(f_2<A, T, Z, R> parent) {
        this.a = parent;
    }

    /**
     * Always delegated; this value cannot be overridden here.
     */
    @Override
    public j<A, T> e() {
        return this.a.e();
    }

    /**
     * Passing null restores the parent's decoder.
     */
    public void a(com.bumptech.glide.load.e_2<T, Z> decoder) {
        this.c = decoder;
        return;
    }

    /**
     * Passing null restores the parent's encoder.
     */
    public void a(com.bumptech.glide.load.b_2<T> encoder) {
        this.f = encoder;
        return;
    }

    @Override
    public com.bumptech.glide.load.e_2<File, Z> a() {

        return this.b != null ? this.b : this.a.a();
    }

    @Override
    public com.bumptech.glide.load.e_2<T, Z> b() {
        return this.c != null ? this.c : this.a.b();
    }

    @Override
    public com.bumptech.glide.load.b_2<T> c() {
        return this.f != null ? this.f : this.a.c();
    }

    @Override
    public com.bumptech.glide.load.f_2<Z> d() {
        return this.d != null ? this.d : this.a.d();
    }

    @Override
    public com.bumptech.glide.load.resource.e.c_2<Z, R> f() {

        return this.e != null ? this.e : this.a.f();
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
