package solrerel.tsumego;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.preference.PreferenceManager;
import android.text.Html;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

import jp.co.pelbetor.android.common.DebugLog;
import jp.co.pelbetor.android.common.Utils;
import jp.co.pelbetor.android.server.HttpGetRequestAsync;
import jp.co.pelbetor.android.server.HttpRequestAsync;

import solrerel.tsumego.common.AppGrobals;
import solrerel.tsumego.common.AppUtils;
import solrerel.tsumego.common.Detector;
import solrerel.tsumego.common.DialogHolder;
import solrerel.tsumego.common.GameState;
import solrerel.tsumego.common.PlayGoStatusManager;
import solrerel.tsumego.common.PlayRecord;
import solrerel.tsumego.common.PlayerState;
import solrerel.tsumego.common.StoneInfo;
import solrerel.tsumego.common.StoneState;
import solrerel.tsumego.dialog.ServerErrorDaialog;

/**
 * 碁を打つ処理を実装したView（Custom View）
 *
 */
public class PlayGoView extends FrameLayout {

    /** ダイアログホルダー */
    private DialogHolder mDialogHolder = new DialogHolder();

    /** 盤面（行）数（※10路盤） */
    private final int BOARD_ROW = 10;
    /** 盤面（列）数（※8路盤） */
    private final int BOARD_COL = 8;

    /** コンテキスト */
    private Context context;

    /** ステータス管理 */
    private PlayGoStatusManager statusManager;
    /** 石がおけるかチェッククラス */
    private Detector detector;
    /** 棋譜管理クラス */
    private PlayRecord record;

    /** ピンチイン・アウトしているか否か */
    private boolean isZoommimg = false;
    /** 盤面がスライドされているか否か */
    private boolean isSliding = false;
    /** 盤面リセット中か否か */
    private boolean isBoardResetting = false;
    /** 再生中アニメーションの有無 */
    private boolean isPlayingAnime = false;

    /** 現在のゲーム状態 */
    private GameState currentState = GameState.INIT_BEFORE;
    /** 終了したかどうか */
    protected boolean isEnd = false;
    /** 終了時、正解か誤回答か */
    private boolean isClear = false;

    /** 応手の手 */
    private Point respondPoint = new Point();
    /** 自動解答状態を開始するか待機するか */
    private boolean isAutoAnswerStartWait = false;
    /**
     * Set true only when a get_answer reply is applied. While true, onTouchEvent ignores every
     * touch and startSetStoneAnimation takes its replay branch, which chains into the next
     * replayed move. INIT, ANSWER and the recovery methods clear it, the recovery methods only
     * once the problem has ended.
     */
    protected boolean isAutoAnswer = false;
    /**
     * Holds the two-letter moves of a get_answer reply in play order, one entry per move. It stays
     * null until the first such reply, and the board-reset continuation at 2079 asks the server
     * for the answer only while it is still null.
     */
    private ArrayList<String> autoPoints;
    /** 正解手順表示中か否かの判定フラグ */
    private boolean isConfirmAnswer = false;
    /** 正解の手順に従っているか否かのフラグ */
    private boolean isConfirmCorrectAnswer = false;

    /** 2度付き・ダブルタップ設定の有無 */
    private boolean isDoubleTap = false;
    /** 予約石 */
    private StoneInfo reserveStone = new StoneInfo();
    /** ビットマップ・ダブルタップ石（予約石） */
    private ImageView reserveStoneView;

    /** タップした座標 */
    private Point tapPoint = new Point(-1, -1);
    /** 取り除く石の数 */
    private int removeCount;

    /** コントローラー・ルートコンテンツ */
    private ViewGroup contentView;

    /** 現在までの手順 */
    private StringBuffer moveList = new StringBuffer();
    /** コントローラー */
    private PlayGoActivity parent;
    /** 表示用ディスプレイ幅 */
    private int displayWidth;
    /**
     * 石一個分の幅
     *
     * (displayWidth - displayWidth / col) / (col + 1)で求められる。
     * これをキーにして、ビットマップ石を設定する・アニメーション処理を実施する・などする。
     */
    private int stoneSize;
    /** 盤面の矩形 */
    private Rect boardRect;
    /**
     * 盤外の幅
     * stoneSize * 0.6で求められる
     */
    private int boardInMargin;
    /**
     * 盤面の幅
     * (col * stoneSize) + boardInMargin
     */
    private int boardWidth;
    /**
     * 盤面の縦横比
     * 盤面画像の高さ / 幅で求められる
     */
    private float boardAspect;
    /**
     * 盤面の高さ
     * boardWidth * boardAspectで求められる
     */
    private int boardHeight;

    /** 盤面全体の幅 */
    private int canvasWidth;
    /** 盤面全体の高さ */
    private int canvasHeight;
    /** 盤面 */
    private Bitmap boardBmp;
    /** 盤面 */
    private BitmapDrawable boardBmpd;

    /**
     * Flat initial position with a black plane followed by a white plane, each holding one entry
     * per cell at index row * BOARD_COL + col, where 1 marks a stone. initializeBoard reads the
     * white plane from fixed offset 80, while resetBoard finds it at length / 2. The two agree
     * only when the array has exactly 160 entries.
     */
    private int[] initialize;
    /**
     * Sent as question_id in every server request this view makes (post_answer, get_answer and
     * post_movelist).
     */
    private String questionCd;

    /** 正解手順の開始点を表示するImageView */
    private ImageView correctAnswerStone;
    /** 現在の正解となる座標 */
    private Point correctAnswerPoint = new Point();
    /**
     * Two-letter code of the first correct move, used to place the blinking hint. A correct
     * post_answer result sets it from the first two characters of moveList, and a get_answer reply
     * sets it from the first move. While it is empty, as the constructor leaves it,
     * showCorrectAnswerPoint does nothing.
     */
    private String correctAnswerPointStr;
    /**
     * Set to true when a correct post_answer reply carries a rank different from the one stored in
     * the "rank" preference. Nothing in this class sets it back to false.
     */
    protected boolean isRankup;

    /**
     * コンストラクター
     *
     * @param context コンテキスト
     * @param attrs attributeSet
     * @param defStyle デフォルトスタイル
     */
    public PlayGoView(Context context, AttributeSet attrs, int defStyle) {
        // The superclass must be constructed first. All state below is skipped in the layout
        // editor, where Activity casts and resource decoding are not usable.
        super(context, attrs, defStyle);

        // In edit mode canvasWidth and canvasHeight stay 0, so onMeasure gives the view a zero
        // size there.
        if (!isInEditMode()) {
            // Kept for later casts to Activity and to the AppGrobals application, so this view
            // must be inflated with an Activity context.
            this.context = context;

            // --- 初期化処理
            // ステータス管理クラス生成・初期化・ステータス情報生成・棋譜管理クラス生成
            statusManager = PlayGoStatusManager.getInstance();
            // Creates a grid of 10 rows and 8 columns. Every row loop in this class runs to
            // BOARD_ROW and every column loop to BOARD_COL, in that order.
            statusManager.createStatusBoard(BOARD_ROW, BOARD_COL);
            // Detector and PlayRecord receive the same status manager, so legality checks, capture
            // detection and the move record all act on the board this view draws.
            detector = new Detector(statusManager);
            record = new PlayRecord(statusManager);

            // --- 盤面ビットマップ生成
            boardBmp = BitmapFactory.decodeResource(getResources(), R.drawable.s2_playgo_goban);
            // The bitmap is wrapped so it can be given bounds and used as the view background. It
            // stays referenced until onDestroy recycles it.
            boardBmpd = new BitmapDrawable(getResources(), boardBmp);

            // ディスプレイ幅設定・各種サイズ算出
            displayWidth = ((AppGrobals) ((Activity) context).getApplicationContext()).getMatchSize().x;
            // Worked sizing with a display width of 1080: tmpPadding = 1080 / 8 = 135, stoneSize =
            // (1080 - 135) / 9 = 105, boardInMargin = (int) (105 * 0.6) = 63, boardWidth = 105 * 8
            // + 63 = 903. With a 1000x1250 bitmap, boardAspect = 1.25 and boardHeight = 1128.
            int tmpPadding = displayWidth / BOARD_COL;
            // Integer division floors the cell size, so the board ends up a few pixels narrower
            // than the display; every cell rectangle and animation offset is derived from this
            // value.
            stoneSize = (displayWidth - tmpPadding) / (BOARD_COL + 1);
            // The extra margin is added once to the board width and once into each cell's top
            // edge; it is not added to the left edge.
            boardInMargin = (int) (stoneSize * 0.6);
            boardWidth = (stoneSize * BOARD_COL) + boardInMargin;
            // The height-to-width ratio of the decoded bitmap keeps the board image undistorted
            // when its width is scaled to boardWidth.
            boardAspect = (float) boardBmpd.getBitmap().getHeight()
                    / (float) boardBmpd.getBitmap().getWidth();
            boardHeight = (int) (boardWidth * boardAspect);
            // The canvas is exactly the board, so the centring arithmetic below always yields left
            // = 0 and top = 0, and boardRect spans (0, 0) to (boardWidth, boardHeight).
            canvasWidth = boardWidth;
            canvasHeight = boardHeight;

            // 盤面の座標セット
            boardRect = new Rect();
            // boardRect serves as the touch area for pinch detection and final taps, and its top
            // is added into every cell rectangle in initializeBoard.
            boardRect.left = (canvasWidth - boardWidth) / 2;
            boardRect.top = (canvasHeight - boardHeight) / 2;
            boardRect.right = boardRect.left + boardWidth;
            boardRect.bottom = boardRect.top + boardHeight;

            // ボードBmpDrawableにBounds設定して、ViewのBackGroundDrawableに設定
            boardBmpd.setBounds(boardRect.left, boardRect.top, boardRect.right, boardRect.bottom);
            // Stones are child views drawn over this background. That is why doDraw can rebuild
            // all of them without repainting the board.
            setBackgroundDrawable(boardBmpd);

            // --- ダブルクリック・タップ設定の取得・予約石の各値を設定
            boolean doubleTapFlg = PreferenceManager.getDefaultSharedPreferences(context).getBoolean(
                    "double_tap", false);
            // The "double_tap" preference is read once, here. A change made while this view exists
            // only takes effect on a new PlayGoView.
            if (doubleTapFlg) {
                isDoubleTap = true;
            } else {
                isDoubleTap = false;
            }
            // A position of (-1, -1) means no reservation; every other method tests both
            // coordinates against -1 before touching the reservation. Alpha 255 is the idle value,
            // and a pending reservation uses 127.
            reserveStone.setAlpha(255);
            reserveStone.setPosition(-1, -1);
            reserveStone.setState(StoneState.SPACE);
            // reserveStoneView is only created lazily in doDraw, so at construction it is still
            // null and this branch does nothing.
            if (reserveStoneView != null) {
                reserveStoneView.setImageDrawable(null);
            }

            // --- 正解手順の初期化処理
            correctAnswerPointStr = new String();
        }
    }

    /**
     * ゲーム状態更新処理
     *
     * @param gameState ゲーム状態
     */
    public void updateState(final GameState gameState) {
        // Requests for the state already held are ignored. The INIT, START and TURN_END cases
        // recurse into the next state, which is why the guard does not stop chains such as INIT,
        // START, TURN_START.
        if (currentState != gameState) {
            currentState = gameState;
            switch (currentState) {
            // Starts a problem: clears the end, clear and replay flags, the players, any
            // reservation, moveList and the record. It then falls through START into TURN_START.
            case INIT:
                isEnd = false;
                isClear = false;
                isAutoAnswer = false;
                // ステータス管理の全プレイヤーをリセット、予約石の位置などもリセット
                statusManager.resetPlayer();
                reserveStone.setAlpha(255);
                reserveStone.setPosition(-1, -1);
                reserveStone.setState(StoneState.SPACE);
                if (reserveStoneView != null) {
                    reserveStoneView.setImageDrawable(null);
                }
                // 棋譜をクリア・レコードをデフォルトに変更
                moveList.delete(0, moveList.length());
                // Returns the record to its default after the stones have been stored, since
                // initializeBoard only triggers INIT after both placement passes.
                record.setDefault();
                // After this recursion returns, currentState is TURN_START, not INIT.
                updateState(GameState.START);
                break;

            case START:
                // Resets the turn counter before the first turn begins.
                statusManager.resetTurn();
                updateState(GameState.TURN_START);
                break;

            // Hands the move to the other colour and advances the turn. It is requested at the end
            // of every stone animation that does not end in a capture, and at the end of the last
            // capture fade.
            case TURN_END:
                if (statusManager.getCurrentPlayer() == PlayerState.BLACK) {
                    // 黒が終わったら、白と交代
                    statusManager.changePlayer(PlayerState.WHITE);
                } else {
                    // 白が終わったら、黒と交代
                    statusManager.changePlayer(PlayerState.BLACK);
                }
                // 手数を++、ターンを開始に更新
                statusManager.nextTurn();
                // Leaving currentState at TURN_START lets the next TURN_END request pass the
                // change guard, so every stone placement swaps players exactly once.
                updateState(GameState.TURN_START);
                break;

            // Enters answer-confirmation mode. moveList is emptied so the next placed stone is
            // judged as the first move against correctAnswerPoint. currentState stays ANSWER, so a
            // second updateState(ANSWER) in a row does nothing.
            case ANSWER:
                moveList.delete(0, moveList.length());
                isEnd = false;
                isClear = false;
                isAutoAnswer = false;
                isAutoAnswerStartWait = false;
                isConfirmAnswer = true;
                break;

            // Other states, TURN_START included, are only stored.
            default:
                break;
            }
        }
    }

    /**
     * コンストラクター
     *
     * @param context コンテキスト
     */
    public PlayGoView(Context context) {
        // Delegates to the three-argument constructor, where all initialisation happens.
        this(context, null, 0);
    }

