package com.renlenia.widget

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * One-shot refresh worker.
 *
 * `finally` guarantees the loading bit is cleared AND the next alarm is re-armed
 * even if the fetch throws.
 */
class RefreshWorker(ctx: Context, params: WorkerParameters) : CoroutineWorker(ctx, params) {

    /**
     * Always returns success, so WorkManager never retries; failures are stored with setError and
     * the next alarm re-arms the cycle.
     */
    override suspend fun doWork(): Result {
        val ctx = applicationContext
        Repository.setRefreshing(ctx, true)
        WidgetUpdater.updateAll(ctx) // make the spinner visible
        // Update probe runs on the IO dispatcher before the fetch.
        withContext(Dispatchers.IO) { UpdateChecker.probe(ctx) }
        // The date is captured before the fetch so the saved payload is keyed to the day that was
        // requested.
        val base = Repository.today()
        try {
            val result = withContext(Dispatchers.IO) { Repository.fetchThreeDays(ctx, base) }
            Repository.savePayload(ctx, base, result)
            Repository.setError(ctx, null)
        } catch (e: Exception) {
            // Falls back to a generic message when the exception has none.
            Repository.setError(ctx, e.message ?: "网络请求失败")
        } finally {
            Repository.setRefreshing(ctx, false)
            AlarmScheduler.scheduleNextMidnight(ctx) // ensure the cycle never breaks
        }
        // Redraws after the loading flag is cleared, so the spinner goes away and any error is
        // shown.
        WidgetUpdater.updateAll(ctx)
        return Result.success()
    }
}
