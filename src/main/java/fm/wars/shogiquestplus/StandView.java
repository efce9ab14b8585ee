/*
 * Sends every touch on a piece-stand layout to the hosting ProblemActivity, tagged 0 for the view
 * whose id is stand0 and 1 for any other. As with the board view, the context must be a
 * ProblemActivity or construction throws.
 */
package fm.wars.shogiquestplus;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

public class StandView extends RelativeLayout {

    private ProblemActivity problemActivity;

    public StandView(Context context) {
        super(context);
        problemActivity = (ProblemActivity)context;
    }

    public StandView(Context context, AttributeSet attrs) {
        super(context, attrs);
        problemActivity = (ProblemActivity)context;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        problemActivity.onStandTouchEvent(getId() == R.id.stand0 ? 0 : 1, event);
        return true;
    }

}
