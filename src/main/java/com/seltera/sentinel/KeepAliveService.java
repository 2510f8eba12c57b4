/*
 * The foreground service that keeps the app reading in the background: it holds a partial wake
 * lock, shows the ongoing notification, and runs WakeLockKeeper every 5 s, which also shows or
 * removes the floating overlay and starts or stops the silent audio.
 */
package com.seltera.sentinel;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;

public class KeepAliveService extends Service {
    static final String CHANNEL_ID = "keep_alive";
    static final int NOTIFICATION_ID = 1001;
    private static volatile boolean running;

    PowerManager.WakeLock wakeLock;
    int reclaimCount;
    int notifyCount;
    final Handler handler = new Handler(Looper.getMainLooper());
    /** The floating overlay; the 5 s loop updates it. */
    OverlayController sampler;
    private WakeLockKeeper keeper;

    static void start(Context context) {
        Intent intent = new Intent(context, KeepAliveService.class);
        if (Build.VERSION.SDK_INT >= 26) context.startForegroundService(intent);
        else context.startService(intent);
    }

    static void stop(Context context) {
        context.stopService(new Intent(context, KeepAliveService.class));
    }

    static boolean isRunning() {
        return running;
    }

    /** Silent audio plays while its switch is on and stops when it is off. */
    static void syncSilentAudio(KeepAliveService service) {
        if (AudioKeepAlive.isEnabled(service)) AudioKeepAlive.start();
        else AudioKeepAlive.stop();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        running = true;
        try {
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "seltera:keepalive");
            wakeLock.setReferenceCounted(false);
            wakeLock.acquire();
        } catch (Throwable ignored) {
        }
        startForeground(NOTIFICATION_ID, buildNotification());
        sampler = new OverlayController(this);
        keeper = new WakeLockKeeper(this);
        handler.post(keeper);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        running = false;
        handler.removeCallbacks(keeper);
        if (sampler != null) sampler.removeViews();
        AudioKeepAlive.stop();
        try {
            if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
        } catch (Throwable ignored) {
        }
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /** Shows the ongoing notification again (the system may have dropped it). */
    void postNotification() {
        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm != null) nm.notify(NOTIFICATION_ID, buildNotification());
    }

    private Notification buildNotification() {
        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= 26 && nm != null && nm.getNotificationChannel(CHANNEL_ID) == null) {
            nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "后台运行", NotificationManager.IMPORTANCE_LOW));
        }
        Intent open = new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pi = PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_IMMUTABLE);
        Notification.Builder b = Build.VERSION.SDK_INT >= 26 ? new Notification.Builder(this, CHANNEL_ID) : new Notification.Builder(this);
        return b.setSmallIcon(R.drawable.ic_gear)
                .setContentTitle("网优大师")
                .setContentText("后台运行中，点此回到 App")
                .setOngoing(true)
                .setContentIntent(pi)
                .build();
    }
}
