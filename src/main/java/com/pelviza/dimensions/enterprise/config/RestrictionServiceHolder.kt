/*
 * A singleton entry point that applies managed restrictions only while Play services are
 * available. It reads them with a fresh RestrictionReader and hands the table to the given
 * manager.
 */
package com.pelviza.dimensions.enterprise.config

import android.content.Context
import com.pelviza.dimensions.enterprise.util.GooglePlayServicesChecker

open class RestrictionServiceHolder {

    /**
     * This is a getter, so availability is checked again on every call.
     */
    protected open val isEnabled: Boolean get() = GooglePlayServicesChecker.getInstance().isPlayServicesAvailable()

    fun checkAndApply(context: Context, mgr: RestrictionServiceMgr) {
        if (isEnabled)
            applyRestrictions(context, mgr)
    }

    open fun applyRestrictions(context: Context, restrictionServiceMgr: RestrictionServiceMgr) {
        restrictionServiceMgr.applyConfiguration(RestrictionReader().loadRestrictions(context))
    }

    companion object {
        private val INSTANCE = RestrictionServiceHolder()

        @JvmStatic
        fun getInstance(): RestrictionServiceHolder {
            return INSTANCE
        }
    }
}
