/*
 * Keeps the phone's GPS flowing to the car as a foreground service. onStartCommand shows an
 * ongoing notification and enters the foreground on every start, but only on the first start does
 * it start CarLink and subscribe to GPS fixes once a second on the main looper. Each fix is packed
 * as JSON and posted to /gps on one worker thread. The companion's running flag is set there and
 * cleared in onDestroy, which also unsubscribes and stops the worker.
 */
package com.ralbelio.avmphone

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Build
import android.os.IBinder
import android.os.Looper
import java.util.concurrent.Executors
import org.json.JSONObject

/** 把手機 GPS 分享給車機。前景服務，每筆定位都 POST 到車機的 /gps。 */
class GpsShareService : Service(), LocationListener {
    /**
     * A single thread keeps network posts off the main looper, where fixes arrive, and runs them
     * in arrival order.
     */
    private val work = Executors.newSingleThreadExecutor()

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val nm = getSystemService(NotificationManager::class.java)
        // Runs on every start; creating a channel whose id already exists does not add a second
        // one.
        nm.createNotificationChannel(NotificationChannel(CHANNEL_ID, "GPS 分享", NotificationManager.IMPORTANCE_LOW))
        val open = PendingIntent.getActivity(
            this, 2, Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE)
        val note = Notification.Builder(this, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_menu_mylocation)
            .setContentTitle("正在把手機定位分享給車機")
            .setContentIntent(open).setOngoing(true).build()
        // The three-argument startForeground with a service type exists from Android Q on; older
        // versions use the plain form with the same notification id 3.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) startForeground(
            3, note,
            ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION)
        else startForeground(3, note)

        // Location updates are requested once per service lifetime.
        if (!running) {
            // Set before subscribing, so a repeated start command does not register this listener
            // a second time.
            running = true
            CarLink.start(this)
            (getSystemService(Context.LOCATION_SERVICE) as LocationManager)
                .requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000L, 0f, this, Looper.getMainLooper())
        }
        return START_STICKY
    }

    // 送車機的網路請求不能在主執行緒
    override fun onLocationChanged(loc: Location) {
        val body = JSONObject().put("lat", loc.latitude).put("lon", loc.longitude)
            .put("acc", loc.accuracy.toDouble()).put("time", loc.time)
        // Speed and bearing are sent only when the fix carries them, so the body may hold just
        // lat, lon, acc and time.
        if (loc.hasSpeed()) body.put("spd", loc.speed.toDouble())   // m/s
        if (loc.hasBearing()) body.put("hdg", loc.bearing.toDouble())
        work.execute {
            // Only a non-null reply stamps the time, so a failed post leaves the previous
            // lastSentAt in place.
            if (CarLink.post("/gps", body.toString()) != null) lastSentAt = System.currentTimeMillis()
        }
    }

    override fun onDestroy() {
        // Cleared first, so a start command that comes after this service is destroyed subscribes
        // again.
        running = false
        (getSystemService(Context.LOCATION_SERVICE) as LocationManager).removeUpdates(this)
        work.shutdown()
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        private const val CHANNEL_ID = "gps"
        @Volatile var running = false
            private set
        @Volatile var lastSentAt: Long = 0
            private set

        fun start(ctx: Context) {
            // A service started this way must call startForeground soon, which onStartCommand does
            // before anything else.
            ctx.startForegroundService(Intent(ctx, GpsShareService::class.java))
        }
        fun stop(ctx: Context) { ctx.stopService(Intent(ctx, GpsShareService::class.java)) }
    }
}
