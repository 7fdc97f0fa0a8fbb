/*
 * Reads, writes and clears the shared secure header token in the database under one fixed key,
 * distinct from PrivateSecureHeader's key.
 */
package com.pelviza.dimensions.enterprise.punch.session

import com.pelviza.dimensions.enterprise.database.DatabaseManager

/**
 * Universal access to secure header token.
 */
class SecureHeader(dbMgr: DatabaseManager) : DbSecureHeaderStore(dbMgr) {
    companion object {
        const val HEADER_NAME = "SECURE_APP_HEADER"
    }

    override fun getHeaderName(): String = HEADER_NAME
}
