/*
 * The background "a new version is out" check behind DialPrefs.KEY_UPDATE_NOTIF: a periodic,
 * persisted JobScheduler job (needs a network, survives reboots) that runs UpdateCheck.check with
 * beta per DialPrefs.KEY_UPDATE_BETA and posts one notification per new version that the user has
 * not hidden (DialPrefs.hiddenUpdateVersion); tapping it opens MainActivity. schedule and cancel
 * are called by dialAppOnUpdateNotif when the flag changes. Manifest: a service entry with
 * android.permission.BIND_JOB_SERVICE.
 */
package com.app.dialclock

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.job.JobInfo
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.app.job.JobService
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.content.ContextCompat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class UpdateNotifJob : JobService() {
    private var work: Job? = null

    /** The check runs off the main thread; the job stays open until it ends. */
    override fun onStartJob(params: JobParameters): Boolean {
        work = CoroutineScope(Dispatchers.IO).launch {
            try {
                notifyIfNewer(applicationContext)
            } finally {
                jobFinished(params, false)
            }
        }
        return true
    }

    /** Stopped by the system (network lost): drop this run and keep the period. */
    override fun onStopJob(params: JobParameters): Boolean {
        work?.cancel()
        return false
    }

    companion object {
        private const val JOB_ID = 7301
        private const val NOTIF_ID = 7302
        private const val CHANNEL_ID = "updates"
        /** The version last notified, so each version is announced once. */
        private const val KEY_NOTIFIED = "update_notified_version"
        private const val PERIOD_MS = 6 * 60 * 60 * 1000L

        /** Replaces any earlier schedule of the same job. */
        fun schedule(ctx: Context) {
            val info = JobInfo.Builder(JOB_ID, ComponentName(ctx, UpdateNotifJob::class.java))
                .setPeriodic(PERIOD_MS)
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setPersisted(true)
                .build()
            ctx.getSystemService(JobScheduler::class.java)?.schedule(info)
        }

        fun cancel(ctx: Context) {
            ctx.getSystemService(JobScheduler::class.java)?.cancel(JOB_ID)
        }

        /**
         * A run left over after the flag went off posts nothing. Failed and UpToDate both give
         * null from check, so neither posts.
         */
        internal suspend fun notifyIfNewer(ctx: Context) {
            if (!DialPrefs.getSetting(ctx, DialPrefs.KEY_UPDATE_NOTIF, false)) return
            val beta = DialPrefs.getSetting(ctx, DialPrefs.KEY_UPDATE_BETA, false)
            val release = UpdateCheck.check(ctx, beta) ?: return
            val prefs = DialPrefs.prefs(ctx)
            if (release.version == DialPrefs.hiddenUpdateVersion(ctx) ||
                release.version == prefs.getString(KEY_NOTIFIED, "")
            ) return
            // Without the permission (Android 13+) nothing is posted and the version stays
            // unannounced, so it is posted once the user grants it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                ContextCompat.checkSelfPermission(ctx, Manifest.permission.POST_NOTIFICATIONS) !=
                PackageManager.PERMISSION_GRANTED
            ) return
            val nm = ctx.getSystemService(NotificationManager::class.java) ?: return
            nm.createNotificationChannel(
                NotificationChannel(CHANNEL_ID, "App updates", NotificationManager.IMPORTANCE_DEFAULT)
            )
            val open = PendingIntent.getActivity(
                ctx, 0,
                Intent(ctx, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
            )
            nm.notify(
                NOTIF_ID,
                Notification.Builder(ctx, CHANNEL_ID)
                    .setSmallIcon(R.drawable.ic_clock)
                    .setContentTitle("Dial ${release.version} is out")
                    .setContentText(release.notes.firstOrNull() ?: "Open Dial to install it")
                    .setContentIntent(open)
                    .setAutoCancel(true)
                    .build(),
            )
            prefs.edit().putString(KEY_NOTIFIED, release.version).apply()
        }
    }
}
