package com.pelvaro.client.Receiver.shield.init;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import androidx.startup.InitializationProvider;
import androidx.test.core.app.ApplicationProvider;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start provider that the manifest declares initialises WorkManager, so the lease properties worker can be scheduled;
 * Robolectric creates no provider at start, so the test creates it from the manifest as the platform does.
 */
@RunWith(RobolectricTestRunner.class)
public class LeasePropertiesSchedulerTest {

    @Test
    public void thePropertiesWorkerIsEnqueuedForTheStore() throws Exception {
        Robolectric.setupContentProvider(InitializationProvider.class);
        LeasePropertiesScheduler.getInstance().schedulePropertiesWorker("store-1");

        List<WorkInfo> work = WorkManager.getInstance(ApplicationProvider.<Context>getApplicationContext())
                .getWorkInfosForUniqueWork("fetch-lease-properties-periodically-v1").get();
        assertEquals(1, work.size());
        assertEquals(WorkInfo.State.ENQUEUED, work.get(0).getState());
    }
}
