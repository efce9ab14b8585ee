/*
 * Runs one shogi problem screen: it builds a KifTree from the JSON string in the launching Intent,
 * keeps the current tree node in nodePos, and has GameBoard make its position from that node in
 * makeBoard before drawBoard brings the piece ImageViews on the board and both stands into line
 * with it. Taps come in through onBoardTouchEvent and onStandTouchEvent, become square numbers,
 * and drive a grab-then-target cycle that ends in makeMove, which checks legality on the board and
 * then looks the move up in the tree. A move found in the tree advances nodePos, and if the tree
 * holds a reply it is played after a short timer; when nothing follows, the problem is reported
 * solved and a correct dialog appears. A move not in the tree is still drawn, then an incorrect
 * dialog redraws from nodePos. View and board coordinates differ only when flipped is set, and
 * stand slots use x 0 or 10 with y as the piece index 1 to 7.
 */
package fm.wars.shogiquestplus;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.util.SparseIntArray;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.util.Timer;
import java.util.TimerTask;

public class ProblemActivity extends AppCompatActivity {
    private BoardView boardView;
    private StandView stand0View, stand1View;
    private TextView currentMoveView;
    private Button kifFirstButton, kifPrevButton;
    private Button hintButton;
    private TextView pass0Toast, pass1Toast;
    private int passToastWidth, passToastHeight;
    private LinearLayout controlView;
    // promotion popup dialog
    private Button promoteButton, notPromoteButton, cancelButton;
    /**
     * Made by createDialogs in onStart and dismissed and nulled by deleteDialogs in onStop, so it
     * and the three buttons above exist only while the screen is started.
     */
    private Dialog promotionPopupDialog;
    private Handler pass0ToastHandler, pass1ToastHandler;
    private InterstitialAd interstitialAd;

    private TextView commentView;

    private SoundPool soundPool;
    /**
     * Maps each raw sound resource id (the SE_ constants) to the sample id returned by
     * soundPool.load, so the play methods look a sound up by its resource id.
     */
    private SparseIntArray soundPoolMap;

    // model
    private MainModel mainModel;
    /**
     * Problem id from the Intent, handed to mainModel.solvedProblem once a correct line reaches a
     * node with no reply.
     */
    private String id;
    private KifTree kifTree;
    /**
     * Index of the current node in kifTree; 0 is the node kif_first returns to, and every redraw
     * derives the board from this value.
     */
    private int nodePos;
    /**
     * Position for nodePos; its depth parity gives the side to move, and only even depth lets the
     * user grab pieces.
     */
    GameBoard board;
    /**
     * Level from the Intent, passed on to displayCorrectWithComment.
     */
    private int level;

    /**
     * Set false in onCreate; when true, toBoardCoord mirrors squares, drawKoma swaps piece images
     * and the stand loop swaps which stand view shows each side.
     */
    boolean flipped;

    /**
     * Pixel sizes worked out once by adjustSizes; touch mapping and every piece placement depend
     * on them.
     */
    private int boardWidth, boardHeight;
    private float boardOffsetX, boardOffsetY;
    private float boardWidthInner, boardHeightInner;
    private float squareW, squareH;
    /**
     * Indexed [view row - 1][view column - 1]; holds the view now shown on each square or null,
     * and each view's tag holds the piece code it displays.
     */
    private ImageView komaViewTbl[][];

    private float standOffsetX, standOffsetY;
    private float standSquareW, standSquareH;
    /**
     * Indexed [stand side][piece index - 1]; views for pieces in hand and their count labels, made
     * on demand by drawBoard and removed when the count drops to zero.
     */
    private ImageView standViewTbl[][];
    private TextView standNumViewTbl[][];

    private Drawable senteDrawable;
    private Drawable goteDrawable;
    /**
     * Indexed [image set][piece code]; drawKoma picks the set from the piece's side and flipped,
     * the stand loop from the stand side; indices 0 and 13 stay null.
     */
    private Drawable komaDrawableTbl[][];

    // grabbed square {x, y} in view coordinates; x of 0 or 10 means a stand, null means nothing grabbed
    private int focus[];
    /**
     * View square of the last ACTION_DOWN; an up counts as a tap only on this same square. -1
     * means no down has been seen.
     */
    private int downX = -1, downY = -1;
    /**
     * Translucent backgrounds laid under a grabbed piece and under a last-move square.
     */
    private final int COLOR_FOCUS = Color.parseColor("#8040ff40");
    private final int COLOR_LAST = Color.parseColor("#80ff4040");

    private final int SE_KOMA_6 = R.raw.koma6;
    private final int SE_CORRECT = R.raw.decision3;

    private final int INTERSTITIAL_FREQUENCY = 2;
    private final String interstitialId = "ca-app-pub-0000000000000000/0000000000";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mainModel = MainModel.getInstance();
        mainModel.usePref(this);

