/*
 * Checks what the application has already done by the time Robolectric hands it over, without
 * triggering anything itself. The injected worker factory must be the very instance WorkManager's
 * configuration serves. There must be one enqueued unique job named "LoadKeysWorker", whose
 * exposed periodic request runs daily and needs a network. A repeating alarm aimed at the Alarm
 * receiver must also be set.
 */
package com.renvalor.AccessC19;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;

import org.robolectric.RuntimeEnvironment;
import androidx.work.NetworkType;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.renvalor.AccessC19.pelnoZa.Activities.Alarm;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

/** Runs in a JVM of its own (see pom.xml), so the host's MainApplication is the first thing that runs. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void hostCreatesAppThatInjectsFactoryEnqueuesDailyWorkAndSetsAlarm() throws Exception {
        MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
        assertNotNull(app.workerFactory);
        // assertSame rather than assertEquals: workers must be built by the injected instance
        // itself, not by an equal copy.
        assertSame(app.workerFactory, app.getWorkManagerConfiguration().getWorkerFactory());

        // get() blocks on the returned future; a size of exactly one shows the unique name holds a
        // single job.
        List<WorkInfo> work = WorkManager.getInstance(app).getWorkInfosForUniqueWork("LoadKeysWorker").get();
        assertEquals(1, work.size());
        assertEquals(WorkInfo.State.ENQUEUED, work.get(0).getState());
        PeriodicWorkRequest request = (PeriodicWorkRequest) MainApplication.getUploadWorkRequest();
        // intervalDuration is in milliseconds, so one day is 86,400,000.
        assertEquals(TimeUnit.DAYS.toMillis(1), request.getWorkSpec().intervalDuration);
        assertEquals(NetworkType.CONNECTED, request.getWorkSpec().constraints.getRequiredNetworkType());

        // The shadow reports the earliest recorded alarm; if none were set this would be null and
        // the next line would throw.
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(app.getSystemService(AlarmManager.class)).getNextScheduledAlarm();
        assertEquals(TimeUnit.HOURS.toMillis(12), alarm.getIntervalMs());
        // The alarm's PendingIntent is unwrapped through its shadow to the saved Intent, whose
        // component must name the Alarm class.
        assertEquals(Alarm.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
    }
}
