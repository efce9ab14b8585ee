/*
 * Acts only as a hop: onCreate starts ProblemsListActivity and finishes itself at once, and the
 * two static helpers read the screen's size in pixels from the given context's display metrics.
 */
package fm.wars.shogiquestplus;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * The launcher entry: opens the problem list and leaves the back stack to it.
 */
public class MainActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startActivity(new Intent(this, ProblemsListActivity.class));
        finish();
    }

    static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    static int getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }
}
