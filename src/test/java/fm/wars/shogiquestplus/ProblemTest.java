/*
 * Plays problems the way a user would: each tap becomes touch events at the centre of a board
 * square or stand slot, placed from the activity's private layout fields, and the main looper is
 * idled after it so handlers posted to the main thread run. Problems are opened directly through
 * AppTest.openProblem from the sample file or the test-only file, so no list or server is needed.
 * Opponent replies and the correct dialog come from real timers, so tests sleep past them with
 * waitMs before checking. AppTest reuses the same helpers by wrapping a ProblemActivity it has
 * already opened.
 */
package fm.wars.shogiquestplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.ads.InterstitialAd;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The problem screen's jobs, driven by taps as a user plays; squares are given as file, rank. */
@RunWith(RobolectricTestRunner.class)
public class ProblemTest {
    static final String SAMPLES = "stubs/server/problems.json";
    static final String TESTS = "src/test/resources/test-problems.json";
    private ProblemActivity problem;

    /**
     * JUnit needs a public no-argument constructor; each test then sets problem through open.
     */
    public ProblemTest() {
    }

    ProblemTest(ProblemActivity problem) {
        this.problem = problem;
    }

    @Before
    public void resetModel() {
        // Gives each test a fresh MainModel and a clock well past zero.
        AppTest.resetModel();
    }

    private ProblemActivity open(String file, String id) throws Exception {
        // Opening again within one test replaces the screen that all later helpers aim at.
        return problem = AppTest.openProblem(file, id);
    }

    private float field(String name) {
        // Reads a private float of ProblemActivity by name, so renaming a layout field there
        // breaks these tests at run time.
        return ReflectionHelpers.getField(problem, name);
    }

    private static void touch(View view, float x, float y) {
        // A DOWN and an UP at one point make a tap; the looper is idled after both so the screen's
        // response has run before the caller checks.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    void tap(int file, int rank) {
        // File 9 lies half a square from boardOffsetX and file 1 at 8.5 squares; for file 5, rank
        // 2 the tap lands 4.5 squareW right of boardOffsetX and 1.5 squareH below boardOffsetY.
        touch(problem.findViewById(R.id.board), field("boardOffsetX") + field("squareW") * (9.5f - file),
                field("boardOffsetY") + field("squareH") * (rank - 0.5f));
    }

    void tapStand(int kind) {
        // Aims at the centre of the kind-th slot width along stand0, half a slot down; kind 1
        // lands at 0.5 standSquareW, measured from the stand view's own left edge.
        touch(problem.findViewById(R.id.stand0), field("standSquareW") * (kind - 0.5f), field("standSquareH") / 2);
    }

    void move(int fromFile, int fromRank, int toFile, int toRank) {
        // A move is a tap on the piece, then a tap on the target square.
        tap(fromFile, fromRank);
        tap(toFile, toRank);
    }

