/*
 * Creates OfflinePunchUploadWorker instances for WorkManager so that the worker receives the
 * database, offline store, notification helper and resource factory held by this factory.
 * createWorker compares the requested class name with the worker's fully qualified name. For any
 * other name it returns null, and WorkManager then falls back to its default reflective
 * construction.
 */
package com.pelviza.dimensions.enterprise.offline.punch.upload

import android.content.Context
import androidx.work.ListenableWorker
import androidx.work.WorkerFactory
import androidx.work.WorkerParameters
import com.pelviza.dimensions.enterprise.database.DatabaseManager
import com.pelviza.dimensions.enterprise.logging.Logs
import com.pelviza.dimensions.enterprise.network.ResourceFactory
import com.pelviza.dimensions.enterprise.notification.action.NotificationUtils
import com.pelviza.dimensions.enterprise.offline2.OfflineStore

/**
 * Custom Worker factory for [OfflinePunchUploadWorker] so OfflineStore and ResourceFactory
 * can be injected
 */
class OfflinePunchUploadWorkerFactory(
    private val dbMgr: DatabaseManager,
    private val notificationUtils: NotificationUtils,
    private val offlinePunchService: OfflineStore,
    private val sessionFactory: ResourceFactory
) : WorkerFactory() {

    companion object {
        private const val LOG_PREFIX = "OfflinePunchUploadWorkerFactory::"
    }

    override fun createWorker(
        appContext: Context,
        workerClassName: String,
        workerParameters: WorkerParameters
    ): ListenableWorker? {
        Logs.info("${LOG_PREFIX}Creating worker for $workerClassName")
        return when (workerClassName) {
            // The name is computed from the class reference, so moving or renaming the worker
            // keeps the match working.
            OfflinePunchUploadWorker::class.java.name -> {
                // Arguments follow the worker's constructor order, which puts the offline store
                // before the notification helper, unlike this factory's field order.
                OfflinePunchUploadWorker(
                    appContext,
                    workerParameters,
                    dbMgr,
                    offlinePunchService,
                    notificationUtils,
                    sessionFactory
                )
            }
            else -> null
        }
    }
}
