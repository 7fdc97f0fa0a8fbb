/*
 * Declares an event and configuration contract, plus one shared AuthFlags object, exposed as
 * INSTANCE, whose enabled flag starts out true.
 */
package com.pelviza.dimensions.enterprise.review;

import com.pelviza.dimensions.enterprise.review.model.AppEventsConfig;

import org.jetbrains.annotations.NotNull;

public interface AuthSettings {
    void onEvent(@NotNull String eventId);

    void updateConfig(@NotNull AppEventsConfig config);

    @NotNull
    AppEventsConfig reloadConfig();

    final class AuthFlags {
        public final boolean getEnabled() {
            return enabled;
        }

        public final void setEnabled(boolean enabled) {
            this.enabled = enabled;
        }

        /**
         * The field is static, so calling setEnabled on the single instance changes the flag for
         * every reader.
         */
        private static boolean enabled = true;

        private AuthFlags() {
        }

        static final AuthFlags INSTANCE = new AuthFlags();
    }

    @NotNull
    AuthFlags INSTANCE = AuthFlags.INSTANCE;
}
