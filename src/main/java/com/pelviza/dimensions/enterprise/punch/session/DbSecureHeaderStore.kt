package com.pelviza.dimensions.enterprise.punch.session

import com.pelviza.dimensions.enterprise.database.KeyValueStore

/**
 * Keeps a secure header value in the database under the name given by [getHeaderName].
 */
abstract class DbSecureHeaderStore(val dbMgr: KeyValueStore) : SessionStore {

    /**
     * Storage key for all three operations; subclasses must return distinct names or share one
     * value.
     */
    abstract fun getHeaderName(): String

    final override fun clear() {
        dbMgr.clearValue(getHeaderName())
    }

    final override fun setToken(secureHeader: String) {
        dbMgr.setValue(getHeaderName(), secureHeader)
    }

    final override fun getToken(): String = dbMgr.getValue(getHeaderName())
}
