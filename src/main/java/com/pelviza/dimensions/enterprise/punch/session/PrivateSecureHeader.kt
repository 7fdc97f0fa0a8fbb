/*
 * Stores a private secure header in the key-value database under its own key, separate from
 * SecureHeader's key.
 */
package com.pelviza.dimensions.enterprise.punch.session

import com.pelviza.dimensions.enterprise.database.DatabaseManager

class PrivateSecureHeader(dbMgr: DatabaseManager) : DbSecureHeaderStore(dbMgr) {
    companion object {
        const val HEADER_NAME = "PRIVATE_SECURE_APP_HEADER"
    }
    override fun getHeaderName(): String = HEADER_NAME
}