    /** The reply and the correct dialog come from real timers, 400 and 800 ms. */
    void waitMs(long ms) throws InterruptedException {
        // The sleep must exceed the timer awaited, hence 600 for a reply and 1000 for the correct
        // dialog.
        Thread.sleep(ms);
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String message() {
        // Only the latest alert is read; an older one still showing is not seen.
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    static void ok() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private int at(int file, int rank) {
        // Turns a file into the board's x by 10 minus file, so file 1 is x 9 and file 9 is x 1;
        // ranks pass through.
        return problem.board.at(10 - file, rank);
    }

    @Test
    public void wrongMoveIsIncorrectAndOkTakesItBack() throws Exception {
        open(SAMPLES, "p2");
        // Dragon 33 to 43 is not in the problem's tree: it stays on the board and Incorrect shows
        // at once, with no reply wait.
        move(3, 3, 4, 3);
        assertEquals(GameBoard.RY, at(4, 3));
        assertEquals("Incorrect.", message());
        // OK undoes only that move: the dragon returns to 33 and 43 is empty.
        ok();
        assertEquals(GameBoard.RY, at(3, 3));
        assertEquals(0, at(4, 3));
    }

    @Test
    public void deadEndLineIsIncorrectAndOkRollsBackTwoPlies() throws Exception {
        open(SAMPLES, "p2");
        // The gold drop on 52 is in the tree but leads to no correct line, so the opponent still
        // replies, taking the gold with the king, before Incorrect shows.
        tapStand(GameBoard.KI);
        tap(5, 2);
        waitMs(600);
        assertEquals(GameBoard.ou, at(5, 2));
        assertEquals("Incorrect.", message());
        // OK rolls back both plies, drop and reply: depth 0, the king on 51, the gold back on the
        // stand.
        ok();
        assertEquals(0, problem.board.depth);
        assertEquals(GameBoard.ou, at(5, 1));
        assertEquals(1, problem.board.standNum(0, GameBoard.KI));
    }

    @Test
    public void illegalMovesToastAndLeaveTheBoard() throws Exception {
        // Several problems are opened one after another; each open replaces problem.
        open(TESTS, "check");
        // Gold 58 to 48 would expose sente's own king: a toast shows and the gold stays.
        move(5, 8, 4, 8);
        assertEquals("That move puts your own king in check.", ShadowToast.getTextOfLatestToast());
        assertEquals(GameBoard.KI, at(5, 8));
        // Pawn 97 to 96 is played and answered, and the reply checks; pushing on to 95 leaves the
        // check, so it is refused and the pawn stays on 96.
        move(9, 7, 9, 6);
        waitMs(600);
        move(9, 6, 9, 5);
        assertEquals("Your king is still in check.", ShadowToast.getTextOfLatestToast());
        assertEquals(GameBoard.FU, at(9, 6));

        open(TESTS, "uchifu");
        // The pawn drop on 52 would mate, so it is refused and the pawn stays on the stand.
        tapStand(GameBoard.FU);
        tap(5, 2);
        assertEquals("Mate by a pawn drop is illegal.", ShadowToast.getTextOfLatestToast());
        assertEquals(1, problem.board.standNum(0, GameBoard.FU));

        open(TESTS, "perpetual");
        // Three rounds of rook 35 to 25 and back, each answered, bring the same position three
        // times; the fourth move to 25 is refused and the rook stays on 35.
        for (int i = 0; i < 3; i++) {
            move(3, 5, 2, 5);
            waitMs(600);
            move(2, 5, 3, 5);
            waitMs(600);
        }
        move(3, 5, 2, 5);
        assertEquals("Perpetual check is illegal.", ShadowToast.getTextOfLatestToast());
        assertEquals(GameBoard.HI, at(3, 5));
    }

    @Test
    public void promotionPopupCancelsDeclinesOrPromotes() throws Exception {
        open(SAMPLES, "p3");
        // Pawn 53 to 52 may promote, so the popup opens; Cancel closes it with the pawn still on
        // 53.
        move(5, 3, 5, 2);
        Dialog popup = ShadowDialog.getLatestDialog();
        assertTrue(popup.isShowing());
        popup.findViewById(R.id.cancel).performClick();
        assertFalse(popup.isShowing());
        assertEquals(GameBoard.FU, at(5, 3));

        // Later clicks go to the same Dialog object, so the screen must reuse one popup for every
        // offer.
        move(5, 3, 5, 2);
        // Declining leaves a plain pawn on 52, which is not the answer.
        popup.findViewById(R.id.not_promote_button).performClick();
        assertEquals(GameBoard.FU, at(5, 2));
        assertEquals("Incorrect.", message());
        ok();

        move(5, 3, 5, 2);
        popup.findViewById(R.id.promote_button).performClick();
        assertEquals(GameBoard.TO, at(5, 2));
        // Promoting is correct; 1000 ms outlasts the 800 ms dialog timer.
        waitMs(1000);
        assertEquals("Correct!\n\nMate: only a promoted pawn covers the king's sides.", message());

        open(TESTS, "forced");
        Dialog before = ShadowDialog.getLatestDialog();
        // A pawn reaching rank 1 must promote, so it becomes TO with no popup: the latest dialog
        // is still the earlier one.
        move(1, 2, 1, 1);
        assertEquals(GameBoard.TO, at(1, 1));
        assertEquals(before, ShadowDialog.getLatestDialog());
    }

    @Test
    public void dropFromTheStandEmptiesItsSlotButNotOnAPawnsFile() throws Exception {
        open(SAMPLES, "p1");
        ViewGroup stand = problem.findViewById(R.id.stand0);
        tapStand(GameBoard.FU);
        // File 5 already holds a pawn on 53, so the drop on 55 is refused and the pawn stays on
        // the stand.
        tap(5, 5);
        assertEquals(0, at(5, 5));
        assertEquals(1, problem.board.standNum(0, GameBoard.FU));
        // With pawn and gold both held, stand0 has four child views.
        assertEquals(4, stand.getChildCount());
        tapStand(GameBoard.KI);
        tap(5, 2);
        assertEquals(GameBoard.KI, at(5, 2));
        assertEquals(0, problem.board.standNum(0, GameBoard.KI));
        // Once the last gold is dropped its slot goes, leaving two child views.
        assertEquals(2, stand.getChildCount());
    }

    @Test
    public void backButtonsReturnToTheSolversEarlierPosition() throws Exception {
        open(SAMPLES, "p2");
        move(3, 3, 5, 3);
        waitMs(600);
        assertTrue(problem.findViewById(R.id.kif_prev).isEnabled());
        // Back steps over the opponent's reply too, returning to depth 0 with the dragon on 33;
        // both backward buttons then turn off.
        problem.findViewById(R.id.kif_prev).performClick();
        assertEquals(0, problem.board.depth);
        assertEquals(GameBoard.RY, at(3, 3));
        assertFalse(problem.findViewById(R.id.kif_prev).isEnabled());
        assertFalse(problem.findViewById(R.id.kif_first).isEnabled());
        move(3, 3, 5, 3);
        waitMs(600);
        // First also returns to depth 0, with the king back on 51.
        problem.findViewById(R.id.kif_first).performClick();
        assertEquals(0, problem.board.depth);
        assertEquals(GameBoard.ou, at(5, 1));
    }

    @Test
    public void hintPlaysTheCorrectMoveOrSaysThereIsNone() throws Exception {
        open(SAMPLES, "p2");
        // Hint plays the correct dragon move itself and the opponent replies, reaching depth 2.
        problem.findViewById(R.id.hint).performClick();
        assertEquals(GameBoard.RY, at(5, 3));
        waitMs(600);
        assertEquals(2, problem.board.depth);
        problem.findViewById(R.id.kif_first).performClick();
        // The gold drop on 52 is a dead end; after its first Incorrect is confirmed, the same drop
        // is played again and its dialog left open.
        tapStand(GameBoard.KI);
        tap(5, 2);
        waitMs(600);
        ok();
        tapStand(GameBoard.KI);
        tap(5, 2);
        waitMs(600);
        // From that dead-end position Hint finds no correct move and says so in a new alert.
        problem.findViewById(R.id.hint).performClick();
        assertEquals("There are no correct moves from this position.", message());
    }

    @Test
    public void solvingRequestsAnAdThatNeverLoadsAndPlaysTheSounds() throws Exception {
        open(SAMPLES, "p1");
        InterstitialAd ad = ReflectionHelpers.getField(problem, "interstitialAd");
        // Replays the one-move solution 20 times, restarting from the first position each time.
        for (int i = 0; i < 20; i++) {
            problem.findViewById(R.id.kif_first).performClick();
            tapStand(GameBoard.KI);
            tap(5, 2);
        }
        // The ad's private requests counter shows loadAd was called, yet isLoaded stays false.
        assertTrue((int) ReflectionHelpers.getField(ad, "requests") > 0);
        assertFalse(ad.isLoaded());
        android.media.SoundPool sounds = ReflectionHelpers.getField(problem, "soundPool");
        // koma6 sounds as the piece lands; decision3 only after the 800 ms correct timer has
        // fired.
        assertTrue(shadowOf(sounds).wasResourcePlayed(R.raw.koma6));
        waitMs(1000);
        assertTrue(shadowOf(sounds).wasResourcePlayed(R.raw.decision3));
        AlertDialog correct = ShadowAlertDialog.getLatestAlertDialog();
        ok();
        assertFalse(correct.isShowing());
        // With no ad loaded, OK only closes the dialog and starts no activity.
        assertNull(shadowOf(problem).getNextStartedActivity());
    }
}