        setContentView(R.layout.activity_problem);
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Up to four sounds at once on the music stream, the same stream setVolumeControlStream
        // hands to the volume keys.
        soundPool = new SoundPool(4, AudioManager.STREAM_MUSIC, 0);
        soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
            @Override
            public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
            }
        });
        soundPoolMap = new SparseIntArray();
        soundPoolMap.put(SE_KOMA_6, soundPool.load(this, SE_KOMA_6, 1));
        soundPoolMap.put(SE_CORRECT, soundPool.load(this, SE_CORRECT, 1));

        commentView = (TextView) findViewById(R.id.comment);

        boardView = (BoardView) findViewById(R.id.board);
        stand0View = (StandView) findViewById(R.id.stand0);
        stand1View = (StandView) findViewById(R.id.stand1);
        controlView = (LinearLayout) findViewById(R.id.control);
        kifFirstButton = (Button) findViewById(R.id.kif_first);
        kifPrevButton = (Button) findViewById(R.id.kif_prev);
        hintButton = (Button) findViewById(R.id.hint);

        currentMoveView = (TextView) findViewById(R.id.current_move);

        // Must follow the findViewById calls, since it writes into those views' layout params.
        adjustSizes();

        Intent intent = getIntent();

        // The problem's move tree as a JSON string; makeKifTreeFromJson below turns it into
        // kifTree.
        String problemData = intent.getStringExtra("problem");
        Log.v("ProblemActivity", "### problemData = " + problemData);
        this.id = intent.getStringExtra("id");
        this.level = intent.getIntExtra("level", 0);

        kifTree = new KifTree();
        kifTree.makeKifTreeFromJson(problemData);
        // Start at node 0; the board itself is made later in onStart, after initSub has allocated
        // the view tables.
        nodePos = 0;
        board = new GameBoard();

        flipped = false;

        // The ad is only created here; requestInterstitial loads it and the correct dialog's OK
        // button shows it.
        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(interstitialId);

        initSub();
    }

    /**
     * Allocates the square and stand view tables and loads every piece image into komaDrawableTbl,
     * keyed by the piece codes drawKoma and the stand loop use.
     */
    private void initSub() {
        komaViewTbl = new ImageView[9][9];
        standViewTbl = new ImageView[2][7];
        standNumViewTbl = new TextView[2][7];
        Resources res = getResources();
        senteDrawable = res.getDrawable(R.drawable.sente);
        goteDrawable = res.getDrawable(R.drawable.gote);
        komaDrawableTbl = new Drawable[2][16];
        komaDrawableTbl[0][1] = res.getDrawable(R.drawable.kmb1);
        komaDrawableTbl[0][2] = res.getDrawable(R.drawable.kmb2);
        komaDrawableTbl[0][3] = res.getDrawable(R.drawable.kmb3);
        komaDrawableTbl[0][4] = res.getDrawable(R.drawable.kmb4);
        komaDrawableTbl[0][5] = res.getDrawable(R.drawable.kmb5);
        komaDrawableTbl[0][6] = res.getDrawable(R.drawable.kmb6);
        komaDrawableTbl[0][7] = res.getDrawable(R.drawable.kmb7);
        komaDrawableTbl[0][8] = res.getDrawable(R.drawable.kmb8);
        komaDrawableTbl[0][9] = res.getDrawable(R.drawable.kmb9);
        komaDrawableTbl[0][10] = res.getDrawable(R.drawable.kmb10);
        komaDrawableTbl[0][11] = res.getDrawable(R.drawable.kmb11);
        komaDrawableTbl[0][12] = res.getDrawable(R.drawable.kmb12);
        komaDrawableTbl[0][14] = res.getDrawable(R.drawable.kmb14);
        komaDrawableTbl[0][15] = res.getDrawable(R.drawable.kmb15);
        komaDrawableTbl[1][1] = res.getDrawable(R.drawable.kmw1);
        komaDrawableTbl[1][2] = res.getDrawable(R.drawable.kmw2);
        komaDrawableTbl[1][3] = res.getDrawable(R.drawable.kmw3);
        komaDrawableTbl[1][4] = res.getDrawable(R.drawable.kmw4);
        komaDrawableTbl[1][5] = res.getDrawable(R.drawable.kmw5);
        komaDrawableTbl[1][6] = res.getDrawable(R.drawable.kmw6);
        komaDrawableTbl[1][7] = res.getDrawable(R.drawable.kmw7);
        komaDrawableTbl[1][8] = res.getDrawable(R.drawable.kmw8);
        komaDrawableTbl[1][9] = res.getDrawable(R.drawable.kmw9);
        komaDrawableTbl[1][10] = res.getDrawable(R.drawable.kmw10);
        komaDrawableTbl[1][11] = res.getDrawable(R.drawable.kmw11);
        komaDrawableTbl[1][12] = res.getDrawable(R.drawable.kmw12);
        komaDrawableTbl[1][14] = res.getDrawable(R.drawable.kmw14);
        komaDrawableTbl[1][15] = res.getDrawable(R.drawable.kmw15);
    }

    /**
     * Dialogs are rebuilt on each start because onStop throws them away; the board is then made
     * and drawn from nodePos, so coming back shows the current node.
     */
    @Override
    protected void onStart() {
        super.onStart();
        createDialogs();
        makeBoard();
        drawBoard();
    }

    @Override
    protected void onStop() {
        super.onStop();
        deleteDialogs();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Frees the loaded samples; no sound may be played after this.
        soundPool.release();
    }

    // disable/enable appropriate buttons
    void setButtonStatus() {
        // Going back is only possible away from node 0; drawBoard calls this on every redraw.
        kifFirstButton.setEnabled(nodePos > 0);
        kifPrevButton.setEnabled(nodePos > 0);
    }

    // onClickKifFirst()
    public void onClickKifFirst(View view) {
        nodePos = 0;
        makeBoard();
        drawBoard();
    }

    // onClickKifPrev()
    public void onClickKifPrev(View view) {
        // After stepping to the parent, steps once more if that board's depth is odd, so the user
        // lands on a position where it is their move; e.g. a parent at depth 3 leads on to its own
        // parent.
        nodePos = kifTree.parentOfPos(nodePos);
        makeBoard();
        if ((board.depth & 1) != 0) {
            nodePos = kifTree.parentOfPos(nodePos);
            makeBoard();
        }
        drawBoard();
    }

    // onClickHint()
    public void onClickHint(View view) {
        // Acts only on the user's turn: it calls failed, then asks the tree for a correct child of
        // the current node; when one exists it is played as if entered by the user, so the tree's
        // reply follows as well.
        if (board.tebanOfBoard() == 0) {
            failed();
            int pos = kifTree.correctNodeFromPos(nodePos);
            if (pos >= 0) {
                nodePos = pos;
                userInputMove();
            } else {
                // No correct child exists here; the dialog's OK button only closes it.
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.app_name);
                builder.setMessage(R.string.no_correct_moves);
                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                AlertDialog dialog = builder.create();
                dialog.show();
            }
        }
    }

    private void createDialogs() {
        // The popup has no title bar; its promote and not-promote buttons get their images and
        // click listeners fresh from processTouchUp each time it is needed.
        promotionPopupDialog = new Dialog(this);
        promotionPopupDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        promotionPopupDialog.setContentView(R.layout.promotion_popup);

        promoteButton = (Button)promotionPopupDialog.findViewById(R.id.promote_button);
        notPromoteButton = (Button)promotionPopupDialog.findViewById(R.id.not_promote_button);
        cancelButton = (Button)promotionPopupDialog.findViewById(R.id.cancel);

        // Cancel closes the popup without a move; processTouchUp has already cleared the grab.
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                promotionPopupDialog.dismiss();
            }
        });
        // Buttons are 12% of the screen height wide and 106/98 of that tall; e.g. a 1920-pixel
        // screen gives 230.4 by about 249.2, cut to 230 by 249 pixels.
        float w = MainActivity.getScreenHeight(this) * 0.12f;
        float h = 106 * w / 98;
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams((int)w, (int)h);
        promoteButton.setLayoutParams(lp);
        notPromoteButton.setLayoutParams(lp);
    }

    private void deleteDialogs() {
        // Null check lets this run safely when no dialog was made or it was already removed.
        if (promotionPopupDialog != null) {
            promotionPopupDialog.dismiss();
            promotionPopupDialog = null;
        }
    }

    public void onBoardTouchEvent(MotionEvent event) {
        float fx = event.getX();
        float fy = event.getY();
        // Maps a touch to a 1-based view square; e.g. x 200 with offset 16.9 and square width
        // 116.4 gives 1.57, floor 1, plus one is column 2; a touch in the left border floors to -1
        // and becomes 0.
        float bxf = (fx - boardOffsetX) / squareW;
        float byf = (fy - boardOffsetY) / squareH;
        int bx = (int)Math.floor(bxf);
        int by = (int)Math.floor(byf);
        bx++;
        by++;

        // Down is always handled; up is passed on only on the down square, so a drag ending on
        // another square does nothing more.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                processTouchDown(bx, by);
                break;
            case MotionEvent.ACTION_UP:
                if (bx == downX && by == downY) {
                    processTouchUp(bx, by);
                }
                break;
        }
    }

    /**
     * Only the x position counts: it gives slot 1 to 7 from the left, and the stand becomes x 0
     * for which 0 or 10 for which 1.
     */
    public void onStandTouchEvent(int which, MotionEvent event) {
        float fx = event.getX();
        float fy = event.getY();
        float bxf = (fx - standOffsetX) / standSquareW;
        int bx = (int)Math.floor(bxf);
        bx++;

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                processTouchDown(which * 10, bx);
                break;
            case MotionEvent.ACTION_UP:
                processTouchUp(which * 10, bx);
                if (downX == 0 && bx == downY) {
                    processTouchUp(which * 10, bx);
                }
                break;
        }
    }

    /**
     * Board is the full screen width with height 1.05 times that; if this passes 70% of the screen
     * height, height is capped there and width taken back from it; e.g. 1080 by 1920 gives 1080 by
     * 1134, under the 1344 cap.
     */
    private void adjustSizes() {
        int screenWidth = MainActivity.getScreenWidth(this);
        int screenHeight = MainActivity.getScreenHeight(this);

        boardWidth = screenWidth;
        boardHeight = (int) (boardWidth * 1.05f);
        if (boardHeight > screenHeight * 0.7f) {
            boardHeight = (int)(screenHeight * 0.7f);
            boardWidth = (int)(boardHeight / 1.05f);
        }

        // Border and inner area are fixed fractions of the board size; e.g. width 1080 gives a
        // left border of about 16.9, inner width about 1047.9, so squares about 116.4 wide.
        boardOffsetX = boardWidth * 10.0f / 639.0f;
        boardOffsetY = boardHeight * 9.0f / 692.0f;
        boardWidthInner = boardWidth * 620.0f / 639.0f;
        boardHeightInner = boardHeight * 674.0f / 692.0f;
        squareW = boardWidthInner * 1.0f / 9;
        squareH = boardHeightInner * 1.0f / 9;
        // Stand slots are 95% of a board square and start at the stand's left edge with no border.
        standSquareW = squareW * 0.95f;
        standSquareH = squareH * 0.95f;
        standOffsetX = 0.0f;
        standOffsetY = 0.0f;

        boardView.getLayoutParams().width = boardWidth;
        boardView.getLayoutParams().height = boardHeight;
        boardView.requestLayout();
        // Each stand is one board square tall, the width of the board.
        stand0View.getLayoutParams().width = boardWidth;
        stand0View.getLayoutParams().height = (int)squareH;
        stand1View.getLayoutParams().width = boardWidth;
        stand1View.getLayoutParams().height = (int)squareH;
        stand1View.requestLayout();
        controlView.getLayoutParams().width = boardWidth;
    }

    // makeBoard()
    void makeBoard() {
        // Plays the piece sound only when depth grows by exactly one, so a single step forward
        // clicks while loading, kif_first, kif_prev and rollbacks stay silent; e.g. depth 2 to 3
        // plays, 3 to 1 does not.
        int orgDepth = board.depth;
        board.makeBoardFromKifTree(kifTree, nodePos);
        int newDepth = board.depth;
        if (newDepth == orgDepth + 1) {
            playKomaSound();
        }
    }

    // drawBoard()
    private void drawBoard() {
        // Button state first, so it reflects nodePos even when the caller enabled buttons just
        // before.
        setButtonStatus();
        boolean boardHasChanged = false;

        // Shows the depth as the move number.
        currentMoveView.setText("" + board.depth);
        commentView.setText(kifTree.getHint());

        // Loops over view squares and reads the board at the mirrored board square, so with
        // flipped set view square 1,1 shows board square 9,9.
        for (int my = 1; my <= 9; my ++) {
            for (int mx = 1; mx <= 9; mx++) {
                int x = toBoardCoord(mx);
                int y = toBoardCoord(my);
                boolean isPrev = false;
                boolean changed = drawKoma(mx, my, board.at(x, y), isPrev);
                boardHasChanged = boardHasChanged || changed;
            }
        }

        for (int teban = 0; teban < 2; teban ++) {
            int side;
            // Side is the stand view the hand goes to: without flipped side 0 on stand0, with
            // flipped side 0 on stand1.
            side = flipped ? teban ^ 1 : teban;
            RelativeLayout standView = side == 0 ? stand0View : stand1View;

            for (int koma = 1; koma <= 7; koma++) {
                int num = board.standNum(teban, koma);
                ImageView vi = standViewTbl[side][koma - 1];
                TextView vn = standNumViewTbl[side][koma - 1];
                // Views are made only when a count first becomes positive and kept afterwards, so
                // later redraws just update the number.
                if (num > 0) {
                    if (vi == null) {
                        vi = new ImageView(this);
                        vi.setImageDrawable(komaDrawableTbl[side][koma]);
                        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                                (int) standSquareW, (int) standSquareH);
                        int xpos = (int) (standOffsetX + standSquareW * (koma - 1) + 0.5);
                        params.leftMargin = xpos;
                        params.topMargin = (int) standOffsetY;
                        standView.addView(vi, params);
                        standViewTbl[side][koma - 1] = vi;
                    }
                    if (vn == null) {
                        vn = new TextView(this);
                        vn.setTextColor(Color.WHITE);
                        vn.setBackgroundColor(Color.TRANSPARENT);
                        vn.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
                        vn.setTypeface(null, Typeface.BOLD);
                        // Count label text is 40% of a slot's height, placed 38% in from the
                        // slot's left and 40% down; e.g. a 50-pixel slot gives 20-pixel text in a
                        // 24-pixel-high label.
                        int textSize = (int)(standSquareH * 0.4);
                        vn.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);

                        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                                (int)(standSquareW * 0.5), (int)(textSize * 1.2));
                        int xpos = (int) (standOffsetX + standSquareW * (koma - 1) + standSquareW * 0.38 + 0.5);
                        params.leftMargin = xpos;
                        params.topMargin = (int)(standOffsetY + standSquareH * 0.4);
                        standView.addView(vn, params);
                        standNumViewTbl[side][koma - 1] = vn;
                    }
                    vn.setText("" + num);
                } else {
                    if (vi != null) {
                        standView.removeView(vi);
                        standViewTbl[side][koma - 1] = null;
                    }
                    if (vn != null) {
                        standView.removeView(vn);
                        standNumViewTbl[side][koma - 1] = null;
                    }
                }
            }
        }
    }

    /**
     * Brings one view square in line with piece code koma and returns true when a view was added;
     * last asks for the last-move background.
     */
    private boolean drawKoma(int mx, int my, int koma, boolean last) {
        boolean changed = false;
        ImageView orgV = komaViewTbl[my - 1][mx - 1];
        int tb  = GameBoard.tebanOfKoma(koma);
        int km = flipped ? GameBoard.komaFlipTeban(koma) : koma;
        int kmRaw = GameBoard.komaNoTeban(km);
        // Empty square: any old view goes, and with last set a plain colored view tagged 0 marks
        // the square.
        if (koma == 0) {
            if (orgV != null) {
                boardView.removeView(orgV);
                komaViewTbl[my - 1][mx - 1] = null;
            }
            if (last) {
                ImageView v = new ImageView(this);
                v.setBackgroundColor(COLOR_LAST);
                v.setTag(0);
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                        (int) squareW, (int) squareH);
                int xpos = (int) (boardOffsetX + squareW * (mx - 1) + 0.5);
                int ypos = (int) (boardOffsetY + squareH * (my - 1) + 0.5);
                params.leftMargin = xpos;
                params.topMargin = ypos;
                boardView.addView(v, params);
                komaViewTbl[my - 1][mx - 1] = v;
                changed = true;
            }
        } else {
            ImageView v = orgV;
            // The view is rebuilt only when none exists or its tag holds a different piece code,
            // so unchanged squares keep their views across redraws.
            if (v == null || (int)v.getTag() != km) {
                if (orgV != null) {
                    boardView.removeView(orgV);
                    komaViewTbl[my - 1][mx - 1] = null;
                }
                v = new ImageView(this);
                // Side comes from the unflipped code, then is swapped when flipped; kmRaw picks
                // the piece image within that set.
                v.setImageDrawable(komaDrawableTbl[flipped ? 1 - tb : tb][kmRaw]);
                v.setTag(km);
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                        (int) squareW, (int) squareH);
                int xpos = (int) (boardOffsetX + squareW * (mx - 1) + 0.5);
                int ypos = (int) (boardOffsetY + squareH * (my - 1) + 0.5);
                params.leftMargin = xpos;
                params.topMargin = ypos;
                boardView.addView(v, params);
                komaViewTbl[my - 1][mx - 1] = v;
                changed = true;
            }
            // Resets the background each redraw, which also removes a focus highlight left on a
            // kept view.
            if (last) {
                v.setBackgroundColor(COLOR_LAST);
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    v.setBackground(null);
                } else {
                    v.setBackgroundColor(Color.TRANSPARENT);
                }
            }
        }
        return changed;
    }

    private int toViewCoord(int x) {
        return flipped ? 10 - x : x;
    }

    /**
     * Mirrors a coordinate when flipped: 3 becomes 7, 1 and 9 swap, and stand x 0 and 10 swap;
     * applying it twice gives the value back, so it maps both ways.
     */
    private int toBoardCoord(int mx) {
        return flipped ? 10 - mx : mx;
    }

    /**
     * Takes board coordinates; x 0 or 10 is a stand and y the slot index.
     */
    private boolean canGrab(int x, int y) {
        if (x < 0 || y < 0 || x > 10 || y > 9) {
            return false;
        }
        // Even depth is the user's turn (0), odd the other side's (1).
        int teban = board.depth & 1;
        // return false for the other side's hand / board
        if (teban == 1 || (teban == 0 && x == 10) || (teban == 1 && x == 0)) {
            return false;
        }

        if (x == 0 || x == 10) { // own hand
            // Own hand: grabbable when board.at reports a positive value for that stand slot.
            return board.at(x, y) > 0;
        } else {    // board
            int koma = board.at(x, y);
            // Board square: grabbable only when the piece belongs to the side to move.
            return teban == GameBoard.tebanOfKoma(koma);
        }
    }

    /**
     * Takes view coordinates, unlike canGrab; ungrab runs first so at most one highlight shows,
     * and out-of-range squares leave nothing grabbed.
     */
    private void grab(int mx, int my) {
        ungrab();
        if (mx == 0 || mx == 10) {
            if (my < 1 || my > 7) {
                return;
            }
        } else {
            if (mx < 1 || mx > 9 || my < 1 || my > 9) {
                return;
            }
        }

        focus = new int[2];
        focus[0] = mx;
        focus[1] = my;
        ImageView v;
        if (mx == 0 || mx == 10) { // stand
            // mx / 10 turns stand x 0 or 10 into stand table row 0 or 1.
            v = standViewTbl[mx / 10][my - 1];
        } else {
            v = komaViewTbl[my - 1][mx - 1];
        }
        if (v != null) {
            v.setBackgroundColor(COLOR_FOCUS);
        }
    }

    /**
     * Clears the highlight on the grabbed view, if it still exists, and always forgets focus.
     */
    private void ungrab() {
        if (focus != null) {
            int mx = focus[0];
            int my = focus[1];
            ImageView v;
            if (mx == 0 || mx == 10) { // stand
                v = standViewTbl[mx / 10][my - 1];
            } else {
                v = komaViewTbl[my - 1][mx - 1];
            }
            if (v != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    v.setBackground(null);
                } else {
                    v.setBackgroundColor(Color.TRANSPARENT);
                }
            }
        }
        focus = null;
    }

    /**
     * Records the down square in view coordinates and converts it to board coordinates; a stand
     * slot keeps y as is, while board squares mirror both axes.
     */
    private void processTouchDown(int mx, int my) {
        downX = mx;
        downY = my;

        int x, y;
        if (mx == 0 || mx == 10) {
            x = toBoardCoord(mx);
            y = my;
        } else {
            x = toBoardCoord(mx);
            y = toBoardCoord(my);
        }
        // A grab already exists: if this square is not a legal target, the grab is dropped here,
        // so the matching up can grab a new piece instead; e.g. tapping another own piece moves
        // the grab to it.
        if (focus != null) { // if there is any grabbed piece
            int fromX = toBoardCoord(focus[0]);
            // Focus is in view coordinates, so it is converted the same way before asking canPlay.
            int fromY = (fromX == 0 || fromX == 10) ? focus[1] : toBoardCoord(focus[1]);
            int playable = canPlay(fromX, fromY, x, y);
            if (playable == 0) {
                ungrab();
            }
        } else {    // nothing grabbed
            if (canGrab(x, y)) {
                grab(mx, my);
            }
        }
    }

    private void processTouchUp(int mx, int my) {
        // An up is a tap only when it matches the last down square.
        if (mx != downX || my != downY) {
            return; // not comparable down-up
        }
        int x, y;
        if (mx == 0 || mx == 10) {
            x = toBoardCoord(mx);
            y = my;
        } else {
            x = toBoardCoord(mx);
            y = toBoardCoord(my);
        }
        // With nothing grabbed, a tap picks up a grabbable piece; this is also the path that
        // regrabs after processTouchDown dropped an old grab.
        if (focus == null) {
            if (canGrab(x, y)) {
                grab(mx, my);
            }
        } else if (downX != focus[0] || downY != focus[1]) {
            int fromX = toBoardCoord(focus[0]);
            int fromY = (fromX == 0 || fromX == 10) ? focus[1] : toBoardCoord(focus[1]);
            // A stand is never a target, so tapping one leads straight to ungrab below.
            int playable = (mx == 0 || mx == 10) ? 0 : canPlay(fromX, fromY, x, y);
            if (playable != 0) {
                // Code 3 means promotion is optional, so the user chooses in the popup; other
                // nonzero codes make the move at once.
                if (playable == 3) { // promotion?
                    // Low three bits give the piece kind compared with the GameBoard constants;
                    // any kind not listed keeps images 7 and 15.
                    int koma = board.b[fromY][fromX] & 0x07;
                    Drawable notPromoteDrawable = komaDrawableTbl[0][7];
                    Drawable promoteDrawable = komaDrawableTbl[0][15];
                    if (koma == GameBoard.FU) {
                        notPromoteDrawable = komaDrawableTbl[0][1];
                        promoteDrawable = komaDrawableTbl[0][9];
                    } else if (koma == GameBoard.KY) {
                        notPromoteDrawable = komaDrawableTbl[0][2];
                        promoteDrawable = komaDrawableTbl[0][10];
                    } else if (koma == GameBoard.KE) {
                        notPromoteDrawable = komaDrawableTbl[0][3];
                        promoteDrawable = komaDrawableTbl[0][11];
                    } else if (koma == GameBoard.GI) {
                        notPromoteDrawable = komaDrawableTbl[0][4];
                        promoteDrawable = komaDrawableTbl[0][12];
                    } else if (koma == GameBoard.KA) {
                        notPromoteDrawable = komaDrawableTbl[0][6];
                        promoteDrawable = komaDrawableTbl[0][14];
                    }
                    promoteButton.setBackgroundResource(0);
                    notPromoteButton.setBackgroundResource(0);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                        promoteButton.setBackground(promoteDrawable);
                        notPromoteButton.setBackground(notPromoteDrawable);
                    } else {
                        promoteButton.setBackgroundDrawable(promoteDrawable);
                        notPromoteButton.setBackgroundDrawable(notPromoteDrawable);
                    }
                    // set onClickListener
                    final int fx = fromX;
                    final int fromY2 = fromY;
                    final int toX = x;
                    final int toY = y;
                    promoteButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            makeMove(fx, fromY2, toX, toY, 1);
                            promoteButton.setBackgroundResource(0);
                            notPromoteButton.setBackgroundResource(0);
                            promotionPopupDialog.dismiss();
                        }
                    });
                    notPromoteButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            makeMove(fx, fromY2, toX, toY, 0);
                            promoteButton.setBackgroundResource(0);
                            notPromoteButton.setBackgroundResource(0);
                            promotionPopupDialog.dismiss();
                        }
                    });
                    // place the popup dialog
                    Window window = promotionPopupDialog.getWindow();
                    WindowManager.LayoutParams lp = window.getAttributes();
                    lp.gravity = Gravity.CENTER;
                    // Popup center is offset from screen center by the target's distance from view
                    // square 5, so e.g. square 5,5 sits at the center.
                    lp.x = (int) (boardOffsetX + squareW * (mx - 5));
                    lp.y = (int) (boardOffsetY + squareH * (my - 5));
                    promotionPopupDialog.show();
                } else {
                    // Code 1 gives nari 0 and code 2 gives nari 1.
                    int nari = playable - 1; //1 for promotion, 0 for not promotion
                    makeMove(fromX, fromY, x, y, nari);
                }
            }
            // Clears the grab right away, even while the popup is open; the popup buttons use the
            // coordinates captured above.
            ungrab();
        }
    }

    /**
     * Takes board coordinates and returns 0 when the move cannot be made, otherwise the code from
     * komaCanDrop or komaCanGo that processTouchUp reads (3 offers a promotion choice).
     */
    private int canPlay(int fx, int fy, int tx, int ty) {
        if (fx < 0 || fx > 10 || tx < 1 || tx > 9 || ty < 1 || ty > 9) {
            return 0;
        }
        int teban = board.depth & 1;
        if (fx == 0 || fx == 10) { // drops
            // A drop needs a slot 1 to 7 on the mover's own stand, at least one such piece in hand
            // and an empty target.
            if (fy < 1 || fy > 7 || (teban == 0 && fx == 10) || (teban == 1 && fx == 0) || board.standNum(teban, fy) <= 0 || board.at(tx, ty) != 0) {
                return 0;
            }
            return board.komaCanDrop(teban, fy, tx, ty);
        } else { // motions
            if (fx < 1 || fx > 9 || fy < 1 || fy > 9) {
                return 0;
            }
            int koma = board.at(fx, fy);
            // A move needs the mover's own piece on the from square and a target not holding the
            // mover's own piece.
            if (teban == GameBoard.tebanOfKoma(koma) && teban != GameBoard.tebanOfKoma(board.at(tx, ty))) {
                return board.komaCanGo(teban, koma & 0x0F, fx, fy, tx, ty);
            }
        }
        return 0;
    }

    /**
     * Takes board coordinates and nari 0 or 1; each illegal kind checkIllegal reports gets a toast
     * and the position stays.
     */
    private void makeMove(int fx, int fy, int tx, int ty, int nari) {
        // For a drop the piece code is the stand slot index fy.
        int koma = (fx == 0 || fx == 10) ? fy : board.at(fx, fy);
        int illegal = board.checkIllegal(koma, fx, fy, tx, ty, nari);
        if (illegal == GameBoard.MOVE_ILLEGAL_PERPETUAL_CHECK) {
            displayToast(R.string.perpetual_check_is_illegal);
        } else if (illegal == GameBoard.MOVE_ILLEGAL_CHECK_NOT_RESOLVED) {
            displayToast(R.string.check_not_resolved);
        } else if (illegal == GameBoard.MOVE_ILLEGAL_SUICIDE) {
            displayToast(R.string.suicide);
        } else if (illegal == GameBoard.MOVE_ILLEGAL_MATE_UCHIFU) {
            displayToast(R.string.mate_by_pawn_is_illegal);
        } else {
            // A positive node means the tree has this move, so it becomes current; otherwise the
            // move is shown as wrong without touching nodePos.
            int pos = kifTree.nextPosByMove(nodePos, fx, fy, tx, ty, koma, nari);
            if (pos > 0) {
                nodePos = pos;
                userInputMove();
            } else {
                failed();
                userInputIncorrectMove(fx, fy, tx, ty, koma, nari);
            }
        }
    }

    // called when the game tree proceeds automatically
    void computerPlayedMove() {
        enableInput();
        makeBoard();
        drawBoard();
        int nextPos = kifTree.nextPosFromPos(nodePos);
        // The reply has no child, so the line cannot be won from here; the incorrect dialog rolls
        // back two nodes.
        if (nextPos <= 0) { // non-correct variation
            failed();
            displayIncorrect(true);
        }
    }

    void failed() {
    }

    /**
     * Only the two navigation buttons change, so the user cannot go back during the reply's timer.
     */
    void disableInput() {
        kifFirstButton.setEnabled(false);
        kifPrevButton.setEnabled(false);
    }

    void enableInput() {
        kifFirstButton.setEnabled(true);
        kifPrevButton.setEnabled(true);
    }

    /**
     * Draws the user's move, then either schedules the tree's reply or, with no child left,
     * finishes the problem as solved.
     */
    void userInputMove() {
        makeBoard();
        drawBoard();
        final int nextPos = kifTree.nextPosFromPos(nodePos);
        if (nextPos > 0) {
            disableInput();
            // The reply appears 400 ms later; the Timer thread posts it to the Handler made here,
            // so nodePos and the views change on the UI thread.
            long afterDuration = 400;
            final Handler handler = new Handler();
            final Timer timer = new Timer(false);
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    timer.cancel();
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Drops the reply if the screen is closing, so no view work runs on a
                            // finishing activity.
                            if (isFinishing()) {
                                return;
                            }
                            nodePos = nextPos;
                            computerPlayedMove();
                        }
                    });
                }
            }, afterDuration);
        } else {
            // Node with no reply after a correct move: the problem is recorded as solved and its
            // comment shown.
            mainModel.solvedProblem(id);
            displayCorrectWithComment(kifTree.getCommentAt(nodePos), this.level);
        }
    }

    /**
     * Applies the wrong move straight to board rather than the tree, so it is drawn before the
     * incorrect dialog.
     */
    void userInputIncorrectMove(int fx, int fy, int tx, int ty, int koma, int nari) {
        playKomaSound();
        board.makeMove(fx, fy, tx, ty, koma, nari);
        drawBoard();
        displayIncorrect(false);
    }

    /**
     * Full volume both channels, priority 1, no loop, normal rate.
     */
    private void playKomaSound() {
        float vol = 1.0f;
        float pitch = 1.0f;
        soundPool.play(soundPoolMap.get(SE_KOMA_6), vol, vol, 1, 0, pitch);
    }

    private void playCorrectSound() {
        float vol = 1.0f;
        float pitch = 1.0f;
        soundPool.play(soundPoolMap.get(SE_CORRECT), vol, vol, 1, 0, pitch);
    }

    // show the notification
    void displayCorrectWithComment(final String comment, final int level) {
        // Correct sound and dialog wait 800 ms after the final move is drawn.
        long delay = 800;
        final Handler handler = new Handler();
        final ProblemActivity activity = this;
        // Requests an ad on about half of the solves, since the random value under 2 is below 1
        // half the time.
        if (Math.random() * 2 < 1) {
            requestInterstitial();
        }
        final Timer timer = new Timer(false);
        // The correct sound and dialog run 800 ms later on the UI thread, posted through the
        // Handler from the Timer thread, unless the screen has been left by then.
        timer.schedule(new TimerTask() {
            public void run() {
                timer.cancel();
                handler.post(new Runnable() {
                    public void run() {
                        if (isFinishing()) {
                            return;
                        }
                        playCorrectSound();
                        String s = getString(R.string.correct);
                        s = s + "\n\n" + comment;
                        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                        builder.setTitle(R.string.app_name);
                        builder.setMessage(s);
                        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Shows the ad only if the request made above has finished
                                // loading.
                                if (interstitialAd.isLoaded()) {
                                    interstitialAd.show();
                                }
                            }
                        });
                        AlertDialog dialog = builder.create();
                        dialog.show();
                    }
                });
            }
        }, delay);
    }

    /**
     * On OK, rollback steps nodePos back two nodes, past the tree's reply and the user's move;
     * without it nodePos stays. makeBoard then makes the board from the tree at nodePos again,
     * replacing a wrong move userInputIncorrectMove drew.
     */
    void displayIncorrect(final boolean rollback) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setTitle(R.string.app_name);
        alertDialog.setMessage(R.string.incorrect);
        alertDialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                int p;
                if (rollback) {
                    p = kifTree.parentOfPos(nodePos);
                    nodePos = kifTree.parentOfPos(p);
                }
                makeBoard();
                drawBoard();
            }
        });
        alertDialog.create();
        alertDialog.show();
    }

    /**
     * Short toast centered on the screen, used for illegal-move messages.
     */
    protected void displayToast(int stringId) {
        Toast toast = Toast.makeText(this, stringId, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    /**
     * Starts loading a fresh interstitial; displayCorrectWithComment's OK button shows it only
     * once loaded.
     */
    private void requestInterstitial() {
        AdRequest adRequest = new AdRequest.Builder().build();
        interstitialAd.loadAd(adRequest);
    }
}
