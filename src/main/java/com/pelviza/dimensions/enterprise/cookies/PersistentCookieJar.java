package com.pelviza.dimensions.enterprise.cookies;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import okhttp3.CookieJar;

import org.jetbrains.annotations.NotNull;

/**
 * Cookie jar that also takes success and failure listeners and can be flushed on demand.
 */
public interface PersistentCookieJar extends CookieJar {

    void setSuccessListener(@NotNull Function1<? super Boolean, Unit> successListener);

    void setFailureListener(@NotNull Function1<? super Boolean, Unit> failureListener);

    void flush();
}
