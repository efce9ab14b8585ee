package fm.wars.shogiquestplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;

import java.time.Duration;
import java.util.concurrent.ThreadPoolExecutor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

    /** Starts the activity that an Intent names, as Android would, and runs the main looper. */
    @SuppressWarnings("unchecked")
    static Activity start(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> c = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(c, intent).setup().get();
    }

    static Activity launch() throws ClassNotFoundException {
        Application app = RuntimeEnvironment.getApplication();
        return start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    /** Launches the app, follows it to the problem list and waits for the download to end. */
    static ProblemsListActivity openList() throws Exception {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        long done = pool.getCompletedTaskCount();
        Activity list = start(shadowOf(launch()).getNextStartedActivity());
        for (int i = 0; i < 500 && pool.getCompletedTaskCount() == done; i++) {
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return (ProblemsListActivity) list;
    }

    @Test
    public void launcherOpensProblemsList() throws Exception {
        Activity main = launch();
        assertEquals(MainActivity.class, main.getClass());
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(ProblemsListActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(main.isFinishing());
    }
}
