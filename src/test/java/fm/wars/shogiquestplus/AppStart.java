/*
 * Starts the local problems server, opens the problem list the same way AppTest does, prints the
 * visible text of the list's whole view tree to standard output, then stops the server at once.
 */
package fm.wars.shogiquestplus;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start under its host here, Robolectric: runs the problems-server stand-in on
 * 127.0.0.1, points the app at it, launches the LAUNCHER activity and prints what the screen shows.
 * Not part of the test run; the README's start command runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        HttpServer server = AppTest.serve();
        ProblemsListActivity list = AppTest.openList();
        System.out.println("==== " + list.getClass().getSimpleName() + " shows:");
        print(list.getWindow().getDecorView(), "");
        server.stop(0);
    }

    /**
     * Walks depth first: an invisible view is skipped with all its children, a non-empty TextView
     * prints its text, and the done mark prints as [solved] only while its alpha is above zero.
     */
    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + ((TextView) view).getText());
        } else if (view.getId() == R.id.doneView && view.getAlpha() > 0) {
            System.out.println(indent + "[solved]");
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                // Each list row's subtree gets one more "| " of indent, so rows stand apart from
                // the screen's other text.
                print(group.getChildAt(i), indent + (view.getId() == android.R.id.list ? "| " : ""));
            }
        }
    }
}
