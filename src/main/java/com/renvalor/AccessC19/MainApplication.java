/*
 * Startup code for the application. It stores the application context, sets up a daily key-loading
 * job, and schedules a repeating alarm broadcast. WorkManager gets the Hilt-injected worker
 * factory through Configuration.Provider, so workers can receive injected dependencies.
 * setWorkManager first calls prepareForDownload: if the capture screen's view model exists, it
 * flags a download on that model and enqueues no job. getActivity unwraps a chain of contexts to
 * find the Activity.
 */
package com.renvalor.AccessC19;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;

import androidx.hilt.work.HiltWorkerFactory;
import androidx.work.Configuration;
import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;
import androidx.work.WorkRequest;

import com.renvalor.AccessC19.pelnoZa.Activities.Alarm;
import com.renvalor.AccessC19.pelnoZa.Activities.ContinuousCaptureActivity;

import dagger.hilt.android.HiltAndroidApp;

import it.ministerodellasalute.verificaC19sdk.worker.LoadKeysWorker;

import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

@HiltAndroidApp
public class MainApplication extends Hilt_MainApplication implements Configuration.Provider {

    @Inject
    HiltWorkerFactory workerFactory;
    /**
     * Null until setWorkManager builds a request, and it stays null when setWorkManager takes the
     * foreground path.
     */
    static WorkRequest uploadWorkRequest;
    static Context thisContext;

    @Override
    public void onCreate() {
        super.onCreate();
        MainApplication.thisContext = this;
        setWorkManager();
        MainApplication.scheduleAlarm(this);
    }

    public static void scheduleAlarm(Context context) {
        AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent alarmIntent = new Intent(context, Alarm.class);
        // FLAG_UPDATE_CURRENT with a fixed request code yields the same PendingIntent on each
        // call, so calling again replaces the alarm rather than adding another one.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, Alarm.REQUEST_CODE, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE);

        long startTime = System.currentTimeMillis();
        // The first alarm fires now and then about every twelve hours; because it is inexact, the
        // system may shift or batch it. RTC_WAKEUP wakes the device.
        alarmMgr.setInexactRepeating(AlarmManager.RTC_WAKEUP,startTime, AlarmManager.INTERVAL_HALF_DAY,pendingIntent);

    }

    @Override
    public Configuration getWorkManagerConfiguration() {
        return new Configuration.Builder()
                .setWorkerFactory(workerFactory)
                .build();
    }

    /**
     * Recurses through getBaseContext until it finds an Activity. It returns null for a null
     * context or for a chain that ends at a context that is not a ContextWrapper.
     */
    public static Activity getActivity(Context context) {
        if(context == null) {
            return null;
        }
        else if(context instanceof ContextWrapper) {
            if(context instanceof Activity) {
                return (Activity) context;
            }
            else {
                return getActivity(((ContextWrapper) context).getBaseContext());
            }
        }

        return null;
    }

    public static WorkRequest getUploadWorkRequest() {
        return uploadWorkRequest;
    }

    /**
     * Returns true only when the capture screen's view model exists, after resetting its retry
     * count and marking a download as needed and available.
     */
    public static boolean prepareForDownload() {

        if(ContinuousCaptureActivity.getCCFVM() != null) {
            ContinuousCaptureActivity.getCCFVM().resetCurrentRetry();
            ContinuousCaptureActivity.getCCFVM().setShouldInitDownload(true);
            ContinuousCaptureActivity.getCCFVM().setDownloadAsAvailable();
            return true;
        }

        return false;
    }

    public static void setWorkManager() {
        boolean isForegroundRun = MainApplication.prepareForDownload();
        if(isForegroundRun){
            return;
        }
        // Runs LoadKeysWorker once a day, and only while a network connection is present.
        uploadWorkRequest =  new PeriodicWorkRequest.Builder(LoadKeysWorker.class, 1, TimeUnit.DAYS)
                .setConstraints(
                        new Constraints.Builder()
                                .setRequiredNetworkType(NetworkType.CONNECTED)
                                .build())
                .build();

        // Uses the unique name with REPLACE, so each call cancels and replaces any periodic work
        // already enqueued under that name instead of adding a duplicate.
        WorkManager
                .getInstance(MainApplication.thisContext)
                .enqueueUniquePeriodicWork("LoadKeysWorker", ExistingPeriodicWorkPolicy.REPLACE, (PeriodicWorkRequest) MainApplication.uploadWorkRequest);
        // The context is null until MainActivity.startApply has run, so no log line is written
        // before then.
        if (MainActivity.getLocalCtx() != null) {
            MainActivity.addToLog(MainActivity.getLocalCtx().getString(R.string.log_start_update));
        }
    }
}
