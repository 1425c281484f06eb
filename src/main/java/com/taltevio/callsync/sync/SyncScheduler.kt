package com.taltevio.callsync.sync

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.WorkQuery
import androidx.work.WorkerParameters
import com.taltevio.callsync.data.CallReader
import com.taltevio.callsync.data.Prefs
import com.taltevio.callsync.net.Api
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

/** Runs the call-log sync: every 15 minutes, and at once on "Sync now". */
object SyncScheduler {
    private const val PERIODIC = "call-sync"
    private const val NOW = "call-sync-now"

    fun schedule(ctx: Context) {
        val request = PeriodicWorkRequestBuilder<SyncWorker>(15, TimeUnit.MINUTES).build()
        WorkManager.getInstance(ctx).enqueueUniquePeriodicWork(PERIODIC, ExistingPeriodicWorkPolicy.KEEP, request)
    }

    fun syncNow(ctx: Context) {
        val request = OneTimeWorkRequestBuilder<SyncWorker>().build()
        WorkManager.getInstance(ctx).enqueueUniqueWork(NOW, ExistingWorkPolicy.KEEP, request)
    }

    fun cancel(ctx: Context) {
        WorkManager.getInstance(ctx).apply {
            cancelUniqueWork(PERIODIC)
            cancelUniqueWork(NOW)
        }
    }

    /** True while either sync is running. */
    fun isRunning(ctx: Context): Flow<Boolean> =
        WorkManager.getInstance(ctx).getWorkInfosFlow(WorkQuery.fromUniqueWorkNames(PERIODIC, NOW))
            .map { infos -> infos.any { it.state == WorkInfo.State.RUNNING } }
}

/** Sends the calls made since the last synced one to the CRM and records the outcome. */
class SyncWorker(ctx: Context, params: WorkerParameters) : CoroutineWorker(ctx, params) {
    override suspend fun doWork(): Result {
        val prefs = Prefs(applicationContext)
        val session = prefs.currentSession()
        if (!session.isLoggedIn) return Result.success()

        val calls = CallReader.read(applicationContext, prefs.status.first().lastCallAt, BATCH)
        CallReader.lastError?.let {
            prefs.recordSync(0, 0, "Could not read the call log: $it", false)
            return Result.success()
        }
        if (calls.isEmpty()) {
            prefs.recordSync(0, 0, "No new calls", true)
            return Result.success()
        }
        return try {
            val result = Api(session.baseUrl, session.token).sync(calls)
            prefs.recordSync(calls.maxOf { it.startedAt }, result.created, "Synced ${result.created} new calls", true)
            Result.success()
        } catch (e: Api.ApiException) {
            // A 401 means the login is no longer accepted: it is dropped and the work stops.
            if (e.status == 401) { prefs.clearLogin(); return Result.failure() }
            prefs.recordSync(0, 0, e.message ?: "Sync failed", false)
            Result.retry()
        } catch (e: Exception) {
            prefs.recordSync(0, 0, "Could not reach the CRM: ${e.message ?: e.javaClass.simpleName}", false)
            Result.retry()
        }
    }

    private companion object {
        const val BATCH = 500
    }
}
