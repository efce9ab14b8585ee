/*
 * Drives the app end to end under Robolectric against a local problems server serving the sample
 * file. Each test resets MainModel, serves on a free port, launches the app through its launcher
 * intent and follows started intents to the list and problem screens. The tests cover the list
 * rows, the cached download, an unreachable server, opening a problem, playing its correct line
 * and pruning of solved marks. Its static helpers are shared with AppStart and ProblemTest, so
 * changing them changes those runs too.
 */
package fm.wars.shogiquestplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpServer;

import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.concurrent.ThreadPoolExecutor;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import server.ProblemsServer;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    private HttpServer server;

    /**
     * Robolectric's clock starts at 1970, where MainModel's second-resolution time reads 0 ("never"):
     * set it to a real date. MainModel is a singleton that outlives each test's application: start
     * it afresh.
     */
    static void resetModel() {
        SystemClock.setCurrentTimeMillis(1_800_000_000_000L);
        MainModel model = MainModel.getInstance();
        // The fields are set by name through reflection, so renaming pref or cacheDate in
        // MainModel breaks this reset at run time, not at compile time.
        ReflectionHelpers.setField(model, "pref", null);
        ReflectionHelpers.setField(model, "cacheDate", 0L);
    }

    /** The problems-server stand-in on a free port of 127.0.0.1, with the app pointed at it. */
    static HttpServer serve() throws Exception {
        HttpServer server = ProblemsServer.start(0, Paths.get(ProblemTest.SAMPLES));
        System.setProperty("problems.url", "http://127.0.0.1:" + server.getAddress().getPort() + "/problems/shogi");
        return server;
    }

    @Before
    public void startServer() throws Exception {
        resetModel();
        server = serve();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    /** Starts the activity that an Intent names, as Android would, and runs the main looper. */
    @SuppressWarnings("unchecked")
    static Activity start(Intent intent) throws ClassNotFoundException {
        // The intent must name its component: an implicit intent has a null getComponent() and
        // fails here. setup() takes the activity through create, start and resume, so anything it
        // starts in onCreate is already recorded by its shadow.
        Class<? extends Activity> c = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(c, intent).setup().get();
    }

    static Activity launch() throws ClassNotFoundException {
        Application app = RuntimeEnvironment.getApplication();
        // getLaunchIntentForPackage resolves the manifest's LAUNCHER activity, which
        // launcherOpensProblemsList expects to be MainActivity.
        return start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    /** Launches the app, follows it to the problem list and waits for the download to end. */
    static ProblemsListActivity openList() throws Exception {
        // Counting completed tasks of AsyncTask's shared pool before the list starts lets the loop
        // below wait until any one background task has ended.
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        long done = pool.getCompletedTaskCount();
        Activity list = start(shadowOf(launch()).getNextStartedActivity());
        // Polls every 10 ms for at most 500 rounds, about 5 s; if no task ends in that time it
        // just goes on.
        for (int i = 0; i < 500 && pool.getCompletedTaskCount() == done; i++) {
            Thread.sleep(10);
        }
        // Idling the main looper runs whatever background work posted back to it, so the list
        // holds its results.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return (ProblemsListActivity) list;
    }

    /** A problem of a JSON file in the server's format, opened as the list's Solve button opens it. */
    static ProblemActivity openProblem(String file, String id) throws Exception {
        // Reads the JSON array from the file path, not from the server, so any file in the
        // server's format works; the first entry whose _id equals id is opened.
        for (MainModel.JProblem p : new Gson().fromJson(new InputStreamReader(Files.newInputStream(Paths.get(file))), MainModel.JProblem[].class)) {
            if (p._id.equals(id)) {
                Intent intent = new Intent(RuntimeEnvironment.getApplication(), ProblemActivity.class);
                intent.putExtra("id", p._id).putExtra("problem", p.data).putExtra("level", p.level);
                return (ProblemActivity) start(intent);
            }
        }
        // An id that no entry has ends here, with the id as the message.
        throw new IllegalArgumentException(id);
    }

    static View row(ProblemsListActivity list, int position) {
        ListView view = list.getListView();
        // Asks the adapter for a freshly built row, with no view to recycle, so it reflects the
        // adapter's current data whether or not that row is laid out.
        return view.getAdapter().getView(position, null, view);
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void launcherOpensProblemsList() throws Exception {
        Activity main = launch();
        assertEquals(MainActivity.class, main.getClass());
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(ProblemsListActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(main.isFinishing());
    }

    @Test
    public void listShowsOneRowPerProblemWithTypeAndLevel() throws Exception {
        ProblemsListActivity list = openList();
        // The sample file holds three problems; the level text joins the type and the level in
        // brackets.
        assertEquals(3, list.getListView().getCount());
        assertEquals("Problem 1", text(row(list, 0), R.id.problemNumberView));
        assertEquals("Mate 【Beginner】", text(row(list, 0), R.id.levelView));
        assertEquals("Tesuji 【Special】", text(row(list, 2), R.id.levelView));
        // An unsolved row keeps its done mark at alpha 0 rather than hidden, which is why AppStart
        // tests alpha.
        assertEquals(0f, row(list, 1).findViewById(R.id.doneView).getAlpha(), 0f);
    }

    @Test
    public void secondOpenWithin180sUsesTheCache() throws Exception {
        openList();
        // With the server stopped between opens, the second list can only come from the cached
        // download.
        server.stop(0);
        assertEquals(3, openList().getListView().getCount());
    }

    @Test
    public void serverDownGivesAnEmptyList() throws Exception {
        server.stop(0);
        // With no server the list is simply empty.
        assertEquals(0, openList().getListView().getCount());
    }

    @Test
    public void solveOpensTheProblemWithItsBoard() throws Exception {
        ProblemsListActivity list = openList();
        row(list, 0).findViewById(R.id.solveButton).performClick();
        ProblemActivity problem = (ProblemActivity) start(shadowOf(list).getNextStartedActivity());
        // board.at takes the board's own x, which is 10 minus the file, so file 5 is also x 5
        // here.
        assertEquals(GameBoard.ou, problem.board.at(5, 1));
        assertEquals(GameBoard.FU, problem.board.at(5, 3));
        assertEquals(1, problem.board.standNum(0, GameBoard.KI));
        assertEquals("Drop the gold in front of the king.", ((TextView) problem.findViewById(R.id.comment)).getText().toString());
        // At the start the move counter reads 0 and both backward buttons are off.
        assertEquals("0", ((TextView) problem.findViewById(R.id.current_move)).getText().toString());
        assertFalse(problem.findViewById(R.id.kif_first).isEnabled());
        assertFalse(problem.findViewById(R.id.kif_prev).isEnabled());
    }

    @Test
    public void correctLineIsPlayedToTheCorrectDialogAndMarkedSolvedOnce() throws Exception {
        ProblemsListActivity list = openList();
        row(list, 1).findViewById(R.id.solveButton).performClick();
        ProblemActivity problem = (ProblemActivity) start(shadowOf(list).getNextStartedActivity());
        ProblemTest screen = new ProblemTest(problem);
        screen.move(3, 3, 5, 3);
        assertEquals(GameBoard.RY, problem.board.at(5, 3));
        // 600 ms outlasts the 400 ms reply timer; the opponent's king is then at x 4, rank 1,
        // which is file 6.
        screen.waitMs(600);
        assertEquals(GameBoard.ou, problem.board.at(4, 1));
        screen.tapStand(GameBoard.KI);
        screen.tap(6, 2);
        // 1000 ms outlasts the 800 ms timer of the correct dialog.
        screen.waitMs(1000);
        assertEquals("Correct!\n\nMate with the gold the dragon guards.", ProblemTest.message());
        assertEquals(1, MainModel.getInstance().numOfSolved());
        // The list behind the problem already shows row 1 as solved, its done mark at alpha 1.
        assertEquals(1f, row(list, 1).findViewById(R.id.doneView).getAlpha(), 0f);
        ProblemTest.ok();
        // Replaying the same correct line from the start leaves numOfSolved at 1.
        problem.findViewById(R.id.kif_first).performClick();
        screen.move(3, 3, 5, 3);
        screen.waitMs(600);
        screen.tapStand(GameBoard.KI);
        screen.tap(6, 2);
        assertEquals(1, MainModel.getInstance().numOfSolved());
    }

    @Test
    public void solvedMarksOlderThan72HoursArePrunedAndNumSolvedStays() throws Exception {
        openList();
        MainModel model = MainModel.getInstance();
        model.solvedProblem("p1");
        model.solvedProblem("p2");
        // Rewriting p1's stored time to 1, far more than 72 hours before the clock set in
        // resetModel, makes its mark stale.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putLong("solved:p1", 1L).commit();
        // The empty loop calls hasSolvedProblem up to 300 times and stops as soon as p1 reads
        // unsolved.
        for (int i = 0; i < 300 && model.hasSolvedProblem("p1"); i++) {
        }
        assertFalse(model.hasSolvedProblem("p1"));
        assertTrue(model.hasSolvedProblem("p2"));
        // Pruning drops the mark but not the count: numOfSolved stays 2.
        assertEquals(2, model.numOfSolved());
    }
}
