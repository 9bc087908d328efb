/*
 * Checks that starting the application leaves one enqueued unique work under the periodic refresh
 * name. AppTestRunner creates the manifest's content providers before the application starts.
 */
package online.seldavia.widget;

import static org.junit.Assert.assertEquals;


import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

@RunWith(AppTestRunner.class)
public class AppTest {

    /** Creating the application through the manifest's start-up enqueues the periodic refresh. */
    @Test
    public void appStartSchedulesPeriodicRefresh() throws Exception {
        App app = (App) RuntimeEnvironment.getApplication();
        // The lookup returns a future, and the five-second bound makes a stuck WorkManager fail
        // the test instead of hanging it.
        List<WorkInfo> work = WorkManager.getInstance(app)
                .getWorkInfosForUniqueWork(Host.PERIODIC_WORK).get(5, TimeUnit.SECONDS);
        assertEquals(1, work.size());
        assertEquals(WorkInfo.State.ENQUEUED, work.get(0).getState());
    }
}
