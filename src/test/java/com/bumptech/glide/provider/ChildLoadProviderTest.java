package com.bumptech.glide.provider;

import static org.junit.Assert.assertSame;

import com.bumptech.glide.load.Encoder;
import com.bumptech.glide.load.ResourceDecoder;

import java.io.File;
import java.lang.reflect.Proxy;

import org.junit.Test;

public class ChildLoadProviderTest {

    @SuppressWarnings("unchecked")
    private static <T> T stub(Class<T> type, final Object answer) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> answer);
    }

    @Test
    public void overridesWinAndTheParentAnswersTheRest() {
        ResourceDecoder<String, String> parentDecoder = stub(ResourceDecoder.class, null);
        ResourceDecoder<File, String> cacheDecoder = stub(ResourceDecoder.class, null);
        Encoder<String> parentEncoder = stub(Encoder.class, null);
        LoadProvider<Object, String, String, String> parent = (LoadProvider<Object, String, String, String>) Proxy.newProxyInstance(
                LoadProvider.class.getClassLoader(), new Class<?>[] {LoadProvider.class}, (proxy, method, args) ->
                        method.getName().equals("getSourceDecoder") ? parentDecoder
                                : method.getName().equals("getCacheDecoder") ? cacheDecoder : parentEncoder);
        ChildLoadProvider<Object, String, String, String> child = new ChildLoadProvider<Object, String, String, String>(parent);
        ResourceDecoder<String, String> own = stub(ResourceDecoder.class, null);

        child.setSourceDecoder(own);
        assertSame(own, child.getSourceDecoder());
        assertSame(cacheDecoder, child.getCacheDecoder());
        assertSame(parentEncoder, child.getSourceEncoder());
        assertSame(own, child.clone().getSourceDecoder());
        child.setSourceDecoder(null);
        assertSame(parentDecoder, child.getSourceDecoder());
    }
}
