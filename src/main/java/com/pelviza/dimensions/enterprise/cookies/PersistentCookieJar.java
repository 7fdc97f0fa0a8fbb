package com.pelviza.dimensions.enterprise.cookies;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import okhttp3.CookieJar;

import org.jetbrains.annotations.NotNull;

/**
 * Cookie jar whose cookies can be removed, all or only the session ones, and flushed on demand.
 */
public interface PersistentCookieJar extends CookieJar {

    void removeAllCookies(@NotNull Function1<? super Boolean, Unit> completion);

    void removeSessionCookies(@NotNull Function1<? super Boolean, Unit> completion);

    void flush();
}
