/*
 * Provides fixed key names for managed configuration entries and a preferences file name through
 * one shared keys object. The strings are private constants that can be read only through the
 * getters. Nothing here reads or writes the stored values.
 */
package com.pelviza.dimensions.enterprise.config;

import org.jetbrains.annotations.NotNull;

public interface EmmConfig {

    @NotNull
    EmmConfigKeys keys = EmmConfigKeys.INSTANCE;

    final class EmmConfigKeys {
        static final EmmConfigKeys INSTANCE = new EmmConfigKeys();

        @NotNull private static final String tenantUrlKey = "tenantUrl";
        @NotNull private static final String tenantUrlMaskKey = "tenantUrlMask";
        @NotNull private static final String readOnlyTenantUrlKey = "readOnlyTenantUrl";
        @NotNull private static final String organizationalDeviceKey = "isOrganizationalDevice";
        @NotNull private static final String logoutIntentKey = "appLogoutIntent";

        @NotNull private static final String maskChar = "%";
        @NotNull private static final String prefsName = "EMM_CONFIG";

        /**
         * The private constructor keeps INSTANCE the only object of this class.
         */
        private EmmConfigKeys() {}

        public final @NotNull String getLogoutIntentKey() {
            return logoutIntentKey;
        }

        public final @NotNull String getPrefsName() {
            return prefsName;
        }

        public final @NotNull String getOrganizationalDeviceKey() {
            return organizationalDeviceKey;
        }

        public final @NotNull String getReadOnlyTenantUrlKey() {
            return readOnlyTenantUrlKey;
        }

        public final @NotNull String getTenantUrlMaskKey() {
            return tenantUrlMaskKey;
        }

        public final @NotNull String getTenantUrlKey() {
            return tenantUrlKey;
        }

        public final @NotNull String getMaskChar() {
            return maskChar;
        }
    }
}
