/*
 * Sends every touch on this board layout to the hosting ProblemActivity. The context must be a
 * ProblemActivity, because both constructors cast it and any other context throws
 * ClassCastException.
 */
package fm.wars.shogiquestplus;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

public class BoardView extends RelativeLayout {

    private ProblemActivity problemActivity;

    public BoardView(Context context) {
        super(context);
        problemActivity = (ProblemActivity)context;
    }

    public BoardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        problemActivity = (ProblemActivity)context;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        problemActivity.onBoardTouchEvent(event);
        // Returning true claims the gesture, so the move and up events that follow keep arriving
        // here.
        return true;
    }

}