    /**
     * コンストラクター
     *
     * @param context コンテキスト
     * @param attrs attributeSet
     */
    public PlayGoView(Context context, AttributeSet attrs) {
        // Delegates with style 0, so XML inflation also goes through the full setup.
        this(context, attrs, 0);
    }

    // オーバーライドメソッド
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The measured size from super is overridden on every pass by writing the canvas size into
        // the layout params, and the parent's height is forced to the same canvas height.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        getLayoutParams().width = canvasWidth;
        getLayoutParams().height = canvasHeight;
        // Assumes the view is attached to a parent View that has layout params; onMeasure only
        // runs once attached.
        final View parent = (View) getParent();
        parent.getLayoutParams().height = canvasHeight;
        requestLayout();
    }

    /**
     * 終了リスナー
     */
    private OnPlayFinishListener playFinishListener;

    /**
     * Only one listener is kept. It is called without a null check at 1083, 1094 and 1566, so it
     * must be set before a problem can finish.
     */
    public void setOnPlayFinishListener(final OnPlayFinishListener listener) {
        playFinishListener = listener;
    }

    /**
     * 問題を最初からやり直す処理
     */
    public void resetBoard() {
        // 盤面リセット中のフラグをON。ステータス管理から全プレイヤー情報をリセット。棋譜をクリア・
        isBoardResetting = true;
        // Puts players back to their starting state and clears the record before the board cells
        // are compared with the initial position.
        statusManager.resetPlayer();
        record.clearRecord();

        // 「2度付き」設定ONの場合、予約石の各値をクリア。
        if (isDoubleTap) {
            // Clears the reservation only when one exists, so resetting an unreserved board leaves
            // the preview view untouched.
            final int reserveRow = reserveStone.getRow();
            final int reserveCol = reserveStone.getCol();
            if (reserveRow != -1 && reserveCol != -1) {
                reserveStone.setAlpha(255);
                reserveStone.setPosition(-1, -1);
                reserveStone.setState(StoneState.SPACE);
                if (reserveStoneView != null) {
                    reserveStoneView.setImageDrawable(null);
                }
            }
        }

        // 各初期化。各状態から、各ステータスの更新処理を実施
        ((AppGrobals) parent.getApplication()).startServerConnectIndicator(context);
        // blackCount walks the black plane from 0 and whiteCount walks the white plane from length
        // / 2. For cell (2, 3), blackCount is 19 and whiteCount is 99 with a 160-entry array.
        int blackCount = 0;
        int whiteCount = initialize.length / 2;
        // Counts the stones that must fade out. startRemoveStoneAnimation decrements it and
        // continues the reset only when it reaches 0.
        removeCount = 0;
        for (int row = 0; row < BOARD_ROW; row++) {
            for (int col = 0; col < BOARD_COL; col++) {

                // Target state for the cell: both planes 0 gives SPACE, a black 1 gives BLACK (the
                // white plane is then ignored), and otherwise a white 1 gives WHITE.
                StoneState resetState = null;
                final int blackValue = initialize[blackCount];
                final int whiteValue = initialize[whiteCount];
                if (blackValue == 0 && whiteValue == 0) {
                    resetState = StoneState.SPACE;
                } else if (blackValue == 1) {
                    resetState = StoneState.BLACK;
                } else if (whiteValue == 1) {
                    resetState = StoneState.WHITE;
                }

                final StoneInfo info = statusManager.getStone(row, col);

                // A cell already in its target state needs no change; only the two cursors
                // advance.
                if (resetState == info.getState()) {
                    blackCount++;
                    whiteCount++;
                } else if (resetState == StoneState.SPACE && info.getState() != StoneState.SPACE) {
                    // A stone that must disappear is marked for removal, not cleared. doDraw still
                    // draws it and its fade animation clears the cell when done.
                    info.setRemove(true);
                    statusManager.setStone(info, row, col);
                    removeCount++;
                    blackCount++;
                    whiteCount++;
                } else {
                    // Any target other than BLACK, including a null target from array values other
                    // than 0 or 1, is written as WHITE.
                    if (resetState == StoneState.BLACK) {
                        info.setState(StoneState.BLACK);
                    } else {
                        info.setState(StoneState.WHITE);
                    }
                    statusManager.setStone(info, row, col);
                    // Every branch advances both cursors by exactly one, keeping them aligned with
                    // row * BOARD_COL + col.
                    blackCount++;
                    whiteCount++;
                } 
            }
        }

        // 石を描画して以下処理
        doDraw();
        // With removals pending, the rest of the reset is deferred to the end of the last fade,
        // where isBoardResetting routes startRemoveStoneAnimation to its reset branch.
        if (removeCount != 0) {
            // 取れる石があった場合は最初に石を取ってから各種処理を行う
            for (int index = 0; index < getChildCount(); index++) {
                // The cast holds because every child added by this class is an ImageView.
                final ImageView childView = (ImageView) getChildAt(index);
                // Views without a tag, such as the reservation preview, are skipped; stone views
                // carry a Point(col, row) tag from doDraw.
                if (childView.getTag() != null) {
                    final Point point = (Point) childView.getTag();
                    if (statusManager.getStone(point.y, point.x).isRemove()) {
                        // Only stones flagged above fade out. They are looked up with point.y as
                        // the row and point.x as the column.
                        startRemoveStoneAnimation(childView, point.y, point.x);
                    }
                }
            }
            ((AppGrobals) parent.getApplication()).stopServerConnectIndicator(context);
        } else {
            // 盤面リセット中のフラグをオフ。また、各種状態のチェック
            isBoardResetting = false;
            ((AppGrobals) parent.getApplication()).stopServerConnectIndicator(context);
            // With nothing to fade, the reset finishes at once. A pending auto-answer request
            // takes priority over showing the confirmation-mode hint.
            if (isAutoAnswerStartWait) {
                requestGetAnswer();
            } else if (isConfirmAnswer) {
                showCorrectAnswerPoint();
            }
        }
    }

    /**
     * コントローラーからの初期化処理（初期化時に実行）
     *
     * @param parent コントローラー
     * @param initialize 初期体勢
     * @param initPlayer 先攻
     * @param questionCd 問題コード
     */
    public void initializeBoard(final PlayGoActivity parent, final int[] initialize,
            final String questionCd, final PlayerState initPlayer) {

        // 各種初期化。ルートコンテントも正解手順終了時の入力可能フラグ変更用
        this.parent = parent;
        // These references must be set before any touch or reset: resetBoard and the recovery
        // methods use parent, and every request sends questionCd.
        this.questionCd = questionCd;
        // The activity's content root; AppUtils.setAllChildViewEnable toggles its children to lock
        // and unlock input during animations and replays.
        contentView = (ViewGroup) this.parent.findViewById(android.R.id.content);

        // 初期配置・先攻・現在のプレイヤーを設定
        this.initialize = initialize;
        // The first player decides stone colours in the server protocol, the move-letter colour
        // codes and the hint image.
        statusManager.setFirstPlayer(initPlayer);
        statusManager.changePlayer(initPlayer);

        // インデイケータ表示して初期化処理
        ((AppGrobals) parent.getApplication()).startServerConnectIndicator(context);
        // A single counter covers both passes: 0..79 over the black plane, then 80..159 over the
        // white plane.
        int count = 0;
        for (int row = 0; row < BOARD_ROW; row++) {
            for (int col = 0; col < BOARD_COL; col++) {
                final StoneInfo info = new StoneInfo();
                // Only values 0 and 1 create cells; any other value leaves the cell unset in this
                // pass.
                if (initialize[count] == 0) {
                    info.setState(StoneState.SPACE);
                    final Rect rect = new Rect();
                    // Cell rectangles are centred on grid intersections. With stoneSize 105 and
                    // margin 63, cell (0, 0) spans left 52, top 11, right 157, bottom 116, and
                    // each step in column or row shifts it by 105.
                    rect.left = (stoneSize * col) + (stoneSize / 2);
                    rect.top = boardRect.top + (stoneSize * row) + boardInMargin - (stoneSize / 2);
                    rect.right = (stoneSize * (col + 1)) + (stoneSize / 2);
                    rect.bottom = boardRect.top + (stoneSize * (row + 1)) + boardInMargin - (stoneSize / 2);
                    info.setRect(rect);
                    statusManager.setStone(info, row, col);
                } else if (initialize[count] == 1) {
                    info.setState(StoneState.BLACK);
                    final Rect rect = new Rect();
                    rect.left = (stoneSize * col) + (stoneSize / 2);
                    rect.top = boardRect.top + (stoneSize * row) + boardInMargin - (stoneSize / 2);
                    rect.right = (stoneSize * (col + 1)) + (stoneSize / 2);
                    rect.bottom = boardRect.top + (stoneSize * (row + 1)) + boardInMargin - (stoneSize / 2);
                    info.setRect(rect);
                    statusManager.setStone(info, row, col);
                }
                count++;
            }
        }
        // The white pass creates a new StoneInfo for each 1 and replaces the first-pass cell.
        // Cells whose white value is not 1 keep the first-pass info.
        for (int row = 0; row < BOARD_ROW; row++) {
            for (int col = 0; col < BOARD_COL; col++) {
                final StoneInfo info = new StoneInfo();
                // A cell marked 1 in both planes ends up WHITE here, while resetBoard would treat
                // the same cell as BLACK.
                if (initialize[count] == 1) {
                    info.setState(StoneState.WHITE);
                    final Rect rect = new Rect();
                    rect.left = (stoneSize * col) + (stoneSize / 2);
                    rect.top = boardRect.top + (stoneSize * row) + boardInMargin - (stoneSize / 2);
                    rect.right = (stoneSize * (col + 1)) + (stoneSize / 2);
                    rect.bottom = boardRect.top + (stoneSize * (row + 1)) + boardInMargin - (stoneSize / 2);
                    info.setRect(rect);
                    statusManager.setStone(info, row, col);
                }
                count++;
            }
        }

        // 描画処理、インデイケータ非表示、GameState状態を更新
        doDraw();
        ((AppGrobals) parent.getApplication()).stopServerConnectIndicator(context);
        // INIT runs only after all stones are stored and drawn, and it resets players, moveList
        // and the record.
        updateState(GameState.INIT);
    }

    /**
     * Modeの終了処理
     */
    public void onDestroy() {
        // ダイアログの破棄・Drawableクリア・Bitmapの破棄
        mDialogHolder.cleanDialog();
        // Releases the drawable reference before recycling. The recycled bitmap can no longer be
        // drawn, so this view must not be shown after this call.
        boardBmpd = null;
        boardBmp.recycle();
        boardBmp = null;
    }

    // オーバーライドメソッド
    @Override
    @SuppressLint({"deprecation", "ClickableViewAccessibility", "RtlHardcoded"})
    public synchronized boolean onTouchEvent(final MotionEvent event) {

        // Touches are dropped while the view is disabled, while a server request is running,
        // during any stone animation and during an auto-answer replay. The method still returns
        // true in all those cases.
        if (isEnabled()) {
            if (!((AppGrobals)((Activity)context).getApplication()).isServerConnecting()) {
                // サーバーへ接続中でなければこのタッチイベントを受け取る
                if (!isPlayingAnime && !isAutoAnswer) {
                    // Coordinates are relative to this view, matching boardRect and the cell
                    // rectangles.
                    final Point touchPoint = new Point((int) event.getX(), (int) event.getY());
                    // Masking strips the pointer index so that a second finger is reported as
                    // ACTION_POINTER_DOWN.
                    switch (event.getAction() & MotionEvent.ACTION_MASK) {
    
                    case MotionEvent.ACTION_POINTER_DOWN:
                        final Point point0 = new Point((int) event.getX(0), (int) event.getY(0));
                        final Point point1 = new Point((int) event.getX(1), (int) event.getY(1));
                        // A second finger counts as a pinch only when both pointers are inside the
                        // board. The flag then makes the next ACTION_UP clear itself without
                        // placing a stone.
                        if (isInBounds(boardRect, point0) && isInBounds(boardRect, point1)) {
                            isZoommimg = true;
                        }
                        break;
    
                    case MotionEvent.ACTION_DOWN:
                        isInBounds(boardRect, touchPoint);
                        break;
    
                    // Stones are placed only when the finger lifts, never on press or move.
                    case MotionEvent.ACTION_UP:
    
                        if (!isZoommimg && !isSliding) {
                            if (!isZoommimg && !isSliding) {
                                // After a problem has ended (isEnd), taps inside the board are
                                // ignored until a reset or recovery clears the flag.
                                if (!isEnd && isInBounds(boardRect, touchPoint)) {
                                    
                                    // タッチ座標から、プレイヤーなどの状況などから、対象の石をおく(Stone(SPACE)→Stone(xxx))
                                    OUTER: for (int row = 0; row < BOARD_ROW; row++) {
                                        for (int col = 0; col < BOARD_COL; col++) {
                                            if (statusManager.getStone(row, col).getState() == StoneState.SPACE) {
    
                                                Rect rect = statusManager.getStone(row, col).getRect();
                                                // The strict bounds test means a touch exactly on a
                                                // shared edge, such as x = 157 between column 0 and
                                                // column 1 when stoneSize is 105, hits neither cell.
                                                if (isInBounds(rect, touchPoint)) {
    
                                                    // 現在のプレイヤーから置く石の色を決定
                                                    StoneState setState = null;
                                                    // The colour comes from the current player, which
                                                    // TURN_END flips after each stone animation.
                                                    if (statusManager.getCurrentPlayer() == PlayerState.BLACK) {
                                                        setState = StoneState.BLACK;
                                                    } else if (statusManager.getCurrentPlayer() == PlayerState.WHITE) {
                                                        setState = StoneState.WHITE;
                                                    }
    
                                                    // 石を置いてよいか判定
                                                    if (detector.checkLegal(setState, row, col)) {
    
                                                        // 2度付き・ダブルタップ処理
                                                        if (isDoubleTap) {
                                                            // With double tap on, the first tap only reserves a
                                                            // cell, and a second tap on the same cell commits
                                                            // the stone.
                                                            final int reserveRow = reserveStone.getRow();
                                                            final int reserveCol = reserveStone.getCol();
                                                            if (reserveRow == -1 && reserveCol == -1) {
    
                                                                // The reservation is drawn at alpha 127 as a
                                                                // preview; doDraw shows it only while the cell stays
                                                                // empty.
                                                                reserveStone.setAlpha(127);
                                                                reserveStone.setState(setState);
                                                                reserveStone.setPosition(row, col);
    
                                                                doDraw();
                                                            } else if (reserveRow == row && reserveCol == col) {
    
                                                                // Committing records the move before changing the
                                                                // cell state and starting the drop animation. The
                                                                // reservation is then cleared so the next tap starts
                                                                // a new one.
                                                                record.saveRecord(row, col);
                                                                statusManager.getStone(row, col).setState(setState);
                                                                addStoneView(row, col, 0);
    
                                                                reserveStone.setAlpha(255);
                                                                reserveStone.setPosition(-1, -1);
                                                                reserveStone.setState(StoneState.SPACE);
                                                                if (reserveStoneView != null) {
                                                                    reserveStoneView.setImageDrawable(null);
                                                                }
                                                            } else {
    
                                                                // A tap on a different legal cell moves the
                                                                // reservation there instead of placing a stone.
                                                                reserveStone.setAlpha(127);
                                                                reserveStone.setPosition(row, col);
                                                                reserveStone.setState(setState);
                                                                doDraw();
                                                            }
    
                                                        } else {
                                                            // Without double tap, a legal tap commits the stone
                                                            // at once in the same order: record, cell state,
                                                            // then animated view.
                                                            record.saveRecord(row, col);
    
                                                            statusManager.getStone(row, col).setState(setState);
                                                            addStoneView(row, col, 0);
                                                        }
                                                    }
                                                    // The search stops at the first empty cell under the
                                                    // finger even when the move was illegal, so one tap
                                                    // places at most one stone.
                                                    break OUTER;
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        } else {
                            // Ending a pinch or slide: the flags reset here, so this lift places
                            // no stone but the next tap does.
                            isZoommimg = false;
                            isSliding = false;
                        }
                        break;
    
                    case MotionEvent.ACTION_MOVE:
                        // Only single-pointer moves reach the bounds check.
                        if (event.getPointerCount() == 1) {
                            // 盤内判定
                            isInBounds(boardRect, touchPoint);
                        }
                        break;

                    default:
                        break;
                    }
                }
            }
        }
        // Returning true keeps every gesture coming to this view, including the ignored ones.
        return true;
    }

    /**
     * StoneImageViewを生成して追加
     *
     * @param row 行
     * @param col 列
     * @param delayability 停止する時間
     */
    @SuppressLint("RtlHardcoded")
    private void addStoneView(final int row, final int col, final long delayability) {
        // 位置・プレイヤーなどから新たにImageViewを取得・セットして、アニメーションを開始。
        final LayoutParams params = new LayoutParams(statusManager.getStone(row, col).getRect().width(), statusManager
                .getStone(row, col).getRect().height());
        // Top-left gravity makes the margins absolute pixel offsets from the view corner, so the
        // stone view lands on the cell's rectangle.
        params.gravity = Gravity.TOP|Gravity.LEFT;
        params.setMargins(statusManager.getStone(row, col).getRect().left,
                statusManager.getStone(row, col).getRect().top, 0, 0);

        final ImageView stoneView = new ImageView(context);
        if (statusManager.getStone(row, col).getState() == StoneState.BLACK) {
            stoneView.setImageResource(R.drawable.s2_playgo_stone_black);
        } else if (statusManager.getStone(row, col).getState() == StoneState.WHITE) {
            stoneView.setImageResource(R.drawable.s2_playgo_stone_white);
        }
        // The tag stores column in x and row in y. The capture loops read it back as
        // getStone(point.y, point.x).
        stoneView.setTag(new Point(col, row));

        // The view is added before the animation starts. The current player is passed along so the
        // capture score goes to the mover even after TURN_END later flips players.
        addView(stoneView, params);
        startSetStoneAnimation(stoneView, row, col, statusManager.getCurrentPlayer(), delayability);
    }

    /**
     * 描画
     */
    @SuppressLint("RtlHardcoded")
    public void doDraw() {
        // Every child is removed, the reservation preview and the blinking hint included, so
        // showCorrectAnswerPoint must re-add the hint after each redraw.
        removeAllViews();

        // 各値を取得して、以下実行
        for (int row = BOARD_ROW - 1; row >= 0; row--) {
            // Cells are added from the bottom-right corner to the top-left. FrameLayout draws
            // later children on top, so where stone images overlap, upper-left stones cover their
            // neighbours.
            for (int col = BOARD_COL - 1; col >= 0; col--) {
                if (statusManager.getStone(row, col).getState() != StoneState.SPACE) {

                    // layparamsなどから、ScreenRect・画像などをset
                    final LayoutParams params = new LayoutParams(statusManager.getStone(row, col)
                            .getRect().width(), statusManager.getStone(row, col).getRect().height());
                    params.gravity = Gravity.TOP|Gravity.LEFT;
                    params.setMargins(statusManager.getStone(row, col).getRect().left, statusManager
                            .getStone(row, col).getRect().top, 0, 0);
                    
                    final ImageView stoneView = new ImageView(context);
                    if (statusManager.getStone(row, col).getState() == StoneState.BLACK) {
                        stoneView.setImageResource(R.drawable.s2_playgo_stone_black);
                    } else if (statusManager.getStone(row, col).getState() == StoneState.WHITE) {
                        stoneView.setImageResource(R.drawable.s2_playgo_stone_white);
                    }
                    // Only views built here and in addStoneView carry a tag; the capture loops
                    // rely on it to find stones on the board.
                    stoneView.setTag(new Point(col, row));

                    // item値をレイアウトに追加
                    addView(stoneView, params);
                }
            }
        }
        // ダブルタップの場合の、タッチの位置に表示するイメージ
        if (isDoubleTap) {
            // The preview is drawn only for an active reservation whose cell is still empty.
            int reserveRow = reserveStone.getRow();
            int reserveCol = reserveStone.getCol();
            if (reserveRow != -1 && reserveCol != -1) {
                if (statusManager.getStone(reserveRow, reserveCol).getState() == StoneState.SPACE) {

                    final LayoutParams params = new LayoutParams(statusManager.getStone(reserveRow, reserveCol)
                            .getRect().width(), statusManager.getStone(reserveRow, reserveCol).getRect().height());
                    params.gravity = Gravity.TOP|Gravity.LEFT;
                    params.setMargins(statusManager.getStone(reserveRow, reserveCol).getRect().left, statusManager
                            .getStone(reserveRow, reserveCol).getRect().top, 0, 0);

                    // One preview view is reused across redraws; removeAllViews above has already
                    // detached it, so adding it again is valid.
                    if (reserveStoneView == null) {
                        reserveStoneView = new ImageView(context);
                    }
                    if (reserveStone.getState() == StoneState.BLACK) {
                        reserveStoneView.setImageResource(R.drawable.s2_playgo_stone_black);
                    } else if (reserveStone.getState() == StoneState.WHITE) {
                        reserveStoneView.setImageResource(R.drawable.s2_playgo_stone_white);
                    }
                    // Uses the reservation's alpha, which is 127 while a reservation is pending.
                    reserveStoneView.setAlpha(reserveStone.getAlpha());
                    addView(reserveStoneView, params);
                }
            }
        }
    }

    /**
     * 座標が目指す場所か否かをチェック
     *
     * @param rect 座標
     * @param point 目的の座標か
     * @return 目的の位置の判定
     */
    private boolean isInBounds(final Rect rect, final Point point) {
        // Strict comparisons exclude the rectangle's edges. With rect (52, 11, 157, 116), the
        // point (52, 50) is outside and (53, 50) is inside.
        return point.y > rect.top && point.y < rect.bottom && point.x > rect.left
                && point.x < rect.right;
    }

    /**
     * 石を1つ前に戻して各処理
     *
     * recordRecovery関係は1つ前に戻る処理ができます。
     */
    public void recordRecoveryPrev() {
        // 終了状態なら一旦初期化
        if (isEnd) {
            // Undoing after the end re-opens play: taps are accepted again, and the replay and
            // answer-wait flags are dropped.
            isEnd = false;
            isAutoAnswer = false;
            isAutoAnswerStartWait = false;
        }

        // 各状態を整えて
        statusManager.resetPlayer();

        // 2度付き判定・各ステータス処理
        if (isDoubleTap) {
            final int reserveRow = reserveStone.getRow();
            final int reserveCol = reserveStone.getCol();
            if (reserveRow != -1 && reserveCol != -1) {
                reserveStone.setAlpha(255);
                reserveStone.setPosition(-1, -1);
                reserveStone.setState(StoneState.SPACE);
                if (reserveStoneView != null) {
                    reserveStoneView.setImageDrawable(null);
                }
            }
        }

        // In normal play the undo removes the first player's last move together with any reply
        // after it, then resumes the timer that requestPostAnswer paused.
        if (!isConfirmAnswer) {
            if (parent.timer.isPaused()) {
                parent.timer.resume();
            }
            // Scans moveList backwards for the last letter in the first player's case. With "CDef"
            // and a black first player, the scan finds 'D' at i = 2, so delStart = 0, delNum = 4,
            // the whole string is deleted and the turn steps back by 2.
            final int len = moveList.length();
            int delStart = 0;
            int delNum = 0;
            // A black first player's moves are found by upper case, a white first player's by
            // lower case, matching how the replay code reads colours.
            if (statusManager.getFirstPlayer() == PlayerState.BLACK) {
                for (int i = len; i > 0; i--) {
                    if (moveList.substring(i - 1, i).matches("[A-Z]")) {
                        delStart = i - 2;
                        delNum = len - delStart;
                        break;
                    }
                }
            } else {
                for (int i = len; i > 0; i--) {
                    if (moveList.substring(i - 1, i).matches("[a-z]")) {
                        delStart = i - 2;
                        delNum = len - delStart;
                        break;
                    }
                }
            }
            // With no match, delStart and delNum stay 0, nothing is deleted and previousTurn gets
            // 0.
            if (len >= delNum) {
                moveList.delete(delStart, delStart + delNum);
            }
            // Each move is two characters, so delNum / 2 is the number of moves removed.
            statusManager.previousTurn(delNum / 2);

            // The record and the redrawn board are rolled back after moveList and the turn
            // counter, so doDraw shows the restored position.
            record.recoveryPrev();
            doDraw();

        } else {

            // In confirmation mode the undo depends on the path: after a wrong first move it
            // removes the first player's moves, and after a correct one it removes the second
            // player's moves.
            final int len = moveList.length();
            int delStart = 0;
            int delNum = 0;
            String descTxt;
            if (statusManager.getFirstPlayer() == PlayerState.BLACK) {
                // Wrong path with a black first player: deletes from the last upper-case move to
                // the end, the same cut as in normal play.
                if (!isConfirmCorrectAnswer) {
                    for (int i = len; i > 0; i--) {
                        if (moveList.substring(i - 1, i).matches("[A-Z]")) {
                            delStart = i - 2;
                            delNum = len - delStart;
                            break;
                        }
                    }
                    if (len > 0) {
                        // When the string still ends with an upper-case move, the wrong-path
                        // description is shown again.
                        final char lastMoveChar = moveList.substring(len - 1, len).charAt(0);
                        if (Character.isUpperCase(lastMoveChar)) {
                            descTxt = "<font color='blue'>"
                                    + context.getString(R.string.PlayGo_Pandamode_WrongTitleTxt)
                                    + "</font><br>"
                                    + context.getString(R.string.PlayGo_Pandamode_WrongDescTxt);
                            ((TextView) parent.findViewById(R.id.playgo_pandamode_desc_txt))
                                    .setText(Html.fromHtml(descTxt));
                        }
                    }
                } else {
                    // Correct path: the undo first hands the move back to white, then cuts from
                    // the last lower-case move.
                    if (moveList.length() > 2) {
                        statusManager.changePlayer(PlayerState.WHITE);
                        for (int i = len; i > 0; i--) {
                            // For "ABcdEF", the scan hits 'd' at i = 4, giving delStart 2 and
                            // delNum 4; "AB" remains and the turn steps back by 2.
                            if (moveList.substring(i - 1, i).matches("[a-z]")) {
                                delStart = i - 2;
                                delNum = len - delStart;
                                break;
                            }
                        }
                        if (len > 0) {
                            final char lastMoveChar = moveList.substring(len - 1, len).charAt(0);
                            if (Character.isLowerCase(lastMoveChar)) {
                                descTxt = "<font color='red'>"
                                        + context.getString(R.string.PlayGo_Pandamode_CorrectTitleTxt)
                                        + "</font><br>"
                                        + context.getString(R.string.PlayGo_Pandamode_CorrectDescTxt);
                                ((TextView) parent.findViewById(R.id.playgo_pandamode_desc_txt))
                                        .setText(Html.fromHtml(descTxt));
                            }
                        }
                    } else {
                        // With at most one move left, the undo clears players and deletes the
                        // first two characters. On an empty string delNum 2 exceeds len, and the
                        // guard at 891 skips the deletion.
                        statusManager.resetPlayer();
                        delStart = 0;
                        delNum = 2;
                    }
                }
            } else {
                // White first player: the same logic as the black branch above with the letter
                // cases swapped.
                if (!isConfirmCorrectAnswer) {
                    for (int i = len; i > 0; i--) {
                        if (moveList.substring(i - 1, i).matches("[a-z]")) {
                            delStart = i - 2;
                            delNum = len - delStart;
                            break;
                        }
                    }
                    if (len > 0) {
                        final char lastMoveChar = moveList.substring(len - 1, len).charAt(0);
                        if (Character.isLowerCase(lastMoveChar)) {
                            descTxt = "<font color='blue'>"
                                    + context.getString(R.string.PlayGo_Pandamode_WrongTitleTxt)
                                    + "</font><br>"
                                    + context.getString(R.string.PlayGo_Pandamode_WrongDescTxt);
                            ((TextView) parent.findViewById(R.id.playgo_pandamode_desc_txt))
                                    .setText(Html.fromHtml(descTxt));
                        }
                    }
                } else {
                    // Correct path with a white first player: the move goes back to black, and the
                    // cut starts at the last upper-case move.
                    if (moveList.length() > 2) {
                        statusManager.changePlayer(PlayerState.BLACK);
                        for (int i = len; i > 0; i--) {
                            if (moveList.substring(i - 1, i).matches("[A-Z]")) {
                                delStart = i - 2;
                                delNum = len - delStart;
                                break;
                            }
                        }
                        if (len > 0) {
                            final char lastMoveChar = moveList.substring(len - 1, len).charAt(0);
                            if (Character.isUpperCase(lastMoveChar)) {
                                descTxt = "<font color='red'>"
                                        + context.getString(R.string.PlayGo_Pandamode_CorrectTitleTxt)
                                        + "</font><br>"
                                        //CHECKSTYLE:OFF
                                        + context.getString(R.string.PlayGo_Pandamode_CorrectDescTxt);
                                        //CHECKSTYLE:ON
                                ((TextView) parent.findViewById(R.id.playgo_pandamode_desc_txt))
                                        .setText(Html.fromHtml(descTxt));
                            }
                        }
                    } else {
                        // Mirrors 836: at most one move remains, so players are reset and the
                        // first move is dropped.
                        statusManager.resetPlayer();
                        delStart = 0;
                        delNum = 2;
                    }
                }
            }
            // delNum can exceed len only through the fixed value 2 on a string shorter than 2.
            if (len >= delNum) {
                moveList.delete(delStart, delStart + delNum);
            }
            statusManager.previousTurn(delNum / 2);
            record.recoveryPrev();

            doDraw();
            // Once every move is undone, the hint and the top instructions return so the first
            // move can be tried again.
            if (moveList.length() == 0) {
                showCorrectAnswerPoint();
                ((TextView) parent.findViewById(R.id.playgo_pandamode_desc_txt))
                        .setText(R.string.Playgo_Pandamode_TopTxt);
            }

        }

    }

    /**
     * 石を初期配置に戻して各処理
     */
    public void recordRecoveryDefault() {
        // 終了状態なら一旦初期化
        if (isEnd) {
            // Like recordRecoveryPrev, but returns all the way to the initial position: players
            // and turn reset, reservation cleared, timer resumed.
            isEnd = false;
            isAutoAnswer = false;
            isAutoAnswerStartWait = false;
        }

        // 各状態を整えて
        statusManager.resetPlayer();
        statusManager.resetTurn();
        if (isDoubleTap) {
            final int reserveRow = reserveStone.getRow();
            final int reserveCol = reserveStone.getCol();
            if (reserveRow != -1 && reserveCol != -1) {
                reserveStone.setAlpha(255);
                reserveStone.setPosition(-1, -1);
                reserveStone.setState(StoneState.SPACE);
                if (reserveStoneView != null) {
                    reserveStoneView.setImageDrawable(null);
                }
            }
        }
        // The timer is resumed in every mode here, unlike recordRecoveryPrev, which resumes it
        // only outside confirmation mode.
        if (parent.timer.isPaused()) {
            parent.timer.resume();
        }

        // moveList is emptied before the record is restored, so the next move in confirmation mode
        // is judged as a first move.
        moveList.delete(0, moveList.length());
        record.recoveryDefault();
        doDraw();
        // The hint returns only in confirmation mode and only when the restored record reports no
        // moves.
        if (isConfirmAnswer && record.getRecordCount() == 0) {
            showCorrectAnswerPoint();
            ((TextView) parent.findViewById(R.id.playgo_pandamode_desc_txt))
                    .setText(R.string.Playgo_Pandamode_TopTxt);
        }
    }

    /**
     * 座標をアルファベットに変換・初期化
     *
     * @param row 行
     * @param col 列
     * @return アルファベット
     */
    private String movelistValueFromPoint(final int row, final int col) {
        // Colour codes for AppUtils.changePointToAlphabet: 1 for the first player's letters when
        // black goes first, and 2 when white goes first; the responder gets the other code.
        int initPlayerColor = 1;
        int respondColor = 2;
        if (statusManager.getFirstPlayer() == PlayerState.BLACK) {
            initPlayerColor = 1;
            respondColor = 2;
        } else if (statusManager.getFirstPlayer() == PlayerState.WHITE) {
            initPlayerColor = 2;
            respondColor = 1;
        }
        // On the correct confirmation path the code depends on record.getRecordCount(): the
        // initial colour when it is 0, otherwise the responder's. Everywhere else it depends on
        // whose turn it is. Example with a white first player outside confirmation mode: a move by
        // the current first player is encoded with code 2.
        return isConfirmCorrectAnswer ? record.getRecordCount() == 0 ? AppUtils
                .changePointToAlphabet(row, col, initPlayerColor) : AppUtils.changePointToAlphabet(
                row, col, respondColor) : statusManager.getCurrentPlayer() == statusManager
                .getFirstPlayer() ? AppUtils.changePointToAlphabet(row, col, initPlayerColor)
                : AppUtils.changePointToAlphabet(row, col, respondColor);
    }

    /**
     * サーバーへpost_answerを要求して応手を得る
     *
     * @param row 受け取った行
     * @param col 受け取った列
     */
    private void requestPostAnswer(final int row, final int col) {

        // The callback is built before the parameters; its methods run only after execute, by
        // which time the user's move is already appended to moveList.
        final HttpGetRequestAsync request =
            new HttpGetRequestAsync(context.getString(R.string.HttpConnect_ServerUrl),
                    new HttpRequestAsync.AsyncCallback() {

                        // Starts the shared progress indicator; every finish, timeout and cancel
                        // path below stops it.
                        @Override
                        public void onRequestBefore(HttpRequestAsync requestTask) {
                            ((AppGrobals) parent.getApplication()).startServerConnectIndicator(context);
                        }

                        @Override
                        public void onRequestProgressUpdate(int progress) {
                        }

                        @Override
                        public void onRequestFinished(HttpRequestAsync requestTask,
                                boolean isSuccess, String result) {

                            // A failed request, a reply without the END marker, and each nonzero
                            // retcode all route to error dialogs. Only retcode 0 with cmd
                            // post_answer changes the board.
                            if (isSuccess) {
                                // The END check is what treats a reply as complete before it is
                                // parsed into key/value pairs split by CRLF and '='.
                                if (result.contains("END")) {

                                    final HashMap<String, String> dataHolder =
                                        AppUtils.createHashMap(result, "\r\n", "=");
                                    DebugLog.map(dataHolder);

                                    // retcode decides between the game result and the error
                                    // dialogs; errcode is only passed on to the generic error
                                    // dialog.
                                    final int retcode = Integer.parseInt(dataHolder.get("retcode"));
                                    final String errcode = dataHolder.get("errcode");

                                    // cmdに対応して処理を行う
                                    if ("post_answer".equals(dataHolder.get("cmd"))) {
                                        // retcode 0 means the reply carries a result code: 0 means
                                        // play continues with a reply move, 1 to 10 means a
                                        // correct finish, and 11 to 99 means a wrong finish.
                                        if (retcode == 0) {

                                            final int resultKeyword =
                                                Integer.parseInt(dataHolder.get("result"));
                                            // Play continues: the server returns the whole
                                            // sequence, including its reply move.
                                            if (resultKeyword == 0) {
                                                // 正解まで行く道中の応手のとき

                                                final String resPoint = dataHolder.get("movelist");

                                                // 本来の棋譜配列から、応手の手を取得してきて追加
                                                final String newPoint =
                                                    resPoint.replaceFirst(moveList.toString(), "");

                                                // newPoint is what remains of the returned movelist
                                                // after the sent prefix is removed. For moveList
                                                // "CD" and reply "CDef", newPoint is "ef", so
                                                // colPoint is 'e' and rowPoint is 'f'.
                                                final char colPoint = newPoint.charAt(0);
                                                final char rowPoint = newPoint.charAt(1);
                                                // Here respondPoint.x holds the row and
                                                // respondPoint.y the column, the reverse of the
                                                // Point(col, row) tags. The getStone calls below
                                                // follow this order.
                                                respondPoint.x =
                                                    AppUtils.changeAlphabetToPoint(rowPoint, 1, BOARD_ROW,
                                                            BOARD_COL);

                                                respondPoint.y =
                                                    AppUtils.changeAlphabetToPoint(colPoint, 2, BOARD_ROW,
                                                            BOARD_COL);

                                                // The reply is appended before the stone is placed,
                                                // so the next user move is sent after it.
                                                moveList.append(newPoint);

                                                // 攻め手が黒の場合は、受ける手が白
                                                StoneState setState;
                                                // The reply stone always has the first player's
                                                // opposite colour.
                                                if (statusManager.getFirstPlayer() == PlayerState.BLACK) {
                                                    setState = StoneState.WHITE;
                                                } else {
                                                    setState = StoneState.BLACK;
                                                }

                                                // 応手が置けるか判定
                                                if (detector.checkLegal(setState,
                                                        respondPoint.x, respondPoint.y)) {

                                                    // A reply the detector rejects is still kept in
                                                    // moveList but not placed on the board.
                                                    record.saveRecord(respondPoint.x, respondPoint.y);

                                                    statusManager.getStone(respondPoint.x,
                                                            respondPoint.y).setState(setState);
                                                    addStoneView(respondPoint.x, respondPoint.y, 0);
                                                }

                                                // Resumes the timer that requestPostAnswer paused
                                                // after sending.
                                                if (parent.timer.isPaused()) {
                                                    parent.timer.resume();
                                                }

                                            } else if (resultKeyword >= 01 && 10 >= resultKeyword) {
                                                // 正解
                                                record.recordCountUp();

                                                // A correct finish keeps the first two letters of
                                                // moveList, the solver's first move, as the hint for
                                                // confirmation mode.
                                                correctAnswerPointStr =
                                                    moveList.toString().substring(0, 2);

                                                // An empty default means a first-ever rank always
                                                // differs from the server's and sets isRankup.
                                                final String currentRank =
                                                    PreferenceManager.getDefaultSharedPreferences(context).getString("rank",
                                                            "");
                                                // The rank field is comma-separated; elements 1, 2
                                                // and 3 are stored as rank, exp and next_exp, so the
                                                // reply must have at least four elements.
                                                final String[] rankInfo =
                                                    dataHolder.get("rank").split(",");
                                                if (!currentRank.equals(rankInfo[1])) {
                                                    isRankup = true;
                                                }

                                                // commit writes the preferences synchronously before
                                                // the listener is told about the finish.
                                                final SharedPreferences.Editor edit =
                                                    PreferenceManager.getDefaultSharedPreferences(context).edit();
                                                edit.putString("rank", rankInfo[1]);
                                                edit.putString("exp", rankInfo[2]);
                                                edit.putString("next_exp", rankInfo[3]);
                                                edit.commit();

                                                // Ending the problem re-allows input checks and
                                                // marks the board as finished, so onTouchEvent
                                                // rejects further moves.
                                                isPlayingAnime = false;
                                                isEnd = true;
                                                isClear = true;
                                                // Reports success at once; a wrong finish is
                                                // reported through the shared check at 1093.
                                                playFinishListener.OnNormalPlayFinished(true);

                                            } else if (resultKeyword >= 11 && 99 >= resultKeyword) {
                                                // 誤回答
                                                record.recordCountUp();
                                                // A wrong finish only sets the flags here; the
                                                // listener call follows at 1093.
                                                isPlayingAnime = false;
                                                isEnd = true;
                                                isClear = false;
                                            }

                                            // Reports failure only outside confirmation mode and
                                            // only when the problem ended without a clear. A
                                            // continuing reply (result 0) leaves isEnd false and
                                            // reports nothing.
                                            if (isEnd && !isConfirmAnswer && !isClear) {
                                                playFinishListener.OnNormalPlayFinished(false);
                                            }

                                        } else {
                            
                                            // Each known retcode gets its own dialog. The dialog
                                            // is registered with mDialogHolder so onDestroy can
                                            // clean it up, and both buttons lead away from this
                                            // screen.
                                            if (retcode == 1) {
                                                final ServerErrorDaialog dialog =
                                                    new ServerErrorDaialog(context,
                                                            context.getString(R.string.ServerError_UnexpectedError),
                                                            context.getString(R.string.ServerError_ButtonValue_Exit));
                                                mDialogHolder.addDialog(dialog);
                                                dialog.setOnServerErrorActionListener(new ServerErrorDaialog.OnServerErrorActionListener() {
                                                    @Override
                                                    public void ServerErrorSelectPositive(
                                                            ServerErrorDaialog dialog) {
                                                        dialog.dismiss();
                                                        // Exits through AppUtils.sendFinishIntent;
                                                        // cancelling the dialog takes the same path.
                                                        AppUtils.sendFinishIntent(context);
                                                    }

                                                    @Override
                                                    public void ServerErrorSelectCancel(
                                                            ServerErrorDaialog dialog) {
                                                        ServerErrorSelectPositive(dialog);
                                                    }
                                                });
                                                dialog.show();
                                            } else if (retcode == 2) {
                                                // retcode 2 shows the
                                                // ServerError_ThisQuestionPublicExit message and
                                                // returns to QuestionSelectActivity on either
                                                // button.
                                                final ServerErrorDaialog dialog =
                                                    new ServerErrorDaialog(
                                                            context,
                                                            context.getString(R.string.ServerError_ThisQuestionPublicExit),
                                                            context.getString(R.string.ServerError_ButtonValue_ReturnQuestionSelect));
                                                mDialogHolder.addDialog(dialog);
                                                dialog.setOnServerErrorActionListener(new ServerErrorDaialog.OnServerErrorActionListener() {
                                                    @Override
                                                    public void ServerErrorSelectPositive(
                                                            ServerErrorDaialog dialog) {
                                                        dialog.dismiss();
                                                        AppUtils.nextIntent((Activity) context,
                                                                QuestionSelectActivity.class, true);
                                                    }

                                                    @Override
                                                    public void ServerErrorSelectCancel(
                                                            ServerErrorDaialog dialog) {
                                                        ServerErrorSelectPositive(dialog);
                                                    }
                                                });
                                                dialog.show();
                                            } else if (retcode == 3) {
                                                // retcode 3 is the one dialog with two destinations:
                                                // the positive button opens PurchaseActivity and
                                                // cancelling returns to QuestionSelectActivity.
                                                final ServerErrorDaialog dialog =
                                                    new ServerErrorDaialog(context,
                                                            context.getString(R.string.ServerError_PremiumPeriodEnded),
                                                            context.getString(R.string.ServerError_ButtonValue_PurchasePremium),
                                                            context.getString(R.string.ServerError_ButtonValue_ReturnQuestionSelect));
                                                mDialogHolder.addDialog(dialog);
                                                dialog.setOnServerErrorActionListener(new ServerErrorDaialog.OnServerErrorActionListener() {
                                                    @Override
                                                    public void ServerErrorSelectPositive(
                                                            ServerErrorDaialog dialog) {
                                                        dialog.dismiss();
                                                        AppUtils.nextIntent((Activity) context,
                                                                PurchaseActivity.class, true);
                                                    }

                                                    @Override
                                                    public void ServerErrorSelectCancel(
                                                            ServerErrorDaialog dialog) {
                                                        dialog.dismiss();
                                                        AppUtils.nextIntent((Activity) context,
                                                                QuestionSelectActivity.class, true);
                                                    }
                                                });
                                                dialog.show();
                                            } else if (retcode == 4) {
                                                // retcodes 4, 11, 12 and 13 repeat the retcode 1
                                                // dialog: unexpected-error text and an exit on
                                                // either button.
                                                final ServerErrorDaialog dialog =
                                                    new ServerErrorDaialog(context,
                                                            context.getString(R.string.ServerError_UnexpectedError),
                                                            context.getString(R.string.ServerError_ButtonValue_Exit));
                                                mDialogHolder.addDialog(dialog);
                                                dialog.setOnServerErrorActionListener(new ServerErrorDaialog.OnServerErrorActionListener() {
                                                    @Override
                                                    public void ServerErrorSelectPositive(
                                                            ServerErrorDaialog dialog) {
                                                        dialog.dismiss();
                                                        AppUtils.sendFinishIntent(context);
                                                    }

                                                    @Override
                                                    public void ServerErrorSelectCancel(
                                                            ServerErrorDaialog dialog) {
                                                        ServerErrorSelectPositive(dialog);
                                                    }
                                                });
                                                dialog.show();
                                            } else if (retcode == 11) {
                                                final ServerErrorDaialog dialog =
                                                    new ServerErrorDaialog(context,
                                                            context.getString(R.string.ServerError_UnexpectedError),
                                                            context.getString(R.string.ServerError_ButtonValue_Exit));
                                                mDialogHolder.addDialog(dialog);
                                                dialog.setOnServerErrorActionListener(new ServerErrorDaialog.OnServerErrorActionListener() {
                                                    @Override
                                                    public void ServerErrorSelectPositive(
                                                            ServerErrorDaialog dialog) {
                                                        dialog.dismiss();
                                                        AppUtils.sendFinishIntent(context);
                                                    }

                                                    @Override
                                                    public void ServerErrorSelectCancel(
                                                            ServerErrorDaialog dialog) {
                                                        ServerErrorSelectPositive(dialog);
                                                    }
                                                });
                                                dialog.show();
                                            } else if (retcode == 12) {
                                                final ServerErrorDaialog dialog =
                                                    new ServerErrorDaialog(context,
                                                            context.getString(R.string.ServerError_UnexpectedError),
                                                            context.getString(R.string.ServerError_ButtonValue_Exit));
                                                mDialogHolder.addDialog(dialog);
                                                dialog.setOnServerErrorActionListener(new ServerErrorDaialog.OnServerErrorActionListener() {
                                                    @Override
                                                    public void ServerErrorSelectPositive(
                                                            ServerErrorDaialog dialog) {
                                                        dialog.dismiss();
                                                        AppUtils.sendFinishIntent(context);
                                                    }

                                                    @Override
                                                    public void ServerErrorSelectCancel(
                                                            ServerErrorDaialog dialog) {
                                                        ServerErrorSelectPositive(dialog);
                                                    }
                                                });
                                                dialog.show();
                                            } else if (retcode == 13) {
                                                final ServerErrorDaialog dialog =
                                                    new ServerErrorDaialog(context,
                                                            context.getString(R.string.ServerError_UnexpectedError),
                                                            context.getString(R.string.ServerError_ButtonValue_Exit));
                                                mDialogHolder.addDialog(dialog);
                                                dialog.setOnServerErrorActionListener(new ServerErrorDaialog.OnServerErrorActionListener() {
                                                    @Override
                                                    public void ServerErrorSelectPositive(
                                                            ServerErrorDaialog dialog) {
                                                        dialog.dismiss();
                                                        AppUtils.sendFinishIntent(context);
                                                    }

                                                    @Override
                                                    public void ServerErrorSelectCancel(
                                                            ServerErrorDaialog dialog) {
                                                        ServerErrorSelectPositive(dialog);
                                                    }
                                                });
                                                dialog.show();
                                            } else if (retcode == 81) {
                                                // retcode 81 shows the
                                                // ServerError_TsumegoProcessNotRunningError text and
                                                // returns to TitleActivity.
                                                final ServerErrorDaialog dialog =
                                                    new ServerErrorDaialog(
                                                            context,
                                                            context.getString(R.string.ServerError_TsumegoProcessNotRunningError),
                                                            context.getString(R.string.ServerError_ButtonValue_ReturnTop));
                                                mDialogHolder.addDialog(dialog);
                                                dialog.setOnServerErrorActionListener(new ServerErrorDaialog.OnServerErrorActionListener() {
                                                    @Override
                                                    public void ServerErrorSelectPositive(
                                                            ServerErrorDaialog dialog) {
                                                        dialog.dismiss();
                                                        AppUtils.nextIntent((Activity) context,
                                                                TitleActivity.class, true);
                                                    }

                                                    @Override
                                                    public void ServerErrorSelectCancel(
                                                            ServerErrorDaialog dialog) {
                                                        ServerErrorSelectPositive(dialog);
                                                    }
                                                });
                                                dialog.show();
                                            } else if (retcode == 82) {
                                                // retcodes 82 and 83 show the same maintenance text
                                                // and both return to TitleActivity.
                                                final ServerErrorDaialog dialog =
                                                    new ServerErrorDaialog(
                                                            context,
                                                            context.getString(R.string.ServerError_TsumegoProcessMaintenanceMode),
                                                            context.getString(R.string.ServerError_ButtonValue_ReturnTop));
                                                mDialogHolder.addDialog(dialog);
                                                dialog.setOnServerErrorActionListener(new ServerErrorDaialog.OnServerErrorActionListener() {
                                                    @Override
                                                    public void ServerErrorSelectPositive(
                                                            ServerErrorDaialog dialog) {
                                                        dialog.dismiss();
                                                        AppUtils.nextIntent((Activity) context,
                                                                TitleActivity.class, true);
                                                    }

                                                    @Override
                                                    public void ServerErrorSelectCancel(
                                                            ServerErrorDaialog dialog) {
                                                        ServerErrorSelectPositive(dialog);
                                                    }
                                                });
                                                dialog.show();
                                            } else if (retcode == 83) {
                                                final ServerErrorDaialog dialog =
                                                    new ServerErrorDaialog(
                                                            context,
                                                            context.getString(R.string.ServerError_TsumegoProcessMaintenanceMode),
                                                            context.getString(R.string.ServerError_ButtonValue_ReturnTop));
                                                mDialogHolder.addDialog(dialog);
                                                dialog.setOnServerErrorActionListener(new ServerErrorDaialog.OnServerErrorActionListener() {
                                                    @Override
                                                    public void ServerErrorSelectPositive(
                                                            ServerErrorDaialog dialog) {
                                                        dialog.dismiss();
                                                        AppUtils.nextIntent((Activity) context,
                                                                TitleActivity.class, true);
                                                    }

                                                    @Override
                                                    public void ServerErrorSelectCancel(
                                                            ServerErrorDaialog dialog) {
                                                        ServerErrorSelectPositive(dialog);
                                                    }
                                                });
                                                dialog.show();
                                            } else {
                                                // Any other nonzero retcode goes to the shared
                                                // AppUtils error dialog with the server's retcode
                                                // and errcode; both branches pass the same
                                                // arguments.
                                                if (retcode < 0) {
                                                    AppUtils.createServerErrorDialog(
                                                            context,
                                                            requestTask,
                                                            retcode,
                                                            errcode,
                                                            false,
                                                            false,
                                                            false, 
                                                            mDialogHolder);
                                                } else {
                                                    AppUtils.createServerErrorDialog(
                                                            context,
                                                            requestTask,
                                                            retcode,
                                                            errcode,
                                                            false,
                                                            false,
                                                            false,
                                                            mDialogHolder);
                                                }
                                            }
                                        }
                                    }
                                } else {
                                    // A reply without the END marker uses code -100 with the sixth
                                    // argument set to true.
                                    AppUtils.createServerErrorDialog(context, requestTask, -100, null,
                                        false, true, false, mDialogHolder);
                                }
                            } else {
                                // A failed request uses code -100 with the fifth argument set to
                                // true instead.
                                AppUtils.createServerErrorDialog(context, requestTask, -100, null,
                                    true, false, false, mDialogHolder);
                            }

                            ((AppGrobals) ((Activity) context).getApplication()).stopServerConnectIndicator(context);
                        }

                        // A timeout stops the indicator before showing the -100 dialog with the
                        // seventh argument set to true.
                        @Override
                        public void onRequestTimeOut(HttpRequestAsync requestTask) {
                            ((AppGrobals) ((Activity) context).getApplication()).stopServerConnectIndicator(context);
                            AppUtils.createServerErrorDialog(context, requestTask, -100, null,
                                false, false, true, mDialogHolder);
                        }

                        // Cancellation only stops the indicator; no dialog appears and the board
                        // is left as it is.
                        @Override
                        public void onRequestCancelled(HttpRequestAsync requestTask) {
                            ((AppGrobals) ((Activity) context).getApplication()).stopServerConnectIndicator(context);
                        }
                    });

        // The user's move joins moveList before sending, so the server always receives the full
        // sequence ending with this move.
        moveList.append(movelistValueFromPoint(row, col));
        request.addRequestParam("cmd", "post_answer");
        request.addRequestParam("sqn", AppUtils.createSqnKey(context));
        request.addRequestParam("userkey", PreferenceManager.getDefaultSharedPreferences(context)
                .getString("userkey", ""));
        request.addRequestParam("termkey", AppUtils.getAndroidUID(context));
        request.addRequestParam("question_id", questionCd);
        request.addRequestParam("movelist", moveList.toString());
        // Elapsed seconds are read from the activity's timer before it is paused below.
        request.addRequestParam("time", String.valueOf(parent.timer.getCountTimeSec()));
        // stone_color is 0 when black moves first and 1 otherwise.
        if (statusManager.getFirstPlayer() == PlayerState.BLACK) {
            request.addRequestParam("stone_color", String.valueOf(0));
        } else {
            request.addRequestParam("stone_color", String.valueOf(1));
        }
        request.execute();
        // The timer is paused right after execute and resumed only when a reply move arrives
        // (1053) or by the recovery methods.
        parent.timer.pause();

    }

    /**
     * 自動解答開始
     */
    public void setAutoAnswerStartWait() {
        // Only sets the flag. resetBoard, or the end of its fades, then sends get_answer once the
        // board is back at the initial position.
        isAutoAnswerStartWait = true;
    }

    /**
     * サーバーへget_answerを要求して正解手順を得る
     */
    private void requestGetAnswer() {

        // Same reply handling as post_answer, but success means starting a replay of the answer
        // sequence rather than placing a single reply.
        final HttpGetRequestAsync request = new HttpGetRequestAsync(context.getString(R.string.HttpConnect_ServerUrl), new HttpRequestAsync.AsyncCallback() {
            @Override
            public void onRequestBefore(HttpRequestAsync requestTask) {
                ((AppGrobals) parent.getApplication()).startServerConnectIndicator(context);
            }

            @Override
            public void onRequestProgressUpdate(int progress) {
            }

            @Override
            public void onRequestFinished(HttpRequestAsync requestTask, boolean isSuccess, String result) {
                if (isSuccess) {
                    if (result.contains("END")) {
                        final HashMap<String, String> dataHolder = AppUtils.createHashMap(result, "\r\n", "=");

                        final int retcode = Integer.parseInt(dataHolder.get("retcode"));
                        final String errcode = dataHolder.get("errcode");

                        // cmdに対応して処理を行う。
                        if (retcode == 0) {
                            // A reply with retcode 0 but a different cmd is ignored, though the
                            // indicator is still stopped at the end.
                            if ("get_answer".equals(dataHolder.get("cmd"))) {
                                // Entering replay mode blocks touches (see onTouchEvent) and
                                // switches startSetStoneAnimation to its replay branch.
                                isAutoAnswer = true;
                                isEnd = false;
                                isClear = false;
                                final String answerMovelist = dataHolder.get("movelist");
                                // Integer division splits the sequence into two-letter moves;
                                // "ABcdE" yields ["AB", "cd"] and the trailing 'E' is dropped.
                                final int pointNum = answerMovelist.length() / 2;
                                autoPoints = new ArrayList<String>(pointNum);
                                for (int i = 0; i < pointNum; i++) {
                                    final String move = answerMovelist.substring(i * 2, (i * 2) + 2);
                                    autoPoints.add(move);
                                    // The first answer move also becomes the hint for later
                                    // confirmation-mode play.
                                    if (i == 0) {
                                        correctAnswerPointStr = move;
                                    }
                                }
                                // moveList is replaced by the full answer so the text and the
                                // replayed board tell the same sequence.
                                moveList.delete(0, moveList.length());
                                moveList.append(answerMovelist);
                                // Starts the replay with the first move; each following move is
                                // started by the end of the previous stone's animation.
                                checkAndPlayAutoAnswer();

                                // インジケーター停止、childViewのタッチ無効にする、入力エレメントにてフラグを変更
                                ((AppGrobals) parent.getApplication()).stopServerConnectIndicator(context);
                                // All content inputs stay disabled during the replay.
                                // checkAndPlayAutoAnswer re-enables them when autoPoints is empty,
                                // though the stone animations also toggle them along the way.
                                AppUtils.setAllChildViewEnable(contentView, false);
                                ((AppGrobals) parent.getApplication()).setInputEnable(false);
                            }

                        } else {
                            // Error handling mirrors requestPostAnswer for retcodes 1 to 4; other
                            // codes, including 11 to 83, go to the shared AppUtils dialog.
                            if (retcode == 1) {
                                final ServerErrorDaialog dialog = new ServerErrorDaialog(context, context.getString(R.string.ServerError_UnexpectedError), context.getString(R.string.ServerError_ButtonValue_Exit));
                                mDialogHolder.addDialog(dialog);
                                dialog.setOnServerErrorActionListener(new ServerErrorDaialog.OnServerErrorActionListener() {
                                    @Override
                                    public void ServerErrorSelectPositive(ServerErrorDaialog dialog) {
                                        dialog.dismiss();
                                        AppUtils.sendFinishIntent(context);
                                    }

                                    @Override
                                    public void ServerErrorSelectCancel(ServerErrorDaialog dialog) {
                                        ServerErrorSelectPositive(dialog);
                                    }
                                });
                                dialog.show();
                            } else if (retcode == 2) {
                                final ServerErrorDaialog dialog = new ServerErrorDaialog(context, context.getString(R.string.ServerError_ThisQuestionPublicExit), context.getString(R.string.ServerError_ButtonValue_ReturnQuestionSelect));
                                mDialogHolder.addDialog(dialog);
                                dialog.setOnServerErrorActionListener(new ServerErrorDaialog.OnServerErrorActionListener() {
                                    @Override
                                    public void ServerErrorSelectPositive(ServerErrorDaialog dialog) {
                                        dialog.dismiss();
                                        AppUtils.nextIntent((Activity) context, QuestionSelectActivity.class, true);
                                    }

                                    @Override
                                    public void ServerErrorSelectCancel(ServerErrorDaialog dialog) {
                                        ServerErrorSelectPositive(dialog);
                                    }
                                });
                                dialog.show();
                            } else if (retcode == 3) {
                                final ServerErrorDaialog dialog = new ServerErrorDaialog(context, context.getString(R.string.ServerError_PremiumPeriodEnded), context.getString(R.string.ServerError_ButtonValue_PurchasePremium), context.getString(R.string.ServerError_ButtonValue_ReturnQuestionSelect));
                                mDialogHolder.addDialog(dialog);
                                dialog.setOnServerErrorActionListener(new ServerErrorDaialog.OnServerErrorActionListener() {
                                    @Override
                                    public void ServerErrorSelectPositive(ServerErrorDaialog dialog) {
                                        dialog.dismiss();
                                        AppUtils.nextIntent((Activity) context, PurchaseActivity.class, true);
                                    }

                                    @Override
                                    public void ServerErrorSelectCancel(ServerErrorDaialog dialog) {
                                        dialog.dismiss();
                                        AppUtils.nextIntent((Activity) context, QuestionSelectActivity.class, true);
                                    }
                                });
                                dialog.show();
                            } else if (retcode == 4) {
                                final ServerErrorDaialog dialog = new ServerErrorDaialog(context, context.getString(R.string.ServerError_UnexpectedError), context.getString(R.string.ServerError_ButtonValue_Exit));
                                mDialogHolder.addDialog(dialog);
                                dialog.setOnServerErrorActionListener(new ServerErrorDaialog.OnServerErrorActionListener() {
                                    @Override
                                    public void ServerErrorSelectPositive(ServerErrorDaialog dialog) {
                                        dialog.dismiss();
                                        AppUtils.sendFinishIntent(context);
                                    }

                                    @Override
                                    public void ServerErrorSelectCancel(ServerErrorDaialog dialog) {
                                        ServerErrorSelectPositive(dialog);
                                    }
                                });
                                dialog.show();
                            } else {
                                if (retcode < 0) {
                                    AppUtils.createServerErrorDialog(context, requestTask, retcode, errcode, false, false, false, mDialogHolder);
                                } else {
                                    AppUtils.createServerErrorDialog(context, requestTask, retcode, errcode, false, false, false, mDialogHolder);
                                }
                            }
                        }
                    } else {
                        // Same -100 handling as in requestPostAnswer for a reply without the END
                        // marker.
                        AppUtils.createServerErrorDialog(context, requestTask, -100, null, false, true, false, mDialogHolder);
                    }
                } else {
                    AppUtils.createServerErrorDialog(context, requestTask, -100, null, true, false, false, mDialogHolder);
                }

                ((AppGrobals) ((Activity) context).getApplication()).stopServerConnectIndicator(context);
            }

            @Override
            public void onRequestTimeOut(HttpRequestAsync requestTask) {
                ((AppGrobals) ((Activity) context).getApplication()).stopServerConnectIndicator(context);
                // A timeout stops the indicator and shows the timeout variant of the error dialog.
                AppUtils.createServerErrorDialog(context, requestTask, -100, null, false, false, true, mDialogHolder);
            }

            @Override
            public void onRequestCancelled(HttpRequestAsync requestTask) {
                ((AppGrobals) ((Activity) context).getApplication()).stopServerConnectIndicator(context);
            }
        });

        // get_answer sends no movelist, so the server returns the whole answer regardless of what
        // was played.
        request.addRequestParam("cmd", "get_answer");
        request.addRequestParam("sqn", AppUtils.createSqnKey(context));
        request.addRequestParam("userkey", PreferenceManager.getDefaultSharedPreferences(context).getString("userkey", ""));
        request.addRequestParam("termkey", AppUtils.getAndroidUID(context));
        request.addRequestParam("question_id", questionCd);
        request.execute();
        // The timer is paused here and is not resumed by the replay itself.
        parent.timer.pause();
    }

    /**
     * 自動解答の手順から次の一手を取り出して配置する
     */
    private void checkAndPlayAutoAnswer() {
        // get_answerのmovelistから一手ずつ配置。
        if (isAutoAnswer) {
            // Does nothing outside replay mode or before any answer has arrived.
            if (autoPoints != null) {

                // 自動解答が終わったら終了状態に設定・情報アップデート・終了をリスナーへ通知
                if (autoPoints.size() == 0) {
                    // With no moves left the replay ends: isEnd is set, input is unlocked, and the
                    // listener is notified.
                    record.recordCountUp();
                    isPlayingAnime = false;
                    isEnd = true;
                    AppUtils.setAllChildViewEnable(contentView, true);
                    playFinishListener.OnAutoAnswerPlayFinished();
                }

                // 自動解答の手が残っていれば
                else {
                    // The next move is taken from autoPoints; the list must shrink with each call
                    // for the empty branch above to be reached.
                    final String move = (String) Utils.shiftArrayList(autoPoints);
                    if (move != null) {

                        // Letter 0 is the column and letter 1 the row, the same layout the server
                        // uses in its replies.
                        final char colMove = move.charAt(0);
                        final char rowMove = move.charAt(1);

                        StoneState setState = null;
                        // Both letters upper case means black, both lower case means white; a
                        // mixed-case move leaves setState null.
                        if (Character.isUpperCase(rowMove) && Character.isUpperCase(colMove)) {
                            setState = StoneState.BLACK;
                        } else if (Character.isLowerCase(rowMove) && Character.isLowerCase(colMove)) {
                            setState = StoneState.WHITE;
                        }

                        Point position = new Point();
                        // Here position.x is the column and position.y the row, the reverse of
                        // respondPoint in the server handlers, so the calls below pass y first.
                        position.x = AppUtils.changeAlphabetToPoint(colMove, 2, BOARD_ROW, BOARD_COL);
                        position.y = AppUtils.changeAlphabetToPoint(rowMove, 1, BOARD_ROW, BOARD_COL);

                        // When checkLegal rejects the move, no view is added, so no animation
                        // callback follows and the replay does not continue from here.
                        if (detector.checkLegal(setState, position.y, position.x)) {
                            record.saveRecord(position.y, position.x);

                            statusManager.getStone(position.y, position.x).setState(setState);
                            // The replayed stone follows the same path as a played one; its
                            // animation end plays the next move.
                            addStoneView(position.y, position.x, 500);
                        }
                    }
                }
            }
        }
    }

    /**
     * サーバーへpost_moveListを要求して応手を得る
     *
     * @param row 受け取った行
     * @param col 受け取った列
     */
    private void requestPostMoveList(final int row, final int col) {
        // Used only in confirmation mode. The server answers a move sequence with its next move or
        // an end result, and this view keeps no score or timer for it.
        final HttpGetRequestAsync request = new HttpGetRequestAsync(context.getString(R.string.HttpConnect_ServerUrl), new HttpRequestAsync.AsyncCallback() {
            @Override
            public void onRequestBefore(HttpRequestAsync requestTask) {
                ((AppGrobals) parent.getApplication()).startServerConnectIndicator(context);
            }

            @Override
            public void onRequestProgressUpdate(int progress) {
            }

            @Override
            public void onRequestFinished(HttpRequestAsync requestTask, boolean isSuccess, String result) {
                if (isSuccess) {
                    if (result.contains("END")) {
                        final HashMap<String, String> dataHolder = AppUtils.createHashMap(result, "\r\n", "=");

                        final int retcode = Integer.parseInt(dataHolder.get("retcode"));
                        final String errcode = dataHolder.get("errcode");

                        if ("post_movelist".equals(dataHolder.get("cmd"))) {
                            if (retcode == 0) {
                                final int resultKeyword = Integer.parseInt(dataHolder.get("result"));

                                // result 0 means the server returned the next move; any positive
                                // result ends the sequence.
                                if (resultKeyword == 0) {
                                    // 正解まで行く道中の応手のとき

                                    final String resPoint = dataHolder.get("movelist");

                                    // Same prefix strip as in requestPostAnswer: for moveList
                                    // "ABcd" and reply "ABcdEF", newPoint is "EF".
                                    final String newPoint = resPoint.replaceFirst(moveList.toString(), "");

                                    final char colPoint = newPoint.charAt(0);
                                    final char rowPoint = newPoint.charAt(1);
                                    // As in requestPostAnswer, respondPoint.x takes the row letter
                                    // and respondPoint.y the column letter.
                                    respondPoint.x = AppUtils.changeAlphabetToPoint(rowPoint, 1, BOARD_ROW, BOARD_COL);

                                    respondPoint.y = AppUtils.changeAlphabetToPoint(colPoint, 2, BOARD_ROW, BOARD_COL);

                                    moveList.append(newPoint);

                                    // Unlike requestPostAnswer, the reply is recorded and placed
                                    // without a legality check.
                                    record.saveRecord(respondPoint.x, respondPoint.y);

                                    StoneState setState = null;
                                    // The colour comes from the letter case, not from the first
                                    // player, so the server decides which side it played.
                                    if (Character.isUpperCase(rowPoint) && Character.isUpperCase(colPoint)) {
                                        setState = StoneState.BLACK;
                                    } else if (Character.isLowerCase(rowPoint) && Character.isLowerCase(colPoint)) {
                                        setState = StoneState.WHITE;
                                    }
                                    statusManager.getStone(respondPoint.x, respondPoint.y).setState(setState);
                                    addStoneView(respondPoint.x, respondPoint.y, 0);
                                } else if (resultKeyword > 0) {
                                    // 手順終了
                                    record.recordCountUp();
                                    // The closing text depends on which path the user took:
                                    // following the correct first move or not.
                                    if (isConfirmCorrectAnswer) {
                                        ((TextView) parent.findViewById(R.id.playgo_pandamode_desc_txt)).setText(R.string.PlayGo_Pandamode_CorrectResultTxt);
                                    } else {
                                        ((TextView) parent.findViewById(R.id.playgo_pandamode_desc_txt)).setText(R.string.PlayGo_Pandamode_WrongResultTxt);
                                    }
                                    // Unlocks the content inputs; moves stay blocked by isEnd
                                    // until a recovery method clears it.
                                    isEnd = true;
                                    AppUtils.setAllChildViewEnable(contentView, true);
                                }

                                // エラー発生時
                            } else {
                                // Error dialogs mirror requestPostAnswer, including retcodes 11,
                                // 12 and 81 to 83; retcodes 4 and 13 fall through to the shared
                                // AppUtils dialog.
                                if (retcode == 1) {
                                    final ServerErrorDaialog dialog = new ServerErrorDaialog(context, context.getString(R.string.ServerError_UnexpectedError), context.getString(R.string.ServerError_ButtonValue_Exit));
                                    mDialogHolder.addDialog(dialog);
                                    dialog.setOnServerErrorActionListener(new ServerErrorDaialog.OnServerErrorActionListener() {
                                        @Override
                                        public void ServerErrorSelectPositive(ServerErrorDaialog dialog) {
                                            dialog.dismiss();
                                            AppUtils.sendFinishIntent(context);
                                        }

                                        @Override
                                        public void ServerErrorSelectCancel(ServerErrorDaialog dialog) {
                                            ServerErrorSelectPositive(dialog);
                                        }
                                    });
                                    dialog.show();
                                } else if (retcode == 2) {
                                    final ServerErrorDaialog dialog = new ServerErrorDaialog(context, context.getString(R.string.ServerError_ThisQuestionPublicExit), context.getString(R.string.ServerError_ButtonValue_ReturnQuestionSelect));
                                    mDialogHolder.addDialog(dialog);
                                    dialog.setOnServerErrorActionListener(new ServerErrorDaialog.OnServerErrorActionListener() {
                                        @Override
                                        public void ServerErrorSelectPositive(ServerErrorDaialog dialog) {
                                            dialog.dismiss();
                                            AppUtils.nextIntent((Activity) context, QuestionSelectActivity.class, true);
                                        }

                                        @Override
                                        public void ServerErrorSelectCancel(ServerErrorDaialog dialog) {
                                            ServerErrorSelectPositive(dialog);
                                        }
                                    });
                                    dialog.show();
                                } else if (retcode == 3) {
                                    final ServerErrorDaialog dialog = new ServerErrorDaialog(context, context.getString(R.string.ServerError_PremiumPeriodEnded), context.getString(R.string.ServerError_ButtonValue_PurchasePremium), context.getString(R.string.ServerError_ButtonValue_ReturnQuestionSelect));
                                    mDialogHolder.addDialog(dialog);
                                    dialog.setOnServerErrorActionListener(new ServerErrorDaialog.OnServerErrorActionListener() {
                                        @Override
                                        public void ServerErrorSelectPositive(ServerErrorDaialog dialog) {
                                            dialog.dismiss();
                                            AppUtils.nextIntent((Activity) context, PurchaseActivity.class, true);
                                        }

                                        @Override
                                        public void ServerErrorSelectCancel(ServerErrorDaialog dialog) {
                                            dialog.dismiss();
                                            AppUtils.nextIntent((Activity) context, QuestionSelectActivity.class, true);
                                        }
                                    });
                                    dialog.show();
                                } else if (retcode == 11) {
                                    final ServerErrorDaialog dialog = new ServerErrorDaialog(context, context.getString(R.string.ServerError_UnexpectedError), context.getString(R.string.ServerError_ButtonValue_Exit));
                                    mDialogHolder.addDialog(dialog);
                                    dialog.setOnServerErrorActionListener(new ServerErrorDaialog.OnServerErrorActionListener() {
                                        @Override
                                        public void ServerErrorSelectPositive(ServerErrorDaialog dialog) {
                                            dialog.dismiss();
                                            AppUtils.sendFinishIntent(context);
                                        }

                                        @Override
                                        public void ServerErrorSelectCancel(ServerErrorDaialog dialog) {
                                            ServerErrorSelectPositive(dialog);
                                        }
                                    });
                                    dialog.show();
                                } else if (retcode == 12) {
                                    final ServerErrorDaialog dialog = new ServerErrorDaialog(context, context.getString(R.string.ServerError_UnexpectedError), context.getString(R.string.ServerError_ButtonValue_Exit));
                                    mDialogHolder.addDialog(dialog);
                                    dialog.setOnServerErrorActionListener(new ServerErrorDaialog.OnServerErrorActionListener() {
                                        @Override
                                        public void ServerErrorSelectPositive(ServerErrorDaialog dialog) {
                                            dialog.dismiss();
                                            AppUtils.sendFinishIntent(context);
                                        }

                                        @Override
                                        public void ServerErrorSelectCancel(ServerErrorDaialog dialog) {
                                            ServerErrorSelectPositive(dialog);
                                        }
                                    });
                                    dialog.show();
                                } else if (retcode == 81) {
                                    final ServerErrorDaialog dialog = new ServerErrorDaialog(context, context.getString(R.string.ServerError_TsumegoProcessNotRunningError), context.getString(R.string.ServerError_ButtonValue_ReturnTop));
                                    mDialogHolder.addDialog(dialog);
                                    dialog.setOnServerErrorActionListener(new ServerErrorDaialog.OnServerErrorActionListener() {
                                        @Override
                                        public void ServerErrorSelectPositive(ServerErrorDaialog dialog) {
                                            dialog.dismiss();
                                            AppUtils.nextIntent((Activity) context, TitleActivity.class, true);
                                        }

                                        @Override
                                        public void ServerErrorSelectCancel(ServerErrorDaialog dialog) {
                                            ServerErrorSelectPositive(dialog);
                                        }
                                    });
                                    dialog.show();
                                } else if (retcode == 82) {
                                    final ServerErrorDaialog dialog = new ServerErrorDaialog(context, context.getString(R.string.ServerError_TsumegoProcessMaintenanceMode), context.getString(R.string.ServerError_ButtonValue_ReturnTop));
                                    mDialogHolder.addDialog(dialog);
                                    dialog.setOnServerErrorActionListener(new ServerErrorDaialog.OnServerErrorActionListener() {
                                        @Override
                                        public void ServerErrorSelectPositive(ServerErrorDaialog dialog) {
                                            dialog.dismiss();
                                            AppUtils.nextIntent((Activity) context, TitleActivity.class, true);
                                        }

                                        @Override
                                        public void ServerErrorSelectCancel(ServerErrorDaialog dialog) {
                                            ServerErrorSelectPositive(dialog);
                                        }
                                    });
                                    dialog.show();
                                } else if (retcode == 83) {
                                    final ServerErrorDaialog dialog = new ServerErrorDaialog(context, context.getString(R.string.ServerError_TsumegoProcessMaintenanceMode), context.getString(R.string.ServerError_ButtonValue_ReturnTop));
                                    mDialogHolder.addDialog(dialog);
                                    dialog.setOnServerErrorActionListener(new ServerErrorDaialog.OnServerErrorActionListener() {
                                        @Override
                                        public void ServerErrorSelectPositive(ServerErrorDaialog dialog) {
                                            dialog.dismiss();
                                            AppUtils.nextIntent((Activity) context, TitleActivity.class, true);
                                        }

                                        @Override
                                        public void ServerErrorSelectCancel(ServerErrorDaialog dialog) {
                                            ServerErrorSelectPositive(dialog);
                                        }
                                    });
                                    dialog.show();
                                } else {
                                    if (retcode < 0) {
                                        AppUtils.createServerErrorDialog(context, requestTask, retcode, errcode, false, false, false, mDialogHolder);
                                    } else {
                                        AppUtils.createServerErrorDialog(context, requestTask, retcode, errcode, false, false, false, mDialogHolder);
                                    }
                                }
                            }
                        }
                    } else {
                        AppUtils.createServerErrorDialog(context, requestTask, -100, null, false, true, false, mDialogHolder);
                    }
                } else {
                    AppUtils.createServerErrorDialog(context, requestTask, -100, null, true, false, false, mDialogHolder);
                }

                // インジケーター停止
                ((AppGrobals) ((Activity) context).getApplication()).stopServerConnectIndicator(context);
            }

            @Override
            public void onRequestTimeOut(HttpRequestAsync requestTask) {
                ((AppGrobals) ((Activity) context).getApplication()).stopServerConnectIndicator(context);
                AppUtils.createServerErrorDialog(context, requestTask, -100, null, false, false, true, mDialogHolder);
            }

            @Override
            public void onRequestCancelled(HttpRequestAsync requestTask) {
                ((AppGrobals) ((Activity) context).getApplication()).stopServerConnectIndicator(context);
            }
        });

        // As in requestPostAnswer, the tapped move is appended before sending, so the server sees
        // the full sequence.
        moveList.append(movelistValueFromPoint(row, col));

        request.addRequestParam("cmd", "post_movelist");
        request.addRequestParam("sqn", AppUtils.createSqnKey(context));
        request.addRequestParam("userkey", PreferenceManager.getDefaultSharedPreferences(context).getString("userkey", ""));
        request.addRequestParam("termkey", AppUtils.getAndroidUID(context));
        request.addRequestParam("question_id", questionCd);
        request.addRequestParam("movelist", moveList.toString());

        // No timer pause here, unlike the other two requests.
        request.execute();

    }

    /**
     * 石を打ったときのアニメーション処理
     *
     * @param StoneImageView　設定した石
     * @param row 配置した石の行
     * @param col 配置した石の列
     * @param currentPlayer 配置した石のプレイヤー状態
     * @param delayability 配置した石の停止時間
     */
    private void startSetStoneAnimation(final ImageView StoneImageView, final int row, final int col, final PlayerState currentPlayer,
            final long delayability) {

        // Played stones drop in from above; replayed stones bounce up and back while becoming
        // visible.
        if (!isAutoAnswer) {

            // 設定した場所より少し上から、設定した場所へ石を動かす
            final AnimationSet set = new AnimationSet(true);
            // Starts the stone a quarter cell above its spot; with stoneSize 105 that is 26
            // pixels.
            final TranslateAnimation translate = new TranslateAnimation(0, 0, -(stoneSize / 4), 0);
            set.addAnimation(translate);

            // The drop takes 300 ms. While it runs, isPlayingAnime makes onTouchEvent ignore taps
            // and the content inputs are disabled.
            translate.setDuration(300);
            translate.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation a) {
                    isPlayingAnime = true;
                    AppUtils.setAllChildViewEnable(contentView, false);
                }

                @Override
                public void onAnimationRepeat(Animation a) {
                }

                @Override
                public void onAnimationEnd(Animation a) {

                    // Inputs are re-enabled before captures and the turn logic run, though the
                    // capture fades disable them again when they start.
                    AppUtils.setAllChildViewEnable(contentView, true);

                    // 石を置くSE
                    parent.soundEffects.play("SetStone");

                    // detectFromSetStone returns the number of stones this move captures. Those
                    // stones' isRemove flags are what the loop below reads.
                    removeCount = detector.detectFromSetStone(row, col);
                    // The placed stone is saved because a capture defers the follow-up to
                    // startRemoveStoneAnimation, which reads this point when the last fade ends.
                    tapPoint.x = col;
                    tapPoint.y = row;

                    // 取れる石があった場合は最初に石を取ってから各種処理を行う
                    if (removeCount != 0) {
                        // 取り除く石を探してアニメーションを開始し、棋譜に記録する
                        for (int index = 0; index < getChildCount(); index++) {
                            // Every captured stone starts its own 500 ms fade, and each removal is
                            // recorded after the move.
                            final ImageView childView = (ImageView) getChildAt(index);
                            if (childView.getTag() != null) {
                                final Point point = (Point) childView.getTag();
                                if (statusManager.getStone(point.y, point.x).isRemove()) {
                                    startRemoveStoneAnimation(childView, point.y, point.x);
                                    record.saveRecord(point.y, point.x);
                                }
                            }
                        }
                        // The score goes to the player who placed the stone, captured when the
                        // animation was set up, not to whoever is current now.
                        statusManager.updateScore(currentPlayer, removeCount);
                        // Returning skips the turn logic and the TURN_END at 1965; the end of the
                        // last fade runs both instead.
                        return;

                        // 自動解答中以外の一連の処理
                    } else if (!isAutoAnswer && !isConfirmAnswer) {

                        // The player has not flipped yet, so a match means the first player (the
                        // solver) just moved and the server must answer. Otherwise the server's
                        // reply has just landed and input opens again.
                        if (statusManager.getCurrentPlayer() == statusManager.getFirstPlayer()) {

                            requestPostAnswer(row, col);
                        } else {
                            // isPlayingAnime stays true after the solver's own move until the
                            // reply stone finishes its drop, which keeps taps blocked while
                            // post_answer is pending.
                            isPlayingAnime = false;
                            record.recordCountUp();
                        }

                        // 正解手順表示中の各種処理
                    } else {
                        // Confirmation mode: the first stone is judged locally against the hint
                        // point, and later stones may go to post_movelist.
                        if (isConfirmAnswer) {
                            isPlayingAnime = false;
                            // An empty moveList marks the first move since entering confirmation
                            // mode or undoing everything; the hint is hidden before judging.
                            if (moveList.length() == 0) {
                                hideCorrectAnswerPoint();
                                // correctAnswerPoint stores the column in x and the row in y,
                                // matching this method's row and col arguments.
                                if (row == correctAnswerPoint.y && col == correctAnswerPoint.x) {
                                    isConfirmCorrectAnswer = true;
                                    final String descTxt = "<font color='red'>"
                                            + context.getString(R.string.PlayGo_Pandamode_CorrectTitleTxt)
                                            + "</font><br>"
                                            //CHECKSTYLE:OFF
                                            + context.getString(R.string.PlayGo_Pandamode_CorrectDescTxt);
                                            //CHECKSTYLE:ON
                                    ((TextView) parent.findViewById(R.id.playgo_pandamode_desc_txt))
                                            .setText(Html.fromHtml(descTxt));
                                    // A correct first move is appended locally without a server
                                    // round trip, so moveList holds it before the next move is
                                    // encoded.
                                    moveList.append(movelistValueFromPoint(row, col));
                                    record.recordCountUp();
                                } else {
                                    // A wrong first move sets the wrong-path text and asks the
                                    // server for its reply to this sequence.
                                    isConfirmCorrectAnswer = false;
                                    final String descTxt = "<font color='blue'>"
                                            + context.getString(R.string.PlayGo_Pandamode_WrongTitleTxt)
                                            + "</font><br>"
                                            + context.getString(R.string.PlayGo_Pandamode_WrongDescTxt);
                                    ((TextView) parent.findViewById(R.id.playgo_pandamode_desc_txt))
                                            .setText(Html.fromHtml(descTxt));
                                    requestPostMoveList(row, col);
                                }
                            } else {
                                // On the correct path the server is asked after the second
                                // player's stones; stones of the first player come from the server
                                // and only count up and unlock input.
                                if (isConfirmCorrectAnswer) {
                                    if (statusManager.getCurrentPlayer() != statusManager.getFirstPlayer()) {

                                        requestPostMoveList(row, col);
                                    } else {
                                        record.recordCountUp();
                                        AppUtils.setAllChildViewEnable(contentView, true);
                                    }
                                } else {
                                    // On the wrong path it is reversed: the first player's stones
                                    // go to the server and the server's stones only count up.
                                    if (statusManager.getCurrentPlayer() == statusManager.getFirstPlayer()) {

                                        requestPostMoveList(row, col);
                                    } else {
                                        record.recordCountUp();
                                        AppUtils.setAllChildViewEnable(contentView, true);
                                    }
                                }
                            }

                        }
                    }

                    // Flips the player after every uncaptured placement, in all modes.
                    updateState(GameState.TURN_END);
                }
            });
            StoneImageView.startAnimation(translate);
        } else {
            // The replayed stone starts invisible and becomes visible at the top of its bounce, in
            // onAnimationRepeat.
            StoneImageView.setAlpha(0);

            // Rises a quarter cell in 300 ms and, with one REVERSE repeat, falls back in another
            // 300 ms; fill-after keeps it at the end position.
            final TranslateAnimation translate = new TranslateAnimation(0, 0, 0, -(stoneSize / 4));
            translate.setFillAfter(true);
            translate.setFillEnabled(true);
            translate.setRepeatCount(1);
            translate.setRepeatMode(Animation.REVERSE);
            translate.setDuration(300);
            translate.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(final Animation animation) {
                    isPlayingAnime = true;
                    AppUtils.setAllChildViewEnable(contentView, false);
                }

                @Override
                public void onAnimationRepeat(final Animation animation) {
                    StoneImageView.setAlpha(255);
                }

                @Override
                public void onAnimationEnd(final Animation animation) {

                    AppUtils.setAllChildViewEnable(contentView, true);

                    // 石を置くSE
                    parent.soundEffects.play("SetStone");

                    // Captures follow the same path as in normal play; the fade end calls
                    // checkAndPlayAutoAnswer when autoPoints is set.
                    removeCount = detector.detectFromSetStone(row, col);
                    tapPoint.x = col;
                    tapPoint.y = row;

                    // 取れる石があった場合は最初に石を取ってから各種処理を行う
                    if (removeCount != 0) {
                        // 取り除く石を探してアニメーションを開始し、棋譜に記録する
                        for (int index = 0; index < getChildCount(); index++) {

                            final ImageView childView = (ImageView) getChildAt(index);

                            if (childView.getTag() != null) {
                                final Point point = (Point) childView.getTag();
                                if (statusManager.getStone(point.y, point.x).isRemove()) {
                                    startRemoveStoneAnimation(childView, point.y, point.x);
                                    record.saveRecord(point.y, point.x);

                                }
                            }
                        }
                        // In replay mode no return follows, but nothing else happens in this
                        // branch either; the fades continue the replay.
                        statusManager.updateScore(currentPlayer, removeCount);

                    } else {

                        // The record is counted up only after a second-player stone, so each
                        // first-player move and its reply count once.
                        if (statusManager.getCurrentPlayer() != statusManager.getFirstPlayer()) {
                            record.recordCountUp();
                        }

                        updateState(GameState.TURN_END);

                        // Plays the next replay move only after the player has flipped, so the
                        // move list's colours and the current player stay in step.
                        checkAndPlayAutoAnswer();
                    }
                }

            });
            StoneImageView.startAnimation(translate);
        }
    }

    /**
     * 石を取るときのアニメーション処理
     *
     * @param StoneImageView 削除する石
     * @param row 削除する石の行
     * @param col 削除する石の列
     */
    private void startRemoveStoneAnimation(final ImageView StoneImageView, final int row, final int col) {

        // Fades the captured stone over 500 ms, and fill-after keeps it invisible until doDraw
        // removes the view.
        final AlphaAnimation alpha = new AlphaAnimation(1.0f, 0.0f);
        alpha.setDuration(500);
        alpha.setFillAfter(true);
        alpha.setFillEnabled(true);
        alpha.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(final Animation animation) {
                // While any fade runs, taps and content inputs are blocked, as during stone drops.
                isPlayingAnime = true;
                AppUtils.setAllChildViewEnable(contentView, false);
            }

            @Override
            public void onAnimationRepeat(final Animation arg0) {
            }

            @Override
            public void onAnimationEnd(final Animation anime) {

                // removeを戻して空きにし、アルファ値を元に戻す
                statusManager.getStone(row, col).setRemove(false);
                // The cell is cleared only when its fade ends, and its alpha is restored for any
                // stone placed there later.
                statusManager.getStone(row, col).setState(StoneState.SPACE);
                statusManager.getStone(row, col).setAlpha(255);

                // Parallel fades share this counter, so only the last fade to end runs the
                // follow-up below. For a two-stone capture, the first end leaves 1 and does
                // nothing more.
                removeCount--;

                if (removeCount == 0) {

                    // A reset triggered the fades; it is finished here with the same follow-ups as
                    // the direct path in resetBoard, plus a turn reset.
                    if (isBoardResetting) {
                        // resetBoardの残りの処理を再開する
                        isBoardResetting = false;
                        isPlayingAnime = false;
                        // The answer is requested only while no replay has been loaded; in
                        // confirmation mode the hint and the inputs return instead.
                        if (isAutoAnswerStartWait && autoPoints == null) {
                            statusManager.resetTurn();
                            requestGetAnswer();

                        } else if (isConfirmAnswer) {
                            // pandamodeのreset処理に入ったときの再設定
                            AppUtils.setAllChildViewEnable(contentView, true);
                            statusManager.resetTurn();
                            showCorrectAnswerPoint();

                        }
                    } else if (!isAutoAnswer && !isConfirmAnswer) {

                        // Normal play after a capture: the same solver/reply split as at 1906, but
                        // the move point comes from tapPoint.
                        if (statusManager.getCurrentPlayer() == statusManager.getFirstPlayer()) {

                            requestPostAnswer(tapPoint.y, tapPoint.x);

                        } else {
                            isPlayingAnime = false;
                            record.recordCountUp();
                        }

                        // Unlike the uncaptured path, inputs are unlocked here right after the
                        // server request is sent.
                        AppUtils.setAllChildViewEnable(contentView, true);
                        updateState(GameState.TURN_END);

                    } else {
                        // Confirmation mode after a capture repeats the judgement at 1916, again
                        // using tapPoint for the move.
                        if (isConfirmAnswer) {
                            if (moveList.length() == 0) {
                                hideCorrectAnswerPoint();

                                // tapPoint holds column in x and row in y, like
                                // correctAnswerPoint.
                                if (tapPoint.y == correctAnswerPoint.y
                                        && tapPoint.x == correctAnswerPoint.x) {
                                    isPlayingAnime = false;
                                    isConfirmCorrectAnswer = true;
                                    final String descTxt = "<font color='red'>"
                                            + context.getString(R.string.PlayGo_Pandamode_CorrectTitleTxt)
                                            + "</font><br>"
                                            //CHECKSTYLE:OFF
                                            + context.getString(R.string.PlayGo_Pandamode_CorrectDescTxt);
                                            //CHECKSTYLE:ON
                                    ((TextView) parent.findViewById(R.id.playgo_pandamode_desc_txt))
                                            .setText(Html.fromHtml(descTxt));
                                    // As at 1930, a correct first move is appended locally.
                                    moveList.append(movelistValueFromPoint(tapPoint.y,
                                            tapPoint.x));
                                    record.recordCountUp();
                                } else {
                                    isConfirmCorrectAnswer = false;
                                    final String descTxt = "<font color='blue'>"
                                            + context.getString(R.string.PlayGo_Pandamode_WrongTitleTxt)
                                            + "</font><br>"
                                            + context.getString(R.string.PlayGo_Pandamode_WrongDescTxt);
                                    ((TextView) parent.findViewById(R.id.playgo_pandamode_desc_txt))
                                            .setText(Html.fromHtml(descTxt));
                                    requestPostMoveList(tapPoint.y, tapPoint.x);
                                }
                            } else if (isConfirmCorrectAnswer) {
                                // Same path split as at 1943, applied after the captures are
                                // cleared.
                                if (statusManager.getCurrentPlayer() != statusManager
                                        .getFirstPlayer()) {

                                    requestPostMoveList(tapPoint.y, tapPoint.x);
                                } else {
                                    isPlayingAnime = false;
                                    record.recordCountUp();
                                    AppUtils.setAllChildViewEnable(contentView, true);
                                }
                            } else {
                                // Wrong path: the first player's captures still send the move to
                                // the server.
                                if (statusManager.getCurrentPlayer() == statusManager
                                        .getFirstPlayer()) {

                                    requestPostMoveList(tapPoint.y, tapPoint.x);
                                } else {
                                    isPlayingAnime = false;
                                    record.recordCountUp();
                                    AppUtils.setAllChildViewEnable(contentView, true);
                                }
                            }

                            // The player is flipped only after the whole capture has resolved.
                            updateState(GameState.TURN_END);
                        } else if (isAutoAnswer && autoPoints != null) {
                            // Replay after a capture: counts up after a second-player stone, flips
                            // the player, then plays the next move, in the same order as at 2023.
                            if (statusManager.getCurrentPlayer() != statusManager.getFirstPlayer()) {
                                record.recordCountUp();
                            }

                            updateState(GameState.TURN_END);

                            checkAndPlayAutoAnswer();
                        }
                    }
                }
            }
        });
        StoneImageView.startAnimation(alpha);
    }

    /**
     * 正解の座標の表示
     */
    @SuppressLint("RtlHardcoded")
    private void showCorrectAnswerPoint() {
        // Nothing is shown until a hint move is known from a correct finish or a get_answer reply.
        if (correctAnswerPointStr != null && correctAnswerPointStr.length() != 0) {
            // The hint view is built once and reused; later calls only re-attach and restart it.
            if (correctAnswerStone == null) {
                // 文字列をPointに変更
                final char colPoint = correctAnswerPointStr.charAt(0);
                final char rowPoint = correctAnswerPointStr.charAt(1);
                // Letter 0 is the column and letter 1 the row, stored as x and y.
                correctAnswerPoint.x = AppUtils.changeAlphabetToPoint(colPoint, 2, BOARD_ROW, BOARD_COL);
                correctAnswerPoint.y = AppUtils.changeAlphabetToPoint(rowPoint, 1, BOARD_ROW, BOARD_COL);

                // StoneInfoからサイズ・座標などの取得してセットなどして
                final LayoutParams params = new LayoutParams(statusManager.getStone(correctAnswerPoint.y, correctAnswerPoint.x).getRect().width(),
                        statusManager.getStone(correctAnswerPoint.y, correctAnswerPoint.x).getRect().height());
                params.gravity = Gravity.TOP|Gravity.LEFT;
                params.setMargins(statusManager.getStone(correctAnswerPoint.y, correctAnswerPoint.x).getRect().left,
                        statusManager.getStone(correctAnswerPoint.y, correctAnswerPoint.x).getRect().top,
                        0, 0);

                // アニメーションなども設定する
                correctAnswerStone = new ImageView(parent);
                // The hint image shows the first player's colour.
                if (statusManager.getFirstPlayer() == PlayerState.BLACK) {
                    //CHECKSTYLE:OFF
                    correctAnswerStone.setImageResource(R.drawable.s2_playgo_stone_black_correct);
                    //CHECKSTYLE:ON
                } else if (statusManager.getFirstPlayer() == PlayerState.WHITE) {
                    //CHECKSTYLE:OFF
                    correctAnswerStone.setImageResource(R.drawable.s2_playgo_stone_white_correct);
                    //CHECKSTYLE:ON
                }

                correctAnswerStone.setAlpha(255);

                // Added after the stone views, so it is drawn on top of them.
                addView(correctAnswerStone, params);
                // Blinks between fully visible and transparent, 500 ms each way, until
                // hideCorrectAnswerPoint cancels it.
                final AlphaAnimation alpha = new AlphaAnimation(1.0f, 0.0f);
                alpha.setDuration(500);
                alpha.setRepeatMode(Animation.REVERSE);
                alpha.setRepeatCount(Animation.INFINITE);
                correctAnswerStone.startAnimation(alpha);

            } else {
                // A redraw removed every child, the hint too; it keeps its layout params.
                if (correctAnswerStone.getParent() == null) {
                    addView(correctAnswerStone);
                }
                correctAnswerStone.setAlpha(255);
                // The blink is restarted only when it has not started or has ended, so calling
                // this repeatedly does not reset a running blink.
                if (!correctAnswerStone.getAnimation().hasStarted()
                        || correctAnswerStone.getAnimation().hasEnded()) {
                    correctAnswerStone.getAnimation().start();
                }
            }
        }
    }

    /**
     * 正解の座標の非表示
     */
    private void hideCorrectAnswerPoint() {
        if (correctAnswerStone != null) {
            // Cancelling stops the blink and alpha 0 hides the view. doDraw then removes it from
            // the layout until showCorrectAnswerPoint adds it again.
            correctAnswerStone.getAnimation().cancel();
            correctAnswerStone.setAlpha(0);
            doDraw();
        }
    }

    /**
     * STATUS_BOARD・Log
     */
    @SuppressWarnings("unused")
    private void printStatusBoard() {
        // Builds a text grid with one three-character cell per point: " - " for empty, " B " for
        // black and " W " for white, and a newline after each row.
        String rowStatus = "Current Status Board...\n";

        for (int row = 0; row < BOARD_ROW; row++) {
            for (int col = 0; col < BOARD_COL; col++) {
                final StoneState state = statusManager.getStone(row, col).getState();
                if (state == StoneState.SPACE) {
                    rowStatus += " - ";
                } else if (state == StoneState.BLACK) {
                    rowStatus += " B ";
                } else if (state == StoneState.WHITE) {
                    rowStatus += " W ";
                }
            }
            rowStatus += "\n";
        }
    }
    /**
     * コントローラーとのやりとり用のリスナー
     */
    public interface OnPlayFinishListener {
        /**
         * Called with true on a correct post_answer result and with false on a wrong one outside
         * confirmation mode.
         */
        public void OnNormalPlayFinished(boolean isClear);
        /**
         * Called once the get_answer replay has placed its last move.
         */
        public void OnAutoAnswerPlayFinished();
    }
}
