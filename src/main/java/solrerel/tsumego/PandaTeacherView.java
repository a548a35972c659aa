/*
 * Runs an interactive screen where the user sets up a Go position on a 10-row by 8-column board,
 * marks the stones to be judged, sends the position to a server to be solved, and then plays out
 * answers against the server's replies. One PandaTeacherState drives the setup phases and a nested
 * GameState drives the answer phase. updatePandaState and updateGameState apply each transition's
 * side effects, and updateDraw rebuilds the child views from the shared PandaTeacherStatusManager
 * board and its option-stone lists. Touches and button clicks edit that shared state, while
 * SharedPreferences keep the input board and the server-arranged board as 80-character strings.
 * HTTP replies come back through the HttpRequestAsync callbacks, which dispatch on the reply's
 * cmd, and animation end callbacks carry the turn flow forward; initializePandaTeacher must run
 * before any touch, click or reply reaches the view.
 */
package solrerel.tsumego;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Handler;
import android.preference.PreferenceManager;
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
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import jp.co.pelbetor.android.common.DebugLog;
import jp.co.pelbetor.android.common.Utils;
import jp.co.pelbetor.android.server.HttpGetRequestAsync;
import jp.co.pelbetor.android.server.HttpRequestAsync;
import solrerel.tsumego.common.AppGrobals;
import solrerel.tsumego.common.AppUtils;
import solrerel.tsumego.common.Detector;
import solrerel.tsumego.common.DialogHolder;
import solrerel.tsumego.common.DownloadImage;
import solrerel.tsumego.common.DownloadImageCallback;
import solrerel.tsumego.common.GameState;
import solrerel.tsumego.common.ImageCache;
import solrerel.tsumego.common.PandaTeacherState;
import solrerel.tsumego.common.PandaTeacherStatusManager;
import solrerel.tsumego.common.PandaTeacherStatusManager.OptionStoneType;
import solrerel.tsumego.common.PlayRecord;
import solrerel.tsumego.common.PlayerState;
import solrerel.tsumego.common.SoundEffectPlayer;
import solrerel.tsumego.common.StoneInfo;
import solrerel.tsumego.common.StoneState;
import solrerel.tsumego.common.TOIButton;
import solrerel.tsumego.common.TipsInfo;
import solrerel.tsumego.dialog.AgreeDialog;
import solrerel.tsumego.dialog.ConfirmDialog;
import solrerel.tsumego.dialog.PandaHelpDialog;
import solrerel.tsumego.dialog.ServerErrorDaialog;
import solrerel.tsumego.dialog.TipsDialog;

/**
 * The button ids that onClick matches belong to the hosting Activity's layout and are looked up
 * through context. The Activity must register this view as their click listener and as the
 * TipsDialog listener. Most branches read or change currentPandaState, so the same button can do
 * different things, or nothing, depending on the phase.
 */
public class PandaTeacherView extends FrameLayout implements View.OnClickListener, HttpRequestAsync.AsyncCallback,
        TipsDialog.OnTipsActionListener {
    /**
     * Callbacks to the host. onUpdatePandaState fires at the end of each state change.
     * onReceiveCalcQuestionResult fires for every calc_question, check_calc_question or
     * abort_calc_question reply with retcode 0, including result 0 while the server is still
     * calculating.
     */
    public interface OnPandaTeacherEventListener {
        void onUpdatePandaState(PandaTeacherState pandaState);
        void onReceiveCalcQuestionResult(int code, String message);
    }

    /**
     * May be null; both places that call it check for null first, so a host that never registers a
     * listener still works.
     */
    private OnPandaTeacherEventListener eventListener;
    /**
     * The starting value INIT_BEFORE is what lets initializePandaTeacher run setup. No code path
     * ever returns to INIT_BEFORE, so setup runs only once per view.
     */
    private PandaTeacherState currentPandaState = PandaTeacherState.INIT_BEFORE;		// 判定モード状態
    /**
     * Used only in the answer phase. It stays INIT_BEFORE until SET_USER_HANDLE_INPUT first calls
     * updateGameState(INIT).
     */
    private GameState currentGameState = GameState.INIT_BEFORE;			// ゲーム状態

    /**
     * The mode is set on the first answer move by completePutStoneAnimation: CORRECT when that
     * move lands on a CORRECT option stone, WRONG otherwise. It goes back to NONSELECT on game
     * INIT and when an undo button empties the move list. confirmationAnswerTurnEnd uses it to
     * decide after which moves the server is asked to answer.
     */
    private enum PandaTeacherConfirmationMode {
        // 判定モード
        NONSELECT,	// 未選択
        WRONG,		// 間違いを見る
        CORRECT		// 正解を見る
    }

    private PandaTeacherConfirmationMode currentConfirmationMode = PandaTeacherConfirmationMode.NONSELECT;

    /**
     * When true, editBoardStone switches the current color after each placement and keeps the
     * black and white buttons in step. panda_alternately_btn toggles it, and entering
     * INPUT_QUESTION turns it off again.
     */
    private boolean isSetStoneAlternately = false; // 交互に入れているかのフラグ
    /**
     * Copied from the double_tap preference in setup. When true, an answer move needs two taps on
     * the same point; the first tap only shows the translucent reservePut stone.
     */
    private boolean isDoubleTap = false; // ダブルタップ中かのフラグ
    /**
     * Set by sendRequestAbortCalcQuestion and cleared on entering JUDGING_QUESTION. While it is
     * set, onRequestFinished ignores calc_question and check_calc_question replies and handles
     * only the abort_calc_question reply.
     */
    private boolean isRequestedCalcQuestionAboart = false; // PandaTeacherCalcQuestion中断フラグ
    /**
     * Color of the first selected target stone. It is taken on entering SELECT_INNER_STONE and
     * reset to null when SELECT_TARGET_STONE is entered from INPUT_QUESTION.
     * createPandaTeacherResultMessage uses it to pick the result text.
     */
    private StoneState targetStoneState = null; // 設問目標の勝敗
    /**
     * Row and column -1 together mean no reserved stone exists. Every check on reservePut tests
     * for that pair before using its position.
     */
    private StoneInfo reservePut = new StoneInfo(); // ダブルタップ中の一手目のデータ

    /**
     * The board as last edited in INPUT_QUESTION. The value is an 80-character row-major string
     * with 0 for empty, 1 for black and 2 for white; it is updated one point at a time on every
     * tap.
     */
    private static final String PREFERENCE_KEY_INPUT_BOARD = "input_board"; // 盤面データの保存ファイル名（問題入力）
    /**
     * Snapshot taken on entering CONFIRM_DEFORMED_EXTERNAL_STONE, so it includes outer stones
     * added from the arrange_board reply. INPUT_QUESTION restores it when the user leaves the
     * answer phase.
     */
    private static final String PREFERENCE_KEY_DEFORMED_BOARD = "deformed_board"; // 盤面データの保存ファイル名（異形判定）

    /**
     * Delay before each check_calc_question poll. A reply with result 0 posts
     * checkCalcQuestionFunc again with this delay, so polling repeats every 5 s until a nonzero
     * result. It also stops when tipsActionEnded or tipsActionCancel removes the callback.
     */
    private static final long SEND_CHECK_CALC_QUESTION_INTERVAL = 5000; // 問題計算中間チェック間隔（ms）
    /**
     * Each switchTipsContents call posts itself again with this delay. With 4 tips, each one is
     * shown for 33 s and the full cycle takes 132 s.
     */
    private static final long SWITCH_TIPS_CONTENTS_INTERVAL = 33000; // Tips切替え間隔（ms）
    /**
     * Sent as the count parameter of get_tips. The number of tips actually parsed comes from the
     * reply's own count value.
     */
    private static final Integer GET_TIPS_COUNT = 4; // 取得するTips数
    /**
     * Index into tipsInfos of the tip now on screen. It is reset to 0 once all tip images are
     * loaded.
     */
    private int currentTipsIndex = 0; // Tipsの表示位置

    /**
     * setup passes these to createStatusBoard. updateDraw and the undo loops iterate with these
     * constants directly, while other loops ask statusManager for the size, so both must agree.
     */
    private final int BOARD_ROW = 10;
    private final int BOARD_COL = 8;

    /**
     * Height divided by width of the board bitmap; it turns the computed boardWidth into
     * boardHeight.
     */
    private float boardAspect;
    private int boardHeight;
    private int boardInMargin;
    /**
     * Touch area of the board. onTouchEvent ignores releases outside it. Because the canvas has
     * the same size as the board, its left and top are both 0.
     */
    private Rect boardRect;
    private int boardWidth;
    /**
     * -1 until a calc result arrives, otherwise the last raw result value.
     * confirmationAnswerOnBoard refuses moves while it is -1, 1 or 5. Codes 1, 5, 6 and 7 also
     * change the answer-phase title or message.
     */
    private int calcQuestionResultCode;
    /**
     * Text from createPandaTeacherResultMessage. It is null for combinations that method has no
     * text for, and it is put into the answer-phase title.
     */
    private String calcQuestionResultMessage;
    private int canvasHeight;
    private int canvasWidth;
    /**
     * Sends one check_calc_question request when posted on sendFuncHandler.
     * receiveResponseCalcQuestion posts it again after each result 0.
     */
    private Runnable checkCalcQuestionFunc;
    /**
     * The Activity's android.R.id.content view. During stone animations all its children are
     * disabled, so no button can act until the animation ends.
     */
    private ViewGroup contentView;
    /**
     * Built on statusManager and asked about board points. detectFromSelectStone supplies the
     * stones a selection tap covers, checkLegal vets answer moves, and detectFromSetStone returns
     * how many stones to remove after a move.
     */
    private Detector detector;
    /**
     * Width from AppGrobals.getMatchSize(); every size computed in setup derives from it.
     */
    private int displayMatchWidth;
    private DownloadImage downloadImage;
    /**
     * Answer moves in play order, the user's and the server's alike, appended when each drop
     * animation ends. Its encoded form is sent by post_movelist and removed from the server's
     * movelist reply to find the new move.
     */
    private ArrayList<StoneInfo> movelist;
    /**
     * Taken from a successful calc reply and sent as question_id with every post_movelist.
     */
    private String questionId;
    /**
     * Game record kept beside the board. The undo buttons call its recovery methods and then
     * repaint stone images from the board grid.
     */
    private PlayRecord record;
    /**
     * Created in setup. It carries the polling and tips-rotation Runnables, which must be removed
     * from it to stop them.
     */
    private Handler sendFuncHandler;
    /**
     * Shared instance from PandaTeacherStatusManager.getInstance(). It holds the board grid, the
     * current and first player, the turn count, and the option-stone lists this view fills and
     * clears.
     */
    private PandaTeacherStatusManager statusManager;
    /**
     * Side in pixels of each point's square; setup shows how it is derived from the match width.
     */
    private int stoneSize;
    private Runnable switchTipsContentsFunc;
    private ArrayList<TipsInfo> tipsInfos;
    /**
     * Dialog shown while the server calculates. Its end and cancel actions arrive in
     * tipsActionEnded and tipsActionCancel.
     */
    private TipsDialog tipsView;
    /**
     * Every dialog this view opens is added here, so onDetachedFromWindow can discard them all at
     * once.
     */
    private DialogHolder mDialogHolder = new DialogHolder();
    /**
     * Null in edit mode and after destroyPandaTeacher. Nearly every method casts it to Activity,
     * so the view must sit inside an Activity and must not be used after it is destroyed.
     */
    private Context context;

    /**
     * Only the context is stored here. In the layout editor even that is skipped, and all other
     * setup waits for initializePandaTeacher.
     */
    public PandaTeacherView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        if (!isInEditMode()) {
            this.context = context;
        }
    }

    public PandaTeacherView(Context context) {
        this(context, null, 0);
    }

    public PandaTeacherView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Only the first call has any effect. It moves INIT_BEFORE to INIT, whose setup then chains
     * through INIT_COMPLETED to INPUT_QUESTION; later calls find another state and return.
     */
    public void initializePandaTeacher() {
        if (currentPandaState == PandaTeacherState.INIT_BEFORE) {
            updatePandaState(PandaTeacherState.INIT);
        }
    }

    /**
     * setBackground exists from API 16, so older devices take the setBackgroundDrawable path. Once
     * context is null, every method that reads it throws, so no click, touch or server reply may
     * reach the view after this.
     */
    @SuppressLint("NewApi")
    public void destroyPandaTeacher() {
        if (Build.VERSION.SDK_INT < 16) {
            setBackgroundDrawable(null);
        } else {
            setBackground(null);
        }
        context = null;
    }

    public void setOnPandaTeacherEventListener(OnPandaTeacherEventListener listener) {
        eventListener = listener;
    }

    /**
     * A transition runs only when the state actually changes, so asking for the current state does
     * nothing, not even a redraw. currentPandaState is set before the switch, so a transition
     * started inside a case finishes first. The outer call then redraws and notifies with whatever
     * state is current: from INIT, the listener hears INPUT_QUESTION three times and never INIT or
     * INIT_COMPLETED. The ordinal comparisons below depend on the declaration order of
     * PandaTeacherState.
     */
    @SuppressLint("RtlHardcoded")
    private void updatePandaState(PandaTeacherState newState) {
        if (currentPandaState != newState) {
            DebugLog.i(String.format(Locale.getDefault(), "Change PandaTeacherState：[%s]->[%s]", currentPandaState.name(), newState.name()));
            PandaTeacherState oldState = currentPandaState;
            currentPandaState = newState;

            switch (currentPandaState) {
                case INIT_BEFORE:
                    break;
                case INIT:
                    setup();
                    break;
                case INIT_COMPLETED:
                    setupCompleted();
                    break;
                case INPUT_QUESTION:
                    // On return from any phase declared after INPUT_QUESTION, all option lists,
                    // the flashing correct stones and any reserved stone are dropped. Setup of the
                    // question then starts again from the board alone.
                    if (oldState.ordinal() > PandaTeacherState.INPUT_QUESTION.ordinal()) {
                        // 石を全部消す
                        statusManager.clearOptionStones(PandaTeacherStatusManager.OptionStoneType.OUTER);
                        statusManager.clearOptionStones(PandaTeacherStatusManager.OptionStoneType.TARGET);
                        statusManager.clearOptionStones(PandaTeacherStatusManager.OptionStoneType.INNER);
                        statusManager.clearOptionStones(PandaTeacherStatusManager.OptionStoneType.JUDGEMENT_AREA);
                        stopFlashingCorrectStones();
                        statusManager.clearOptionStones(PandaTeacherStatusManager.OptionStoneType.CORRECT);
                        clearReservePutStone();
                    }
                    // From the confirm phase, the saved input board overwrites the arranged one,
                    // so outer stones the server added disappear. From the answer phase, the
                    // arranged board without answer moves is restored and then saved as the new
                    // input board, so the server-added stones become part of the question.
                    if (oldState == PandaTeacherState.CONFIRM_DEFORMED_EXTERNAL_STONE) {
                        // 保存済み盤面に戻す
                        recoveryBoardFromSharedPreferences(PREFERENCE_KEY_INPUT_BOARD);
                    } else if (oldState == PandaTeacherState.SET_USER_HANDLE_INPUT) {
                        // 保存済み異形判定盤面で上書き
                        recoveryBoardFromSharedPreferences(PREFERENCE_KEY_DEFORMED_BOARD);
                        // 現在の盤面を保存
                        saveBoardToSharedPreferences(PREFERENCE_KEY_INPUT_BOARD);
                    }
                    // Input always restarts with black and with single-color placement.
                    // changePlayerState also recolors a reserved stone if one exists.
                    changePlayerState(PlayerState.BLACK);
                    isSetStoneAlternately = false;
                    break;
                // There are three ways in. Each leaves OUTER holding every board stone not yet
                // chosen as inner, with TARGET kept as it was.
                case SELECT_TARGET_STONE:
                    // From input, OUTER becomes a copy of every non-empty point. These copies have
                    // no view, which is how deleteDeformedOuterStones later tells them apart from
                    // stones added from the arrange_board reply.
                    if (oldState == PandaTeacherState.INPUT_QUESTION) {
                        // 盤面をOuterとして一時保存
                        int xMax = statusManager.getBoardRow();
                        int yMax = statusManager.getBoardCol();
                        for (int x = 0; x < xMax; x++) {
                            for (int y = 0; y < yMax; y++) {
                                StoneInfo stone = statusManager.getStone(x, y);
                                StoneState state = stone.getState();
                                if (state != StoneState.SPACE) {
                                    StoneInfo outerStone = new StoneInfo();
                                    outerStone.setPosition(x, y);
                                    outerStone.setRect(stone.getRect());
                                    outerStone.setState(state);
                                    statusManager.addOptionStone(PandaTeacherStatusManager.OptionStoneType.OUTER, outerStone);
                                }
                            }
                        }

                        // 勝敗の初期化
                        targetStoneState = null;
                        break;
                    } else if (oldState == PandaTeacherState.SELECT_INNER_STONE) {
                        ArrayList<StoneInfo> innerStones = statusManager.getOptionStones(PandaTeacherStatusManager.OptionStoneType.INNER);
                        if (innerStones != null && innerStones.size() > 0) {
                            for (StoneInfo stone : innerStones) {
                                StoneInfo outerStone = new StoneInfo();
                                outerStone.setPosition(stone.getRow(), stone.getCol());
                                outerStone.setRect(stone.getRect());
                                outerStone.setState(stone.getState());
                                statusManager.addOptionStone(PandaTeacherStatusManager.OptionStoneType.OUTER, outerStone);
                            }
                        }

                        statusManager.clearOptionStones(PandaTeacherStatusManager.OptionStoneType.INNER);

                        break;
                    } else if (oldState.ordinal() >= PandaTeacherState.CONFIRM_DEFORMED_EXTERNAL_STONE.ordinal()) {
                        statusManager.clearOptionStones(PandaTeacherStatusManager.OptionStoneType.JUDGEMENT_AREA);
                        // 石を全部消す
                        clearAllStonesOnBoard();
                        // 保存済み盤面に戻す
                        recoveryBoardFromSharedPreferences(PREFERENCE_KEY_INPUT_BOARD);
                        deleteDeformedOuterStones();

                        ArrayList<StoneInfo> innerStones = statusManager.getOptionStones(PandaTeacherStatusManager.OptionStoneType.INNER);
                        if (innerStones != null && innerStones.size() > 0) {
                            for (StoneInfo stone : innerStones) {
                                StoneInfo outerStone = new StoneInfo();
                                outerStone.setPosition(stone.getRow(), stone.getCol());
                                outerStone.setRect(stone.getRect());
                                outerStone.setState(stone.getState());
                                statusManager.addOptionStone(PandaTeacherStatusManager.OptionStoneType.OUTER, outerStone);
                            }
                        }

                        statusManager.clearOptionStones(PandaTeacherStatusManager.OptionStoneType.INNER);
                        break;
                    }

                    break;
                // Entered forward, each TARGET stone is copied into INNER with an imageless
                // ImageView placed on its square and removed from OUTER. The targets therefore
                // count as inner stones in later requests.
                case SELECT_INNER_STONE:
                    if (oldState.ordinal() < PandaTeacherState.SELECT_INNER_STONE.ordinal()) {
                        ArrayList<StoneInfo> selectedTargetStones = statusManager.getOptionStones(PandaTeacherStatusManager.OptionStoneType.TARGET);
                        for (StoneInfo targetStone : selectedTargetStones) {
                            StoneInfo innerStone = new StoneInfo();
                            innerStone.setPosition(targetStone.getRow(), targetStone.getCol());
                            innerStone.setRect(targetStone.getRect());
                            innerStone.setState(targetStone.getState());

                            Rect rect = innerStone.getRect();
                            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(rect.width(), rect.height());
                            params.gravity = Gravity.TOP | Gravity.LEFT;
                            params.setMargins(rect.left, rect.top, 0, 0);

                            ImageView stoneView = new ImageView(context);
                            stoneView.setLayoutParams(params);
                            innerStone.setView(stoneView);

                            statusManager.addOptionStone(PandaTeacherStatusManager.OptionStoneType.INNER, innerStone);
                            // Clear OuterStones.
                            StoneInfo deselectStone = statusManager.getOptionStone(PandaTeacherStatusManager.OptionStoneType.OUTER, targetStone.getRow(), targetStone.getCol());
                            if (deselectStone != null) {
                                statusManager.removeOptionStone(PandaTeacherStatusManager.OptionStoneType.OUTER, deselectStone);
                            }
                        }
                        // SELECT_TARGET_STONE's Next button only proceeds with at least one
                        // target, and selectTargetStoneOnBoard refuses a second color. So the
                        // first target's color stands for all of them.
                        if (selectedTargetStones.size() > 0) {
                            targetStoneState = selectedTargetStones.get(0).getState();
                        }
                        break;
                    } else if (oldState.ordinal() > PandaTeacherState.SELECT_INNER_STONE.ordinal()) {
                        statusManager.clearOptionStones(PandaTeacherStatusManager.OptionStoneType.JUDGEMENT_AREA);
                        // 石を全部消す
                        clearAllStonesOnBoard();
                        // 保存済み盤面に戻す
                        recoveryBoardFromSharedPreferences(PREFERENCE_KEY_INPUT_BOARD);
                        deleteDeformedOuterStones();
                    }
                    break;
                // The board here includes outer stones added from the arrange_board reply.
                // Entering this phase again after a calc error takes a new snapshot.
                case CONFIRM_DEFORMED_EXTERNAL_STONE:
                    // 盤面を保存
                    saveBoardToSharedPreferences(PREFERENCE_KEY_DEFORMED_BOARD);
                    break;
                // Clears the previous result, so answer touches stay blocked and the abort filter
                // is off for the new calculation. sendRequestCalcQuestion enters this state right
                // after queuing its request.
                case JUDGING_QUESTION:
                    calcQuestionResultCode = -1;
                    calcQuestionResultMessage = "";
                    isRequestedCalcQuestionAboart = false;
                    break;
                // Starts the answer phase. Correct points begin to flash, and
                // updateGameState(INIT) resets turn, record and moves before chaining to
                // TURN_START.
                case SET_USER_HANDLE_INPUT:
                    startFlashingCorrectStones();
                    updateGameState(GameState.INIT);
                    break;
                default:
                    break;
            }

            // Runs after every effective transition and draws the state current at this point,
            // which may be a later one set by a nested transition.
            updateDraw();

            if (eventListener != null) {
                eventListener.onUpdatePandaState(currentPandaState);
            }
        }
    }

    /**
     * Same pattern as updatePandaState: the state is stored before the switch. INIT runs START,
     * which runs TURN_START, and every outer call returns with currentGameState at TURN_START.
     * TURN_END moves back to TURN_START inside confirmationAnswerTurnEnd.
     */
    private void updateGameState(GameState newState) {
        if (currentGameState != newState) {
            DebugLog.i(String.format(Locale.getDefault(), "Change GameState：[%s]->[%s]", currentGameState.name(), newState.name()));

            currentGameState = newState;
            switch (currentGameState) {
                case INIT_BEFORE:
                    break;
                case INIT:
                    // 対局情報をリセット
                    statusManager.resetPlayer();
                    statusManager.resetTurn();

                    // 棋譜をクリア
                    record.clearRecord();
                    record.setDefault();

                    // movelist is created here on first use. The undo buttons read it, so they
                    // depend on the answer phase having started.
                    if (movelist == null) {
                        movelist = new ArrayList<StoneInfo>();
                    }
                    movelist.clear();

                    // The mode is chosen again by the next first move in
                    // completePutStoneAnimation.
                    currentConfirmationMode = PandaTeacherConfirmationMode.NONSELECT;

                    updateGameState(GameState.START);
                    break;
                case START:
                    updateGameState(GameState.TURN_START);
                    break;
                case TURN_START:
                    // ターン開始の処理
                    confirmationAnswerTurnStart();
                    break;
                case TURN_END:
                    // ターン終了の処理
                    confirmationAnswerTurnEnd();
                    break;
                // Reached from receiveResponsePostMovelist when the server reports a positive
                // result. The current player becomes the side the user plays, so undo and text
                // continue from there: the first player's opponent in CORRECT mode, resetPlayer's
                // choice in WRONG mode.
                case END:
                    record.recordCountUp();

                    String mode;
                    TextView message = (TextView)((Activity) context).findViewById(R.id.panda_message_txt);
                    if (currentConfirmationMode == PandaTeacherConfirmationMode.CORRECT) {
                        // 正解を見る
                        if (statusManager.getFirstPlayer() == PlayerState.BLACK) {
                            statusManager.changePlayer(PlayerState.WHITE);
                        } else {
                            statusManager.changePlayer(PlayerState.BLACK);
                        }
                        mode = context.getString(R.string.PandaTeacher_ConfirmModeCorrectText);
                    } else {
                        // 間違いを見る
                        statusManager.resetPlayer();
                        mode = context.getString(R.string.PandaTeacher_ConfirmModeWrongText);
                    }
                    String messageText = context.getString(R.string.PandaTeacher_ConfirmModeFinishedFormatText, mode);
                    message.setText(messageText);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Rebuilds every child view from scratch, so the order of addView calls sets the stacking:
     * board stones first, then the overlays for the current phase on top. Empty points get no
     * view. Selection phases add target and inner marks, confirm adds judgement-area and outer
     * marks, and answering adds correct stones and the reserved stone.
     */
    private void updateDraw() {
        // 盤面の描画
        this.removeAllViews();

        for (int row = 0; row < BOARD_ROW; row++) {
            for (int col = 0; col < BOARD_COL; col++) {
                StoneInfo stone = statusManager.getStone(row, col);
                if (stone.getState() != StoneState.SPACE) {
                    this.addView(stone.getView());
                }
            }
        }

        if (currentPandaState == PandaTeacherState.SELECT_TARGET_STONE
                || currentPandaState == PandaTeacherState.SELECT_INNER_STONE) {
            ArrayList<StoneInfo> targetStones = statusManager.getOptionStones(PandaTeacherStatusManager.OptionStoneType.TARGET);
            if (targetStones != null) {
                for (StoneInfo stone : targetStones) {
                    this.addView(stone.getView());
                }
            }
            ArrayList<StoneInfo> innerStones = statusManager.getOptionStones(PandaTeacherStatusManager.OptionStoneType.INNER);
            if (innerStones != null) {
                for (StoneInfo stone : innerStones) {
                    this.addView(stone.getView());
                }
            }
        } else if (currentPandaState == PandaTeacherState.CONFIRM_DEFORMED_EXTERNAL_STONE) {
            ArrayList<StoneInfo> judgementAreaStones = statusManager.getOptionStones(PandaTeacherStatusManager.OptionStoneType.JUDGEMENT_AREA);
            if (judgementAreaStones != null) {
                for (StoneInfo stone : judgementAreaStones) {
                    this.addView(stone.getView());
                }
            }
            // Only outer stones with a view are drawn. Those are the ones added from the
            // arrange_board reply; the copies taken from the input board have no view.
            ArrayList<StoneInfo> outerStones = statusManager.getOptionStones(PandaTeacherStatusManager.OptionStoneType.OUTER);
            if (outerStones != null) {
                for (StoneInfo stone : outerStones) {
                    View view = stone.getView();
                    if (view != null) {
                        this.addView(view);
                    }
                }
            }
        } else if (currentPandaState == PandaTeacherState.SET_USER_HANDLE_INPUT) {
            ArrayList<StoneInfo> correctStones = statusManager.getOptionStones(PandaTeacherStatusManager.OptionStoneType.CORRECT);
            if (correctStones != null) {
                for (StoneInfo stone : correctStones) {
                    ImageView view = stone.getView();
                    Animation animation = view.getAnimation();
                    if (animation == null) {
                        this.addView(stone.getView());
                    } else {
                        if (!animation.hasStarted()) {
                            this.addView(stone.getView());
                        }
                    }
                }
            }

            // The reserved stone is drawn only while its point is still empty, so a point filled
            // by a move hides it.
            if (isDoubleTap) {
                int reservePutRow = reservePut.getRow();
                int reservePutCol = reservePut.getCol();
                if (reservePutRow != -1 && reservePutCol != -1) {
                    if (statusManager.getStone(reservePutRow, reservePutCol).getState() == StoneState.SPACE) {
                        this.addView(reservePut.getView());
                    }
                }
            }
        }
    }

    /// --- Behavior --------------------------------------------------------------------------------------------------
    /**
     * 初期化
     * <p/>
     */
    private void setup() {

        // ダイアログ作成
        tipsView = new TipsDialog(context, TipsDialog.TipsLayoutType.Type0);
        // Registered so onDetachedFromWindow discards it with the other dialogs.
        mDialogHolder.addDialog(tipsView);
        tipsView.setOnTipsActionListener(this);

        // ハンドラ
        sendFuncHandler = new Handler();

        // 計算問題像チェック処理
        checkCalcQuestionFunc = new Runnable() {
            @Override
            public void run() {
                sendRequestCheckCalcQuestion();
            }
        };

        // TIPS表示コンテンツ切り替え
        switchTipsContentsFunc = new Runnable() {
            @Override
            public void run() {
                switchTipsContents();
            }
        };

        // ステータス初期化
        statusManager = PandaTeacherStatusManager.getInstance();
        // createStatusBoard sizes the shared grid. Every option list is then cleared and the first
        // player set to black, because the manager comes from getInstance and its state is not
        // owned by this view alone.
        statusManager.createStatusBoard(BOARD_ROW, BOARD_COL);
        statusManager.clearOptionStones(PandaTeacherStatusManager.OptionStoneType.TARGET);
        statusManager.clearOptionStones(PandaTeacherStatusManager.OptionStoneType.INNER);
        statusManager.clearOptionStones(PandaTeacherStatusManager.OptionStoneType.OUTER);
        statusManager.clearOptionStones(PandaTeacherStatusManager.OptionStoneType.CORRECT);
        statusManager.clearOptionStones(PandaTeacherStatusManager.OptionStoneType.JUDGEMENT_AREA);
        // Black moves first until the judge dialog picks a side.
        statusManager.setFirstPlayer(PlayerState.BLACK);
        statusManager.resetPlayer();

        // 計算処理
        detector = new Detector(statusManager);

        // 棋譜記録作成
        record = new PlayRecord(statusManager);

        // 盤サイズ取得
        Bitmap boardBmp = BitmapFactory.decodeResource(getResources(), R.drawable.s2_playgo_goban);
        BitmapDrawable boardBmpd = new BitmapDrawable(getResources(), boardBmp);
        // The match width drives every size below.
        displayMatchWidth = ((AppGrobals) ((Activity) context).getApplicationContext()).getMatchSize().x;
        // Worked example with a match width of 720: padding 90, stoneSize (720-90)/9 = 70, inner
        // margin 42, boardWidth 70*8+42 = 602. A bitmap with aspect 1.2 would give boardHeight
        // 722. Each step uses integer truncation except the aspect product.
        int tmpPadding = displayMatchWidth / 8;
        stoneSize = (displayMatchWidth - tmpPadding) / 9;
        boardInMargin = (int) (stoneSize * 0.6);
        boardWidth = (stoneSize * BOARD_COL) + boardInMargin;     // 盤の大きさは「石の大きさ×8」＋「石の大きさ×0.6」とします
        boardAspect = (float) boardBmpd.getBitmap().getHeight() / (float) boardBmpd.getBitmap().getWidth();
        boardHeight = (int) ((float) boardWidth * boardAspect);
        canvasWidth = boardWidth;     // 背景の大きさは盤の大きさそのまま
        canvasHeight = boardHeight;
        boardRect = new Rect();
        // Because canvas and board have the same size, both centering formulas give 0 and
        // boardRect spans (0,0) to (boardWidth, boardHeight).
        boardRect.left = (canvasWidth - boardWidth) / 2;
        boardRect.top = (canvasHeight - boardHeight) / 2;
        boardRect.right = boardRect.left + boardWidth;
        boardRect.bottom = boardRect.top + boardHeight;
        // The bitmap was decoded only to read its aspect ratio. The background is set from the
        // resource again just below.
        boardBmp.recycle();

        // 盤を設定
        setBackgroundResource(R.drawable.s2_playgo_goban);

        // 黒白交互に置く設定
        isSetStoneAlternately = false;

        // 出題時ダブルタップ設定
        boolean doubleTapFlg = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("double_tap", false);
        // Read only here; a later change of the preference takes effect only for a view that runs
        // setup again.
        if (doubleTapFlg)
            isDoubleTap = true;
        else
            isDoubleTap = false;

        // ダブルタップ用石情報
        reservePut.setAlpha(255);
        // Position -1,-1 is the no-reservation marker. The ImageView gets its layout params from
        // the touched point when a stone is first reserved.
        reservePut.setPosition(-1, -1);
        reservePut.setState(StoneState.SPACE);
        reservePut.setView(new ImageView(context));

        // コンテンツビュー取得
        contentView = (ViewGroup) ((Activity) context).findViewById(android.R.id.content);

        // 計算問題出題結果
        calcQuestionResultCode = -1;
        // -1 blocks answer touches until a calc result arrives.
        calcQuestionResultMessage = "";

        // 石配置初期化
        setEmptyStones();

        // 初期化完了
        updatePandaState(PandaTeacherState.INIT_COMPLETED);
    }

    /**
     * セットアップ完了
     */
    private void setupCompleted() {

        // 盤面ロード
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        // On first run no saved board exists, so an all-empty string is written. Otherwise the
        // saved stones are put back onto the fresh grid, restoring the last question being
        // entered.
        boolean isExists = pref.getAll().containsKey(PREFERENCE_KEY_INPUT_BOARD);
        if (!isExists) {
            saveEmptyBoardToSharedPreferences(PREFERENCE_KEY_INPUT_BOARD);     // 空の盤面を保存
        } else {
            recoveryBoardFromSharedPreferences(PREFERENCE_KEY_INPUT_BOARD);    // 保存された盤面を復元
        }

        // 問題入力へ
        updatePandaState(PandaTeacherState.INPUT_QUESTION);
    }

    /**
     * 石配列初期化
     */
    @SuppressLint("RtlHardcoded")
    private void setEmptyStones() {
        // After clearStatusBoard, a new StoneInfo and ImageView are made for every point. So
        // stones, views and flags from any earlier grid are not carried over.
        statusManager.clearStatusBoard();
        for (int row = 0; row < statusManager.getBoardRow(); row++) {
            for (int col = 0; col < statusManager.getBoardCol(); col++) {
                StoneInfo stone = new StoneInfo();
                stone.setState(StoneState.SPACE);

                // Rect定義
                Rect rect = new Rect();
                // Each point gets a stoneSize square centered on its grid line. With stoneSize 70
                // and margin 42, point (row 0, col 0) spans left 35 to 105 and top 7 to 77. The
                // same Rect serves as touch target and as the view's margins.
                rect.left = (stoneSize * col) + (stoneSize / 2);
                rect.top = boardRect.top + (stoneSize * row) + boardInMargin - (stoneSize / 2);
                rect.right = (stoneSize * (col + 1)) + (stoneSize / 2);
                rect.bottom = boardRect.top + (stoneSize * (row + 1)) + boardInMargin - (stoneSize / 2);
                stone.setRect(rect);

                // ImageView定義
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(rect.width(), rect.height());
                params.gravity = Gravity.LEFT | Gravity.TOP;
                params.setMargins(                      // 位置の指定
                        rect.left,                      // leftMargin
                        rect.top,                       // topMargin
                        0,                              // rightMargin
                        0);                             // bottomMargin
                ImageView stoneView = new ImageView(context);
                stoneView.setLayoutParams(params);
                stone.setView(stoneView);

                statusManager.setStone(stone, row, col);
            }
        }
    }

    /**
     * 入力盤面が空かチェック
     *
     * @return true:空
     */
    private boolean checkInputBoardEmpty() {
        // 入力盤面が空かそうでないかチェック
        for (int row = 0; row < statusManager.getBoardRow(); row++) {
            // Returns at the first stone found. An empty board takes the full 80 checks and
            // returns true.
            for (int col = 0; col < statusManager.getBoardCol(); col++) {
                StoneInfo stone = statusManager.getStone(row, col);
                if (stone.getState() != StoneState.SPACE)
                    return false;
            }
        }
        return true;
    }

    /**
     * 盤上の石を一旦全て削除する
     */
    private void removeAllStonesOnBoard() {

        // ダブルタップ用石削除（情報の整合性のため）
        if (isDoubleTap && reservePut.getRow() != -1 && reservePut.getCol() != -1) {
            // The reserved stone is dropped first, with a redraw, so it cannot stay visible over a
            // board that is being cleared.
            reservePut.setPosition(-1, -1);
            reservePut.setState(StoneState.SPACE);
            reservePut.getView().setImageDrawable(null);
            reservePut.getView().setAlpha(255);  // 透明を解除
            updateDraw();
        }

        // 盤上の石にフラグを立てる
        for (int row = 0; row < statusManager.getBoardRow(); row++) {
            // Only the remove flag is set here. Each point turns SPACE in
            // completeRemoveStoneAnimation when its fade ends, and the last fade to end calls
            // completeRemoveStonesAnimation.
            for (int col = 0; col < statusManager.getBoardCol(); col++) {
                StoneInfo stone = statusManager.getStone(row, col);
                if (stone.getState() != StoneState.SPACE) {
                    stone.setRemove(true);
                }
            }
        }

        // 削除対象となった石を抽出（リストへ）
        ArrayList<StoneInfo> removeList = checkRemoveWaitStones();

        // 削除処理
        startRemoveStonesAnimation(removeList);
    }

    /**
     * 削除待ちの石を抽出
     *
     * @return 削除待ち石リスト
     */
    private ArrayList<StoneInfo> checkRemoveWaitStones() {

        // Collects flagged stones in row-major order. It is used after a full clear and after
        // detectFromSetStone reports stones to remove.
        ArrayList<StoneInfo> removeWaitStoneList = new ArrayList<>();
        for (int row = 0; row < statusManager.getBoardRow(); row++) {
            for (int col = 0; col < statusManager.getBoardCol(); col++) {
                StoneInfo stone = statusManager.getStone(row, col);
                if (stone.isRemove()) {
                    removeWaitStoneList.add(stone);
                }
            }
        }
        return removeWaitStoneList;
    }

    /**
     * 石情報表示のクリア
     */
    private void clearAllStonesOnBoard() {

        // 盤上の石の表示をクリア
        for (int row = 0; row < statusManager.getBoardRow(); row++) {
            // Only states change here. Views and remove flags are left alone and nothing is
            // redrawn, so the callers follow with a board restore that repaints images and
            // redraws.
            for (int col = 0; col < statusManager.getBoardCol(); col++) {
                StoneInfo stone = statusManager.getStone(row, col);
                if (stone.getState() != StoneState.SPACE) {
                    stone.setState(StoneState.SPACE);
                }
            }
        }
    }

    /**
     * 石の画像を設定する
     *
     * @param stone 対象の石
     */
    private void setStoneImageResource(StoneInfo stone) {
        // Empty stones keep whatever image they had. updateDraw never adds empty points, so the
        // old image is not shown.
        if (stone.getState() == StoneState.BLACK) {
            stone.getView().setImageResource(R.drawable.s2_playgo_stone_black);
        } else if (stone.getState() == StoneState.WHITE) {
            stone.getView().setImageResource(R.drawable.s2_playgo_stone_white);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // After the normal measure pass, the view's own layout params and its parent's height are
        // forced to the board size from setup, and a new layout is requested. Before setup both
        // sizes are 0.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // View本体のサイズ設定
        getLayoutParams().width = canvasWidth;
        getLayoutParams().height = canvasHeight;

        // 親のサイズ設定
        View parent = (View) getParent();
        parent.getLayoutParams().height = canvasHeight;

        requestLayout();
    }

    /**
     * プレイヤーステータスを変更する
     * ※ダブルタップ用石設定
     *
     * @param newPlayerState 新しいプレイヤーステータス
     */
    private void changePlayerState(PlayerState newPlayerState) {
        // Does nothing when the color is already current. When a reserved stone exists, its color
        // and image follow the new player, so the reserved stone always shows the color that would
        // be played.
        if (statusManager.getCurrentPlayer() != newPlayerState) {
            statusManager.changePlayer(newPlayerState);

            // ダブルタップ用石画像更新
            if (isDoubleTap && reservePut.getRow() != -1 && reservePut.getCol() != -1) {
                StoneState state = null;
                if (statusManager.getCurrentPlayer() == PlayerState.BLACK) {
                    state = StoneState.BLACK;
                } else if (statusManager.getCurrentPlayer() == PlayerState.WHITE) {
                    state = StoneState.WHITE;
                }
                reservePut.setState(state);
                // 画像変更
                setStoneImageResource(reservePut);
            }
        }
    }

    /**
     * ダブルタップ時の仮配石をクリア
     */
    private void clearReservePutStone() {
        // Restores the -1 marker and full opacity and drops the image. There is no redraw here, so
        // the view leaves the screen at the next updateDraw.
        if (reservePut.getRow() != -1 && reservePut.getCol() != -1) {
            reservePut.setPosition(-1, -1);
            reservePut.setState(StoneState.SPACE);
            reservePut.getView().setAlpha(255);
            reservePut.getView().setImageDrawable(null);
        }
    }
     
    	
    /**
     * The color and alternate buttons act only during INPUT_QUESTION. The other buttons are
     * matched by id in every phase, and Next and Prev switch on the phase themselves. Every dialog
     * turns app input off through AppGrobals.setInputEnable(false), and each way of closing it
     * turns input back on.
     */
    public void onClick(View v) {
        if (currentPandaState == PandaTeacherState.INPUT_QUESTION) {
            if (v.getId() == R.id.panda_black_btn) {
                this.changePlayerState(PlayerState.BLACK);
            } else if (v.getId() == R.id.panda_white_btn) {
                this.changePlayerState(PlayerState.WHITE);
            } else if (v.getId() == R.id.panda_alternately_btn) {
                // Toggles alternate placement and shows the choice through the button background.
                ImageButton alternatelyBtn = (ImageButton) ((Activity)context).findViewById(R.id.panda_alternately_btn);
                
                if (isSetStoneAlternately) {
                    isSetStoneAlternately = false;
                    alternatelyBtn.setBackgroundResource(R.drawable.s3_panda_teacher_alternately_btn);
                } else {
                    isSetStoneAlternately = true;
                    alternatelyBtn.setBackgroundResource(R.drawable.s3_panda_teacher_alternately_btn_selected);
                }
            }
        }
        
        if (v.getId() == R.id.panda_next_btn) {
            switch (currentPandaState) {
                case INPUT_QUESTION: {
                    // An empty board cannot proceed and gets an explanatory dialog. Otherwise
                    // selection of target stones starts.
                    boolean isBoardEmpty = this.checkInputBoardEmpty();
                    
                    if (isBoardEmpty) {
                        ((AppGrobals) ((Activity)context).getApplication()).setInputEnable(false);
                        
                        // The positive button routes to cancel, so either button just turns input
                        // back on and closes the dialog.
                        AgreeDialog dialog = new AgreeDialog(context);
                        mDialogHolder.addDialog(dialog);
                        
                        dialog.setMessage(context.getString(R.string.PandaTeacher_BoardNotInputText));
                        dialog.setOnAgreeListener(new AgreeDialog.OnAgreeActionListener() {
                            @Override
                            public void AgreeDialogSelectPositive(AgreeDialog dialog) {
                                this.AgreeDialogSelectCancel(dialog);
                            }
                            
                            @Override
                            public void AgreeDialogSelectCancel(AgreeDialog dialog) {
                                ((AppGrobals) ((Activity)context).getApplication()).setInputEnable(true);
                                dialog.dismiss();
                            }
                        });
                        dialog.show();
                    } else {
                        updatePandaState(PandaTeacherState.SELECT_TARGET_STONE);
                    }
                    
                    break;
                }
                case SELECT_TARGET_STONE: {
                    // At least one target is required. That guarantee lets the inner-stone step
                    // read the first target's color without a size check.
                    ArrayList<StoneInfo> selectStones = statusManager.getOptionStones(PandaTeacherStatusManager.OptionStoneType.TARGET);
                    
                    if (selectStones != null && selectStones.size() > 0) {
                        updatePandaState(PandaTeacherState.SELECT_INNER_STONE);
                    } else {
                        ((AppGrobals) ((Activity)context).getApplication()).setInputEnable(false);
                        
                        AgreeDialog dialog = new AgreeDialog(context);
                        mDialogHolder.addDialog(dialog);
                        
                        dialog.setMessage(context.getString(R.string.PandaTeacher_NotSelectTargetStoneText));
                        dialog.setOnAgreeListener(new AgreeDialog.OnAgreeActionListener() {
                            @Override
                            public void AgreeDialogSelectPositive(AgreeDialog dialog) {
                                this.AgreeDialogSelectCancel(dialog);
                            }
                            
                            @Override
                            public void AgreeDialogSelectCancel(AgreeDialog dialog) {
                                ((AppGrobals) ((Activity)context).getApplication()).setInputEnable(true);
                                dialog.dismiss();
                            }
                        });
                        dialog.show();
                    }
                    
                    break;
                }
                case SELECT_INNER_STONE: {
                    ArrayList<StoneInfo> outerStones = statusManager.getOptionStones(PandaTeacherStatusManager.OptionStoneType.OUTER);
                    
                    // Outer stones must all share one color that differs from the target color
                    // before arrange_board is sent. With black targets, all-white outer stones
                    // pass, all-black ones show the target-color dialog, and a mix shows the
                    // illegal-color dialog. With no outer stones at all, the request is sent
                    // without checks.
                    if (outerStones != null && outerStones.size() > 0) {
                        boolean isValid = true;
                        
                        StoneState outerState = outerStones.get(0).getState();
                        
                        // All outer stones must share one color
                        for (StoneInfo info : outerStones) {
                            StoneState currentState = info.getState();
                            
                            if (currentState != outerState) {
                                isValid = false;
                                break;
                            }
                        }
                        
                        if (isValid) {
                            // TARGET is non-empty here because SELECT_TARGET_STONE's Next required
                            // it.
                            StoneState targetState = statusManager.getOptionStones(PandaTeacherStatusManager.OptionStoneType.TARGET).get(0).getState();
                            
                            if (outerState == targetState) {
                                ((AppGrobals) ((Activity)context).getApplication()).setInputEnable(false);
                                
                                AgreeDialog dialog = new AgreeDialog(context);
                                mDialogHolder.addDialog(dialog);
                                
                                dialog.setMessage(context.getString(R.string.PandaTeacher_OuterStoneContainTargetColorText));
                                dialog.setOnAgreeListener(new AgreeDialog.OnAgreeActionListener() {
                                    @Override
                                    public void AgreeDialogSelectPositive(AgreeDialog dialog) {
                                        this.AgreeDialogSelectCancel(dialog);
                                    }
                                    
                                    @Override
                                    public void AgreeDialogSelectCancel(AgreeDialog dialog) {
                                        ((AppGrobals) ((Activity)context).getApplication()).setInputEnable(true);
                                        dialog.dismiss();
                                    }
                                });
                                dialog.show();
                            } else {
                                this.sendRequestArrangeBoard();
                            }
                        } else {
                            ((AppGrobals) ((Activity)context).getApplication()).setInputEnable(false);
                            
                            AgreeDialog dialog = new AgreeDialog(context);
                            mDialogHolder.addDialog(dialog);
                            
                            dialog.setMessage(context.getString(R.string.PandaTeacher_OuterStoneContainIllegalColorText));
                            dialog.setOnAgreeListener(new AgreeDialog.OnAgreeActionListener() {
                                @Override
                                public void AgreeDialogSelectPositive(AgreeDialog dialog) {
                                    this.AgreeDialogSelectCancel(dialog);
                                }
                                
                                @Override
                                public void AgreeDialogSelectCancel(AgreeDialog dialog) {
                                    ((AppGrobals) ((Activity)context).getApplication()).setInputEnable(true);
                                    dialog.dismiss();
                                }
                            });
                            dialog.show();
                        }
                    } else {
                        this.sendRequestArrangeBoard();
                    }
                    
                    break;
                }
                // Next in the confirm phase moves straight to answering. The answer phase starts
                // from whatever CORRECT stones are in the list.
                case CONFIRM_DEFORMED_EXTERNAL_STONE: {
                    updatePandaState(PandaTeacherState.SET_USER_HANDLE_INPUT);
                    break;
                }
                default:
                    break;
            }
        } else if (v.getId() == R.id.panda_prev_btn) {
            // Prev steps back only from the two selection phases. Elsewhere it passes the current
            // state, which updatePandaState ignores.
            PandaTeacherState state = null;
            
            switch (currentPandaState) {
                case SELECT_TARGET_STONE:
                    state = PandaTeacherState.INPUT_QUESTION;
                    break;
    
                case SELECT_INNER_STONE:
                    state = PandaTeacherState.SELECT_TARGET_STONE;
                    break;
    
                default:
                    state = currentPandaState;
                    break;
            }
            
            this.updatePandaState(state);
        } else if (v.getId() == R.id.panda_clear_btn) {
            // Clearing needs a non-empty board and a confirmation. This branch does not check the
            // phase.
            boolean isBoardEmpty = this.checkInputBoardEmpty();
            
            if (!isBoardEmpty) {
                ((AppGrobals) ((Activity)context).getApplication()).setInputEnable(false);
                
                ConfirmDialog dialog = new ConfirmDialog(context);
                mDialogHolder.addDialog(dialog);
                
                dialog.setMessage(context.getString(R.string.PandaTeacher_InputQuestionBoardClearConfirmText));
                dialog.setOnConfirmListener(new ConfirmDialog.OnConfirmActionListener() {
                    @Override
                    public void ConfirmDialogInited(ConfirmDialog dialog) {
                        
                    }
                    
                    @Override
                    public void ConfirmDialogSelectPositive(ConfirmDialog dialog) {
                        ((AppGrobals) ((Activity)context).getApplication()).setInputEnable(true);
                        dialog.dismiss();
                        
                        // The fade-out runs asynchronously while the saved key is removed at once.
                        // The next edit, or setupCompleted, writes an empty board string when the
                        // key is missing.
                        removeAllStonesOnBoard();
                         SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);

                         SharedPreferences.Editor ed = pref.edit();
                         ed.remove(PREFERENCE_KEY_INPUT_BOARD);                     
                         ed.commit();
                    }
                    
                    @Override
                    public void ConfirmDialogSelectNegative(ConfirmDialog dialog) {
                        this.ConfirmDialogSelectCancel(dialog);
                    }
                    
                    @Override
                    public void ConfirmDialogSelectCancel(ConfirmDialog dialog) {
                        ((AppGrobals) ((Activity)context).getApplication()).setInputEnable(true);
                        dialog.dismiss();
                    }
                });
                dialog.show();
            }
        } else if (v.getId() == R.id.panda_retouch_btn) {
            // Returns to input from any phase. The INPUT_QUESTION case restores the saved board
            // that fits the phase being left.
            this.updatePandaState(PandaTeacherState.INPUT_QUESTION);
        } else if (v.getId() == R.id.panda_judge_btn) {
            ((AppGrobals) ((Activity)context).getApplication()).setInputEnable(false);  

       	    // The confirm dialog doubles as a color picker. ConfirmDialogInited restyles the
       	    // positive button as black and the negative one as white. The chosen color becomes the
       	    // first player before get_tips is sent, and that reply leads to calc_question.
       	    ConfirmDialog dialog = new ConfirmDialog(context); //Dialogの生成と初期化
            
             this.mDialogHolder.addDialog(dialog);
          
             String msg = context.getString(R.string.Confirm_PandaTeacherJudgementColorTxt);
             dialog.setMessage(msg);
             dialog.setOnConfirmListener(new ConfirmDialog.OnConfirmActionListener() {  // 先手の色を選ぶ
                 @Override
                 public void ConfirmDialogInited(ConfirmDialog dialog) {
                     TOIButton leftBtn = (TOIButton) dialog.findViewById(R.id.confirm_dialog_positive_btn);
                     leftBtn.setImageViewBackgroundResource(R.drawable.s_global_lightbox_black_btn_bg);
                     leftBtn.getTextView().setText(dialog.context.getString(R.string.Confirm_SelectBlackButtonText));
                     leftBtn.getTextView().setTextColor(Color.WHITE);
                     
                     TOIButton rightBtn = (TOIButton) dialog.findViewById(R.id.confirm_dialog_negative_btn);
                     rightBtn.setImageViewBackgroundResource(R.drawable.s_global_lightbox_white_btn_bg);
                     rightBtn.getTextView().setText(dialog.context.getString(R.string.Confirm_SelectWhiteButtonText));
                     rightBtn.getTextView().setTextColor(Color.BLACK);
                 }
                 
                 @Override
                 public void ConfirmDialogSelectPositive(ConfirmDialog dialog) {
                     ((AppGrobals) ((Activity)context).getApplication()).setInputEnable(true);
                     dialog.dismiss();
                     
                     // The first player chosen here becomes the turn parameter of calc_question
                     // and decides the meaning of CORRECT and WRONG in the answer phase.
                     statusManager.setFirstPlayer(PlayerState.BLACK);
                     sendRequestGetTips(GET_TIPS_COUNT);
                 }
                 
                 @Override
                 public void ConfirmDialogSelectNegative(ConfirmDialog dialog) {
                     ((AppGrobals) ((Activity)context).getApplication()).setInputEnable(true);
                     dialog.dismiss();
                     
                     statusManager.setFirstPlayer(PlayerState.WHITE);
                     sendRequestGetTips(GET_TIPS_COUNT);
                 }
                 
                 @Override
                 public void ConfirmDialogSelectCancel(ConfirmDialog dialog) {
                     ((AppGrobals) ((Activity)context).getApplication()).setInputEnable(true);
                     dialog.dismiss();
                 }
             });
             
             dialog.show();
                  }
        else if (v.getId() == R.id.panda_help_btn) // 現在の段階のヘルプを出す
        {
            // Phases without a help entry still open the dialog, with an empty title and message.
            String title = "";
            String message = "";
            
            switch (currentPandaState) {
                case INPUT_QUESTION:
                    title = context.getString(R.string.PandaTeacher_InputQuestionHelpTitleText);
                    message = context.getString(R.string.PandaTeacher_InputQuestionHelpMessageText);
                    break;
                    
                case SELECT_TARGET_STONE:
                    title = context.getString(R.string.PandaTeacher_SelectTargetStoneHelpTitleText);
                    message = context.getString(R.string.PandaTeacher_SelectTargetStoneHelpMessageText);
                    break;
                    
                case SELECT_INNER_STONE:
                    title = context.getString(R.string.PandaTeacher_SelectInnerStoneHelpTitleText);
                    message = context.getString(R.string.PandaTeacher_SelectInnerStoneHelpMessageText);
                    break;
                    
                case CONFIRM_DEFORMED_EXTERNAL_STONE:
                    title = context.getString(R.string.PandaTeacher_ConfirmDeformedExternalStoneHelpTitleText);
                    message = context.getString(R.string.PandaTeacher_ConfirmDeformedExternalStoneHelpMessageText);
                    break;
                    
                default:
                    break;
            }
            
            ((AppGrobals) ((Activity)context).getApplication()).setInputEnable(false);
            
            PandaHelpDialog dialog = new PandaHelpDialog(context, title, message);
            mDialogHolder.addDialog(dialog);
            
            dialog.setOnPandaHelpActionListener(new PandaHelpDialog.OnPandaHelpActionListener() {
                @Override
                public void pandaHelpDialogActionSelectPositive(PandaHelpDialog dialog) {
                    this.pandaHelpDialogActionSelectCancel(dialog);
                }
                
                @Override
                public void pandaHelpDialogActionSelectCancel(PandaHelpDialog dialog) {
                    ((AppGrobals) ((Activity)context).getApplication()).setInputEnable(true);
                    dialog.dismiss();
                }
            });
            dialog.show();
        } 
        else if (v.getId() == R.id.panda_recovery_default_btn) {                    // ## 元の局面に戻る
        	// isDoubleTap only gates clearing the reserved stone, as for undo below.
        	if(isDoubleTap == true) {
            this.clearReservePutStone();
        	}
            // Resets the answer to the start only when moves exist. Record and board go back to
            // the default position and stone images are repainted. Turn, player, record and moves
            // are reset, and the correct points flash again for a new first move. From END, START
            // chains into TURN_START so play can resume.
            if(movelist.size() > 0) {
                record.recoveryDefault();

                for (int row = 0; row < BOARD_ROW; ++row) {
                    for (int col = 0; col < BOARD_COL; ++col) {
                	    StoneInfo stone = statusManager.getStone(row,col);
                	   
                        if (stone.getState() != StoneState.SPACE) {
                            this.setStoneImageResource(stone);
                        }
                    }
                }        
                
                this.updateDraw();
                statusManager.resetPlayer();
                statusManager.resetTurn();
                record.clearRecord();
                movelist.clear(); //手数(コマ移動)
               
            	this.currentConfirmationMode = PandaTeacherConfirmationMode.NONSELECT; 
            	this.startFlashingCorrectStones();
                if (currentGameState == GameState.END) {
                    this.updateGameState(GameState.START);
                }

                TextView title = (TextView) ((Activity)context).findViewById(R.id.panda_title_txt);
                TextView message = (TextView) ((Activity)context).findViewById(R.id.panda_message_txt);

                title.setTypeface(title.getTypeface(), Typeface.BOLD);
                title.setTextColor(Color.BLACK);
                // Results 6 or 7 use the no-hand title; other results put the calculated message
                // into the title. Results 1 or 5 use the no-confirmation message. The same texts
                // appear when an undo empties the move list.
                title.setText((calcQuestionResultCode == 6 || calcQuestionResultCode == 7)
                		? context.getString(R.string.PandaTeacher_SetUserHandleInputTitleText_NoHand)
                		: context.getString(R.string.PandaTeacher_SetUserHandleInputTitleText,calcQuestionResultMessage));
                message.setText((calcQuestionResultCode == 1 || calcQuestionResultCode == 5)
                		? context.getString(R.string.PandaTeacher_SetUserHandleInputMessageText_NoConfirmation)
                		: context.getString(R.string.PandaTeacher_SetUserHandleInputMessageText));
            }
        }
        else if (v.getId() == R.id.panda_recovery_prev_btn) {                    // ## 前の局面に戻る
        if(isDoubleTap == true) {
            this.clearReservePutStone();
        }

            	// Undo only acts when moves exist; the reserved stone was already cleared above.
            	int size = movelist.size();

                if(size > 0) { 
                	
                record.recoveryPrev();

                for (int row = 0; row < BOARD_ROW; ++row) {
                    for (int col = 0; col < BOARD_COL; ++col) {
                	    StoneInfo stone = statusManager.getStone(row,col);
                	   
                        if (stone.getState() != StoneState.SPACE) {
                            this.setStoneImageResource(stone);
                        }
                    }
                }        
                
                this.updateDraw();
                
                // 一手または二手戻す
                if (currentGameState == GameState.END) {
                	// After END only the final move is undone. Otherwise two moves go, the user's
                	// and the reply: 5 moves become 3 and the turn goes back 2. The second remove
                	// uses index size-2, which is the new last element after the first removal.
                	movelist.remove(size - 1); //最後の手を削除
                    statusManager.previousTurn(1);
                } else if(size > 2 ) {
                	movelist.remove(size - 1); //最後の手削除
                	movelist.remove(size - 2); //その前の手を削除
                    statusManager.previousTurn(2);
                	} else if(size == 2) {
                		if(this.currentConfirmationMode == PandaTeacherConfirmationMode.CORRECT) { //MODEは「正解」時
                			movelist.remove(size - 1); //最後の手削除
                		    statusManager.previousTurn(1);
                		} else {
	                	movelist.clear();
                	    statusManager.previousTurn(2);
                		}
                	} else {
                	movelist.clear();
                    statusManager.previousTurn(1);
                }

                // Leaving END re-enters START and TURN_START and shows which side the user plays,
                // with the same rule as completePutStoneAnimation: the first player's opponent in
                // CORRECT mode, the first player otherwise.
                if (currentGameState == GameState.END) {
                    this.updateGameState(GameState.START);

                    TextView message = (TextView) ((Activity)context).findViewById(R.id.panda_message_txt);
                    
                    String player;
                    if (currentConfirmationMode == PandaTeacherConfirmationMode.CORRECT) {  // 「正解」時
                            if (statusManager.getFirstPlayer() == PlayerState.BLACK) {
                                player = context.getString(R.string.PandaTeacher_ConfirmModePlayerWhiteText);
                            } else {
                                player = context.getString(R.string.PandaTeacher_ConfirmModePlayerBlackText);
                            }
                    } else {
                    	if (statusManager.getFirstPlayer() == PlayerState.BLACK) {
                            player = context.getString(R.string.PandaTeacher_ConfirmModePlayerBlackText); 
                        } else {
                            player = context.getString(R.string.PandaTeacher_ConfirmModePlayerWhiteText);
                        }
                    }
                    
                    message.setText(context.getString(R.string.PandaTeacher_ConfirmModePlayingFormatText, player));
              }

                // With no moves left, the mode is unset, so the next first move decides between
                // CORRECT and WRONG again and the correct points flash.
                if(movelist.size()==0) {
                	statusManager.resetPlayer();
	                this.currentConfirmationMode = PandaTeacherConfirmationMode.NONSELECT;
					this.startFlashingCorrectStones();
	                TextView title = (TextView) ((Activity)context).findViewById(R.id.panda_title_txt);
	                TextView message = (TextView) ((Activity)context).findViewById(R.id.panda_message_txt);
	
	                title.setTypeface(title.getTypeface(), Typeface.BOLD);
	                title.setTextColor(Color.BLACK);
	                title.setText((calcQuestionResultCode == 6 || calcQuestionResultCode == 7)
	                		? context.getString(R.string.PandaTeacher_SetUserHandleInputTitleText_NoHand)
	                		: context.getString(R.string.PandaTeacher_SetUserHandleInputTitleText,calcQuestionResultMessage));
	                message.setText((calcQuestionResultCode == 1 || calcQuestionResultCode == 5)
	                		? context.getString(R.string.PandaTeacher_SetUserHandleInputMessageText_NoConfirmation)
	                		: context.getString(R.string.PandaTeacher_SetUserHandleInputMessageText));
                }
            }
        }
        else if (v.getId() == R.id.panda_rejudge_btn) {
        	// The title style is reset here because the answer phase recolored it red or blue.
        	TextView title = (TextView) ((Activity)context).findViewById(R.id.panda_title_txt); 
        	title.setTypeface(title.getTypeface(), Typeface.BOLD);
            title.setTextColor(Color.BLACK);
            this.updatePandaState(PandaTeacherState.INPUT_QUESTION); //問題の入力に戻る
        }
    }

	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Always returns true, so every touch is consumed. Only a release inside boardRect is
		// acted on, and nothing happens while an animation or request has disabled the view.
		boolean result = true;

		if (!isEnabled()) {
			return result;
		}

		// 指を離した時のみ処理する
		int action = event.getAction();
		if (action != MotionEvent.ACTION_UP) {
			return result;
		}

		Point point = new Point((int) event.getX(), (int) event.getY());
		// 盤面領域内か確認
		if (!Utils.isInBounds(boardRect, point, false)) {
			return result;
		}

		// Each phase has its own handler. JUDGING_QUESTION, CONFIRM_DEFORMED_EXTERNAL_STONE and
		// the init states ignore touches.
		if (currentPandaState == PandaTeacherState.INPUT_QUESTION) {

			result = editBoardStone(point);

		} else if (currentPandaState == PandaTeacherState.SELECT_TARGET_STONE) {

			result = selectTargetStoneOnBoard(point);

		} else if (currentPandaState == PandaTeacherState.SELECT_INNER_STONE) {

			result = selectInnerStoneOnBoard(point);

		} else if (currentPandaState == PandaTeacherState.SET_USER_HANDLE_INPUT) {

			result = confirmationAnswerOnBoard(point);

		}

		return result;
	}

	/**
	 * 触った部分に碁石があるかチェックし、ある場合はStoneInfoを返す.
	 * 
	 * @param point
	 *            画面タッチ座標
	 * @return StoneInfoクラス
	 */
	private StoneInfo touchStoneDetection(Point point) {

		// Scans up to 80 squares in row-major order and returns the first one containing the
		// touch. Null means the touch is inside boardRect but outside every square, e.g. x between
		// 0 and 34 with stoneSize 70.
		for (int i = 0; i < statusManager.getBoardRow(); i++) {
			for (int j = 0; j < statusManager.getBoardCol(); j++) {
				StoneInfo stone = statusManager.getStone(i, j);
				if (Utils.isInBounds(stone.getRect(), point, false)) {
					return stone;
				}
			}
		}

		return null;

	}

	/**
	 * Toggles the touched point during question input and writes that single point to the saved
	 * input board. After every tap the saved string matches the screen. Touches that hit no square
	 * are logged and ignored.
	 */
	private boolean editBoardStone(Point point) {

		// タッチ位置の交点情報を取得し画像交換
		StoneInfo stone = touchStoneDetection(point);

		if (stone == null) {
			DebugLog.w("Board has been touched. But there stone does not exist.");
		} else {

			// Tapping an empty point places the current color with a drop animation. Tapping a
			// stone removes it at once, without animation.
			if (stone.getState() == StoneState.SPACE) {

				StoneState state = null;
				if (statusManager.getCurrentPlayer() == PlayerState.BLACK) {
					state = StoneState.BLACK;
				} else if (statusManager.getCurrentPlayer() == PlayerState.WHITE) {
					state = StoneState.WHITE;
				}

				// 交点情報を設定
				stone.setState(state);
				setStoneImageResource(stone);

				// アニメーション開始
				startPutStoneAnimation(stone);

				// 交互に石を配置する場合、プレイヤー情報変更
				if (isSetStoneAlternately) {
					ImageButton blackBtn = (ImageButton) ((Activity) context).findViewById(R.id.panda_black_btn);
					ImageButton whiteBtn = (ImageButton) ((Activity) context).findViewById(R.id.panda_white_btn);

					// After black is placed white becomes current, and the other way round. The
					// current color's button is shown selected and made unclickable.
					if (statusManager.getCurrentPlayer() == PlayerState.BLACK) {
						changePlayerState(PlayerState.WHITE);
						blackBtn.setClickable(true);
						whiteBtn.setClickable(false);
						blackBtn.setBackgroundResource(R.drawable.s3_panda_teacher_black_btn);
						whiteBtn.setBackgroundResource(R.drawable.s3_panda_teacher_white_btn_selected);
					} else {
						changePlayerState(PlayerState.BLACK);
						blackBtn.setClickable(false);
						whiteBtn.setClickable(true);
						blackBtn.setBackgroundResource(R.drawable.s3_panda_teacher_black_btn_selected);
						whiteBtn.setBackgroundResource(R.drawable.s3_panda_teacher_white_btn);
					}
				}

			} else {
				// 交互に石を配置する場合、取り除いた石の色をプレイヤーに設定
				if (isSetStoneAlternately) {
					PlayerState setPlayerState;
					// This local shadows the targetStoneState field, which stays unchanged.
					StoneState targetStoneState = stone.getState();
					if (targetStoneState == StoneState.BLACK) {
						setPlayerState = PlayerState.BLACK;
					} else {
						setPlayerState = PlayerState.WHITE;
					}

					// Buttons and player change only when the removed stone's color differs from
					// the current player. Removing a black stone while white is current makes
					// black current again.
					PlayerState currentPlayerState = statusManager.getCurrentPlayer();
					if (currentPlayerState != setPlayerState) {
						ImageButton blackBtn = (ImageButton) ((Activity) context).findViewById(R.id.panda_black_btn);
						ImageButton whiteBtn = (ImageButton) ((Activity) context).findViewById(R.id.panda_white_btn);

						if (targetStoneState == StoneState.BLACK) {
							blackBtn.setClickable(false);
							whiteBtn.setClickable(true);
							blackBtn.setBackgroundResource(R.drawable.s3_panda_teacher_black_btn_selected);
							whiteBtn.setBackgroundResource(R.drawable.s3_panda_teacher_white_btn);
						} else {
							blackBtn.setClickable(true);
							whiteBtn.setClickable(false);
							blackBtn.setBackgroundResource(R.drawable.s3_panda_teacher_black_btn);
							whiteBtn.setBackgroundResource(R.drawable.s3_panda_teacher_white_btn_selected);
						}

						changePlayerState(setPlayerState);
					}
				}

				// 交点情報を設定
				stone.setState(StoneState.SPACE);

				updateDraw();
			}

			// SharedPreferencesに交点情報を更新
			updateBoardToSharedPreferences(PREFERENCE_KEY_INPUT_BOARD, stone);
		}

		return true;
	}

	/**
	 * Toggles a whole selection of target stones. Tapping an unselected stone adds every stone
	 * detectFromSelectStone returns for it, each with a target-mark view; tapping a selected stone
	 * removes those same stones. Empty points are ignored.
	 */
	@SuppressLint("RtlHardcoded")
	private boolean selectTargetStoneOnBoard(Point point) {

		// タッチ位置の交点情報を取得
		StoneInfo stone = touchStoneDetection(point);

		if (stone == null) {
			DebugLog.w("Board has been touched. But there stone does not exist.");
		} else {
			if (stone.getState() != StoneState.SPACE) {

				int row = stone.getRow();
				int col = stone.getCol();

				StoneInfo optionStone = statusManager.getOptionStone(PandaTeacherStatusManager.OptionStoneType.TARGET,
						row, col);

				if (optionStone == null) {

					// 別の色の石が既にターゲットに選択されている場合は処理を実行しない
					boolean isExists = false;
					ArrayList<StoneInfo> selectedStones = statusManager
							.getOptionStones(PandaTeacherStatusManager.OptionStoneType.TARGET);
					if (selectedStones != null && selectedStones.size() > 0) {
						for (StoneInfo selectedStone : selectedStones) {
							if (selectedStone.getState() != stone.getState()) {
								isExists = true;
								break;
							}
						}
					}

					// A second color is refused, so all targets share one color. The inner step
					// reads targetStoneState from the first target and depends on that.
					if (isExists) {
						return true;
					}

					ArrayList<StoneInfo> selectStones = detector.detectFromSelectStone(row, col);
					for (StoneInfo selectStone : selectStones) {

						// StoneInfo
						StoneInfo option = new StoneInfo();
						option.setPosition(selectStone.getRow(), selectStone.getCol());
						option.setRect(selectStone.getRect());
						// Every added stone takes the touched stone's color, not its own.
						option.setState(stone.getState());

						Rect rect = option.getRect();

						// Target sign
						FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(rect.width(), rect.height());
						lp.gravity = Gravity.LEFT | Gravity.TOP;
						lp.setMargins(rect.left, rect.top, 0, 0);

						ImageView imageView = new ImageView(context);
						imageView.setLayoutParams(lp);
						imageView.setImageResource(R.drawable.s3_panda_teacher_stone_target_mark);
						option.setView(imageView);

						// 選択した石を配列に格納
						statusManager.addOptionStone(PandaTeacherStatusManager.OptionStoneType.TARGET, option);

					}

				} else {
					// 選択ターゲットから除外
					ArrayList<StoneInfo> chainStones = detector.detectFromSelectStone(row, col);
					for (StoneInfo chainStone : chainStones) {
						StoneInfo option = statusManager.getOptionStone(
								PandaTeacherStatusManager.OptionStoneType.TARGET, chainStone.getRow(),
								chainStone.getCol());
						if (option != null) {
							statusManager.removeOptionStone(PandaTeacherStatusManager.OptionStoneType.TARGET, option);
						}
					}

				}

				updateDraw();

			}
		}

		return true;
	}

	/**
	 * Works like target selection but for inner stones. Targets cannot be toggled. Adding moves
	 * stones out of OUTER with an inner-mark view, and removing puts them back into OUTER without
	 * a view.
	 */
	@SuppressLint("RtlHardcoded")
	private boolean selectInnerStoneOnBoard(Point point) {

		// タッチ位置の交点情報を取得
		StoneInfo stone = touchStoneDetection(point);

		if (stone == null) {
			DebugLog.w("Board has been touched. But there stone does not exist.");
		} else {
			if (stone.getState() != StoneState.SPACE) {

				int row = stone.getRow();
				int col = stone.getCol();

				// ターゲットエリアの場合
				ArrayList<StoneInfo> option = statusManager
						.getOptionStones(PandaTeacherStatusManager.OptionStoneType.TARGET);
				for (StoneInfo targetStone : option) {
					if (targetStone.getRow() == row && targetStone.getCol() == col) {
						return true;
					}
				}

				// Targets were copied into INNER on entering this phase. The early return above is
				// what keeps them from being toggled off here.
				StoneInfo optionStone = statusManager.getOptionStone(PandaTeacherStatusManager.OptionStoneType.INNER,
						row, col);

				if (optionStone == null) {

					ArrayList<StoneInfo> selectStones = detector.detectFromSelectStone(row, col);
					for (StoneInfo selectStone : selectStones) {

						// StoneInfo
						StoneInfo innerOption = new StoneInfo();
						innerOption.setPosition(selectStone.getRow(), selectStone.getCol());
						innerOption.setRect(selectStone.getRect());
						innerOption.setState(stone.getState());

						Rect rect = innerOption.getRect();

						// Inner sign
						FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(rect.width(), rect.height());
						lp.gravity = Gravity.LEFT | Gravity.TOP;
						lp.setMargins(rect.left, rect.top, 0, 0);

						ImageView imageView = new ImageView(context);
						imageView.setLayoutParams(lp);
						imageView.setImageResource(R.drawable.s3_panda_teacher_stone_inner_mark);
						innerOption.setView(imageView);

						// Innerエリアに選択された石を格納
						statusManager.addOptionStone(PandaTeacherStatusManager.OptionStoneType.INNER, innerOption);

						// Outerエリアからも対象の石があれば削除
						StoneInfo outerOption = statusManager.getOptionStone(
								PandaTeacherStatusManager.OptionStoneType.OUTER, selectStone.getRow(),
								selectStone.getCol());
						if (outerOption != null) {
							statusManager.removeOptionStone(PandaTeacherStatusManager.OptionStoneType.OUTER,
									outerOption);
						}
					}

				} else {
					// 選択ターゲットから除外
					ArrayList<StoneInfo> selectStones = detector.detectFromSelectStone(row, col);
					for (StoneInfo selectStone : selectStones) {

						StoneInfo removeStone = statusManager.getOptionStone(
								PandaTeacherStatusManager.OptionStoneType.INNER, selectStone.getRow(),
								selectStone.getCol());
						if (removeStone != null) {
							statusManager.removeOptionStone(PandaTeacherStatusManager.OptionStoneType.INNER,
									removeStone);

							// Outerに戻す
							StoneInfo outerOption = new StoneInfo();
							outerOption.setPosition(selectStone.getRow(), selectStone.getCol());
							outerOption.setRect(selectStone.getRect());
							outerOption.setState(selectStone.getState());

							statusManager.addOptionStone(PandaTeacherStatusManager.OptionStoneType.OUTER,
									outerOption);
						}
					}
				}

				updateDraw();

			}
		}

		return true;
	}

	/**
	 * 回答入力時に盤面へのタッチを処理します.
	 * 
	 * @param point
	 *            画面タッチ座標
	 * @return 常にtrue
	 */
	private boolean confirmationAnswerOnBoard(Point point) {

		// 結果が確定済み、またはターン開始状態でない場合は処理しない
		if (calcQuestionResultCode != -1
				&& calcQuestionResultCode != 1
				&& calcQuestionResultCode != 5
				&& currentGameState == GameState.TURN_START) {

			// タッチ位置の交点情報を取得
			StoneInfo stone = touchStoneDetection(point);

			// Moves are taken only when a result other than -1, 1 or 5 is stored and the game is
			// at TURN_START, which excludes END. While a server reply is awaited, the view is
			// disabled by onRequestBefore.
			if (stone == null) {
				DebugLog.w("Board has been touched. But there stone does not exist.");
			} else if (stone.getState() == StoneState.SPACE) {
				StoneState state = null;
				if (statusManager.getCurrentPlayer() == PlayerState.BLACK) {
					state = StoneState.BLACK;
				} else if (statusManager.getCurrentPlayer() == PlayerState.WHITE) {
					state = StoneState.WHITE;
				}

				int row = stone.getRow();
				int col = stone.getCol();

				// Points that detector.checkLegal rejects are only logged; the tap changes
				// nothing.
				if (!detector.checkLegal(state, row, col)) {
					DebugLog.d(String.format(Locale.getDefault(), "Not legal to put stone in there(row = %d, col = %d).",
							row, col));
				} else {

					// With double tap, the first tap reserves a translucent stone, a tap on the
					// same point commits it, and a tap elsewhere moves the reservation.
					if (isDoubleTap) {

						int preSetRow = reservePut.getRow();
						int preSetCol = reservePut.getCol();

						if (preSetRow == -1 && preSetCol == -1) {

							// 控えに登録
							reservePut.setPosition(row, col);

							// ghost refers to the reservePut object itself, not a copy. It also
							// takes the target point's own LayoutParams object, so it sits on that
							// square.
							StoneInfo ghost = reservePut;
							ghost.setState(state);
							setStoneImageResource(ghost);
							// ImageView.setAlpha(int) works on a 0 to 255 scale, so 127 makes the
							// reserved stone about half transparent.
							ghost.getView().setAlpha(127);
							ghost.getView().setLayoutParams(stone.getView().getLayoutParams());

							updateDraw();

						} else if (preSetRow == row && preSetCol == col) {

							// 記録
							record.saveRecord(row, col);

							// 確定
							stone.setState(state);
							setStoneImageResource(stone);

							// アニメーション開始
							startPutStoneAnimation(stone);

							// 控えから除去
							clearReservePutStone();

						} else {

							// 控えを移動
							reservePut.setPosition(row, col);
							reservePut.getView().setLayoutParams(stone.getView().getLayoutParams());

							updateDraw();

						}

					} else {
						// 記録
						record.saveRecord(row, col);

						// 決定
						stone.setState(state);
						setStoneImageResource(stone);

						// アニメーション開始
						startPutStoneAnimation(stone);
					}

				}
			}
		}

		return true;
	}

	/**
	 * ターン開始時に呼び出されます.
	 */
	private void confirmationAnswerTurnStart() {
		// Only logs the turn. Input during a turn is gated by currentGameState in
		// confirmationAnswerOnBoard.
		DebugLog.i(String.format(Locale.getDefault(), "Turn[%d] start.", statusManager.getCurrentTurn()));
	}

	/**
	 * ターン終了時に呼び出されます.
	 */
	private void confirmationAnswerTurnEnd() {

		// Decides after each move whether the server must answer. In CORRECT mode the user plays
		// the first player's first move and then the opposing side, so the server is asked after
		// the opponent's moves. In WRONG mode the user keeps the first player's side and the
		// server is asked after those moves. For example, black first in WRONG mode: after black's
		// move post_movelist is sent, and after white's reply only recordCountUp runs.
		DebugLog.i(String.format(Locale.getDefault(), "Turn[%d] end.", statusManager.getCurrentTurn()));

		if (currentConfirmationMode == PandaTeacherConfirmationMode.CORRECT) {

			if (statusManager.getCurrentPlayer() == statusManager.getFirstPlayer()) {
				record.recordCountUp();
			} else {
				sendRequestPostMovelist();
			}

		} else if (currentConfirmationMode == PandaTeacherConfirmationMode.WRONG) {

			if (statusManager.getCurrentPlayer() == statusManager.getFirstPlayer()) {
				sendRequestPostMovelist();
			} else {
				record.recordCountUp();
			}

		}

		// The turn passes to the other color before nextTurn. The server's reply is placed through
		// the same animation path and ends up here too.
		if (statusManager.getCurrentPlayer() == PlayerState.BLACK) {
			changePlayerState(PlayerState.WHITE);
		} else {
			changePlayerState(PlayerState.BLACK);
		}

		statusManager.nextTurn();
		updateGameState(GameState.TURN_START);

	}

	/**
	 * Stops polling and tip rotation, cancels the task held in downloadImage if set, and moves to
	 * the answer phase.
	 */
	@Override
	public void tipsActionEnded(TipsDialog dialog) {
		// 定期処理を停止し、ポップアップ表示を削除
		sendFuncHandler.removeCallbacks(checkCalcQuestionFunc);
		sendFuncHandler.removeCallbacks(switchTipsContentsFunc);
		if (downloadImage != null) {
			downloadImage.cancel(true);
		}
		dialog.dismiss();
		updatePandaState(PandaTeacherState.SET_USER_HANDLE_INPUT);
	}

	/**
	 * Cancelling first puts back the outer marks hidden while the dialog was open, then asks the
	 * server to abort. The abort reply goes to receiveResponseCalcQuestion, where results 1 to 50
	 * count as 52 and lead back to the confirm phase.
	 */
	@Override
	public void tipsActionCancel(TipsDialog dialog) {
		showDeformedOuterStones();
		// 定期処理を停止し、ポップアップ表示を削除
		sendFuncHandler.removeCallbacks(checkCalcQuestionFunc);
		sendFuncHandler.removeCallbacks(switchTipsContentsFunc);
		if (downloadImage != null) {
			downloadImage.cancel(true);
		}
		dialog.dismiss();
		sendRequestAbortCalcQuestion();
	}

	/**
	 * SharedPreferencesに保存されている石情報を空で更新します.
	 * 
	 * @param keyName
	 *            キー名
	 */
	private void saveEmptyBoardToSharedPreferences(String keyName) {
		// Writes 80 zeros for the 10x8 grid. commit writes synchronously, so the value is stored
		// before the method returns.
		StringBuffer buff = new StringBuffer();
		for (int i = 0; i < statusManager.getBoardRow(); i++) {
			for (int j = 0; j < statusManager.getBoardCol(); j++) {
				buff.append("0");
			}
		}

		String board = buff.toString();

		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = pref.edit();
		editor.putString(keyName, board);
		editor.commit();

	}

	/**
	 * SharedPreferencesに現在の石情報を保存します.
	 * 
	 * @param keyName
	 *            キー名
	 */
	private void saveBoardToSharedPreferences(String keyName) {
		// Row-major, one character per point. Black at row 0 col 1 and white at row 1 col 0 give
		// 01000000 and then 20000000 as the first 16 characters.
		StringBuffer buff = new StringBuffer();
		for (int i = 0; i < statusManager.getBoardRow(); i++) {
			for (int j = 0; j < statusManager.getBoardCol(); j++) {
				StoneInfo stone = statusManager.getStone(i, j);
				StoneState state = stone.getState();
				String value = "0";
				if (state == StoneState.BLACK) {
					value = "1";
				} else if (state == StoneState.WHITE) {
					value = "2";
				}
				buff.append(value);
			}
		}

		String board = buff.toString();

		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = pref.edit();
		editor.putString(keyName, board);
		editor.commit();

	}

	/**
	 * SharedPreferencesに指定の石情報を更新します.
	 * 
	 * @param keyName
	 *            キー名
	 * @param stone
	 *            更新対象の石情報
	 */
	private void updateBoardToSharedPreferences(String keyName, StoneInfo stone) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		// Creates the empty string first when the key is missing, for example right after a clear
		// removed it. commit also updates the in-memory preferences, so the getString below sees
		// it.
		boolean isExists = pref.getAll().containsKey(keyName);
		if (!isExists) {
			saveEmptyBoardToSharedPreferences(keyName);
		}

		String board = pref.getString(keyName, null);
		if (board == null) {
			DebugLog.w(String.format(Locale.getDefault(), "Update failure. '%s' data is null.", keyName));
		} else {
			String replaceStr;
			StoneState state = stone.getState();
			if (state == StoneState.BLACK) {
				replaceStr = "1";
			} else if (state == StoneState.WHITE) {
				replaceStr = "2";
			} else {
				replaceStr = "0";
			}

			int row = stone.getRow();
			int col = stone.getCol();
			// Index is cols*row+col: row 3, col 5 gives 8*3+5 = 29.
			int position = (statusManager.getBoardCol() * row) + col;
			StringBuilder builder = new StringBuilder(board);
			builder.replace(position, position + 1, replaceStr);
			String replace = builder.toString();

			SharedPreferences.Editor editor = pref.edit();
			editor.putString(keyName, replace);
			editor.commit();
		}

	}

	/**
	 * SharedPreferencesに保存されている石情報を画面上で再現します.
	 * 
	 * @param keyName
	 *            キー名
	 */
	private void recoveryBoardFromSharedPreferences(String keyName) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		// A missing key leaves the board untouched. Each character maps back by i/8 and i%8 (i=29
		// gives row 3, col 5), and anything other than 1 or 2 reads as empty. Images are refreshed
		// for stones and one redraw follows.
		boolean isExists = pref.getAll().containsKey(keyName);
		if (isExists) {
			String recoveryBoard = pref.getString(keyName, null);
			if (recoveryBoard != null) {
				int len = recoveryBoard.length();
				for (int i = 0; i < len; i++) {
					String value = recoveryBoard.substring(i, i + 1);
					StoneState state;
					if (value.equals("1")) {
						state = StoneState.BLACK;
					} else if (value.equals("2")) {
						state = StoneState.WHITE;
					} else {
						state = StoneState.SPACE;
					}

					int row = i / statusManager.getBoardCol();
					int col = i - (statusManager.getBoardCol() * row);

					StoneInfo stone = statusManager.getStone(row, col);
					stone.setState(state);
					setStoneImageResource(stone);
				}

				updateDraw();
			}
		}
	}

	/**
	 * Starts the drop animation of a placed stone.
	 * 
	 * @param stone
	 */
	private void startPutStoneAnimation(final StoneInfo stone) {
		// block input while the animation runs
		setEnabled(false);
		// This view and all content children are disabled, so no touch or button acts until
		// onAnimationEnd turns them back on.
		AppUtils.setAllChildViewEnable(contentView, false);
		AnimationSet set = new AnimationSet(true);
		// The stone starts a quarter stone above its place. With stoneSize 70 the offset is -17 px
		// after integer division, and it slides down over 300 ms.
		TranslateAnimation translate = new TranslateAnimation(0, 0
				, -stoneSize / 4, 0);
		set.addAnimation(translate);
		translate.setDuration(300);
		translate.setAnimationListener(new Animation.AnimationListener() {
			public void onAnimationStart(Animation animation) {
			}

			public void onAnimationRepeat(Animation animation) {
			}

			// The end callback drives the flow: sound, re-enabling, then
			// completePutStoneAnimation, which for answer moves goes on to captures and the turn
			// end.
			public void onAnimationEnd(Animation animation) {
				SoundEffectPlayer.getInstance().play("SetStone");

				setEnabled(true);
				AppUtils.setAllChildViewEnable(contentView, true);
				completePutStoneAnimation(stone);
			}
		});
		stone.getView().startAnimation(translate);

		// The stone is no longer empty, so this redraw adds its view to the layout.
		updateDraw();
	}

	/**
	 * Called when the drop animation of a placed stone has finished.
	 */
	private void completePutStoneAnimation(StoneInfo stone) {
		// During input only the color buttons are synced to the current player. The current
		// color's button is shown selected and made unclickable.
		if (currentPandaState == PandaTeacherState.INPUT_QUESTION) {
			ImageButton blackBtn = (ImageButton) ((Activity) context)
					.findViewById(R.id.panda_black_btn);
			ImageButton whiteBtn = (ImageButton) ((Activity) context)
					.findViewById(R.id.panda_white_btn);
			if (statusManager.getCurrentPlayer() == PlayerState.BLACK) {
				blackBtn.setClickable(false);
				whiteBtn.setClickable(true);

				blackBtn.setBackgroundResource(R.drawable
						.s3_panda_teacher_black_btn_selected);
				whiteBtn.setBackgroundResource(R.drawable
						.s3_panda_teacher_white_btn);
			} else {
				blackBtn.setClickable(true);
				whiteBtn.setClickable(false);

				blackBtn.setBackgroundResource(R.drawable
						.s3_panda_teacher_black_btn);
				whiteBtn.setBackgroundResource(R.drawable
						.s3_panda_teacher_white_btn_selected);
			}
		} else if (currentPandaState == PandaTeacherState.SET_USER_HANDLE_INPUT) {
			int row = stone.getRow();
			int col = stone.getCol();

			// record the move
			StoneInfo moveStone = new StoneInfo();
			moveStone.setPosition(row, col);
			moveStone.setState(stone.getState());
			movelist.add(moveStone);

			// on the first move, decide whether the correct or the wrong line is being checked
			if (statusManager.getCurrentTurn() == 1) {
				stopFlashingCorrectStones();
				ArrayList<StoneInfo> correctStones = statusManager
						.getOptionStones(OptionStoneType.CORRECT);
				// CORRECT is set when the first move hits any CORRECT point. The check relies on
				// the mode still being NONSELECT from game init or undo.
				for (StoneInfo correctStone : correctStones) {
					if (row == correctStone.getRow()
							&& col == correctStone.getCol()) {
						currentConfirmationMode = PandaTeacherConfirmationMode.CORRECT;
					}
				}
				if (currentConfirmationMode == PandaTeacherConfirmationMode.NONSELECT) {
					currentConfirmationMode = PandaTeacherConfirmationMode.WRONG;
				}
				TextView title = (TextView) ((Activity) context)
						.findViewById(R.id.panda_title_txt);
				TextView message = (TextView) ((Activity) context)
						.findViewById(R.id.panda_message_txt);
				int titleColor;
				String mode;
				String player;
				// CORRECT is shown in red with the first player's opponent as the side to play;
				// WRONG is shown in blue with the first player.
				if (currentConfirmationMode == PandaTeacherConfirmationMode.CORRECT) {
					titleColor = Color.RED;
					mode = context
							.getString(R.string.PandaTeacher_ConfirmModeCorrectText);
					if (statusManager.getFirstPlayer() == PlayerState.BLACK) {
						player = context
								.getString(R.string.PandaTeacher_ConfirmModePlayerWhiteText);
					} else {
						player = context
								.getString(R.string.PandaTeacher_ConfirmModePlayerBlackText);
					}
				} else {
					titleColor = Color.BLUE;
					mode = context
							.getString(R.string.PandaTeacher_ConfirmModeWrongText);
					if (statusManager.getFirstPlayer() == PlayerState.BLACK) {
						player = context
								.getString(R.string.PandaTeacher_ConfirmModePlayerBlackText);
					} else {
						player = context
								.getString(R.string.PandaTeacher_ConfirmModePlayerWhiteText);
					}
				}
				String titleText = context.getString(
						R.string.PandaTeacher_ConfirmModeTitleFormatText, mode);
				String messageText = context.getString(
						R.string.PandaTeacher_ConfirmModePlayingFormatText,
						player);
				title.setTypeface(title.getTypeface(), Typeface.NORMAL);
				title.setTextColor(titleColor);
				title.setText(titleText);
				message.setText(messageText);
			}

			// check for captured stones
			int removeCount = detector.detectFromSetStone(row, col);
			// With captures, the turn end waits until the last fade finishes in
			// completeRemoveStonesAnimation. Without captures, the turn ends at once.
			if (removeCount > 0) {
				DebugLog.v(String
						.format(Locale.getDefault(),
								"Put Stone(row = %d, col = %d). Count to be removed(%d)"
								, row, col, removeCount));
				ArrayList<StoneInfo> removeList = checkRemoveWaitStones();
				startRemoveStonesAnimation(removeList);
			} else {
				DebugLog.v(String
						.format(Locale.getDefault(),
								"Put Stone(row = %d, col = %d)."
								, row, col, removeCount));
				updateGameState(GameState.TURN_END);
			}
		}
	}

	/**
	 * Starts the remove animation of every given stone.
	 * 
	 * @param removeStoneList
	 */
	private void startRemoveStonesAnimation(ArrayList<StoneInfo> removeStoneList) {
		for (StoneInfo removeStone : removeStoneList) {
			startRemoveStoneAnimation(removeStone);
		}
	}

	/**
	 * Starts the fade-out animation of a captured stone.
	 * 
	 * @param stone
	 */
	private void startRemoveStoneAnimation(final StoneInfo stone) {
		// block input while the animation runs
		setEnabled(false);
		AppUtils.setAllChildViewEnable(contentView, false);
		// Fades out over 500 ms and holds the end frame. completeRemoveStoneAnimation restores the
		// image alpha after emptying the point, so a later stone on that point shows.
		AlphaAnimation alpha = new AlphaAnimation(1.0f, 0.0f);
		alpha.setDuration(500);
		alpha.setFillAfter(true);
		alpha.setFillEnabled(true);

		alpha.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
			@Override
			public void onAnimationEnd(Animation animation) {
				setEnabled(true);
				AppUtils.setAllChildViewEnable(contentView, true);
				completeRemoveStoneAnimation(stone);
			}
		});
		stone.getView().startAnimation(alpha);
	}

	/**
	 * Each fade end clears its own flag and point. Only when no flagged stone remains does the
	 * whole batch finish. During answering, each removed point is also passed to
	 * record.saveRecord.
	 */
	private void completeRemoveStoneAnimation(StoneInfo stone) {
		DebugLog.d(String.format(Locale.getDefault()
				, "Remove Stone(row = %d, col = %d)."
				, stone.getRow(), stone.getCol()));
		if (currentPandaState == PandaTeacherState.SET_USER_HANDLE_INPUT) {
			record.saveRecord(stone.getRow(), stone.getCol());
		}
		stone.setRemove(false);
		stone.setState(StoneState.SPACE);
		stone.getView().setAlpha(255);

		// wait until no stone is left waiting for removal
		for (int row = 0; row < statusManager.getBoardRow(); row++) {
			for (int col = 0; col < statusManager.getBoardCol(); col++) {
				StoneInfo removeWaitStone = statusManager.getStone(row, col);
				boolean isRemoveWait = removeWaitStone.isRemove();
				if (isRemoveWait) {
					return;
				}
			}
		}
		completeRemoveStonesAnimation();
	}

	/**
	 * Called when all captured stones have been removed.
	 */
	private void completeRemoveStonesAnimation() {
		DebugLog.e("\u5168\u3066\u306e\u524a\u9664\u5bfe\u8c61\u306e\u7881\u77f3\u306e\u524a\u9664\u30a2\u30cb\u30e1\u30fc\u30b7\u30e7\u30f3\u5b8c\u4e86");
		// After a full clear during input, the color buttons are synced again. During answering,
		// the move's turn ends now that its captures are gone.
		if (currentPandaState == PandaTeacherState.INPUT_QUESTION) {
			ImageButton blackBtn = (ImageButton) ((Activity) context)
					.findViewById(R.id.panda_black_btn);
			ImageButton whiteBtn = (ImageButton) ((Activity) context)
					.findViewById(R.id.panda_white_btn);
			if (statusManager.getCurrentPlayer() == PlayerState.BLACK) {
				blackBtn.setClickable(false);
				whiteBtn.setClickable(true);

				blackBtn.setBackgroundResource(R.drawable
						.s3_panda_teacher_black_btn_selected);
				whiteBtn.setBackgroundResource(R.drawable
						.s3_panda_teacher_white_btn);
			} else {
				blackBtn.setClickable(true);
				whiteBtn.setClickable(false);

				blackBtn.setBackgroundResource(R.drawable
						.s3_panda_teacher_black_btn);
				whiteBtn.setBackgroundResource(R.drawable
						.s3_panda_teacher_white_btn_selected);
			}
		} else if (currentPandaState == PandaTeacherState.SET_USER_HANDLE_INPUT) {
			updateGameState(GameState.TURN_END);
		}
	}

	/**
	 * Shows the outer stones that have a view.
	 */
	private void showDeformedOuterStones() {
		// Adds the server-added outer marks, the OUTER stones with a view, back on top of the
		// board. Used after the tips dialog is cancelled or a calc error returns to the confirm
		// phase.
		ArrayList<StoneInfo> outerStones = statusManager
				.getOptionStones(OptionStoneType.OUTER);
		for (StoneInfo stone : outerStones) {
			if (stone.getView() != null) {
				addView(stone.getView());
			}
		}
	}

	/**
	 * Hides the outer stones that have a view.
	 */
	private void hideDeformedOuterStones() {
		// Removes those marks from the layout while the tips dialog is up. The stones stay in
		// OUTER.
		ArrayList<StoneInfo> outerStones = statusManager
				.getOptionStones(OptionStoneType.OUTER);
		for (StoneInfo stone : outerStones) {
			if (stone.getView() != null) {
				removeView(stone.getView());
			}
		}
	}

	/**
	 * Removes the outer stones that have a view from the outer option stones.
	 */
	private void deleteDeformedOuterStones() {
		ArrayList<StoneInfo> outerStones = statusManager
				.getOptionStones(OptionStoneType.OUTER);
		// The stones are collected first and removed afterwards, so OUTER is not changed while it
		// is being iterated.
		ArrayList<StoneInfo> deformedOuterStones = new ArrayList<StoneInfo>();
		for (StoneInfo stone : outerStones) {
			if (stone.getView() != null) {
				deformedOuterStones.add(stone);
			}
		}
		for (StoneInfo stone : deformedOuterStones) {
			statusManager.removeOptionStone(OptionStoneType.OUTER, stone);
		}
	}

	/**
	 * Starts flashing the correct stones.
	 */
	private void startFlashingCorrectStones() {
		// Shows each correct stone and makes it blink. A new 1-to-0 alpha animation of 500 ms
		// reverses forever, or an existing one is restarted if it never started or has ended.
		ArrayList<StoneInfo> correctStones = statusManager
				.getOptionStones(OptionStoneType.CORRECT);
		for (StoneInfo stone : correctStones) {
			ImageView view = stone.getView();
			view.setAlpha(255);
			Animation animation = view.getAnimation();
			if (animation == null) {
				AlphaAnimation alpha = new AlphaAnimation(1.0f, 0.0f);
				alpha.setDuration(500);
				alpha.setRepeatMode(Animation.REVERSE);
				alpha.setRepeatCount(Animation.INFINITE);
				view.startAnimation(alpha);
			} else {
				if (!animation.hasStarted() || animation.hasEnded()) {
					animation.start();
				}
			}
		}
	}

	/**
	 * Stops flashing the correct stones and hides them.
	 */
	private void stopFlashingCorrectStones() {
		// Hides each correct stone with alpha 0 and cancels its animation. The stones stay in the
		// list for the next start.
		ArrayList<StoneInfo> correctStones = statusManager
				.getOptionStones(OptionStoneType.CORRECT);
		for (StoneInfo stone : correctStones) {
			ImageView view = stone.getView();
			view.setAlpha(0);
			Animation animation = view.getAnimation();
			if (animation != null) {
				animation.cancel();
			}
		}
	}

	/**
	 * Sends the get_tips request.
	 */
	private void sendRequestGetTips(Integer count) {
		// Every request carries cmd, sqn, userkey (empty when none is stored) and termkey, and
		// reports to this view's HttpRequestAsync callbacks.
		HttpGetRequestAsync request = new HttpGetRequestAsync(
				context.getString(R.string.HttpConnect_ServerUrl), this);
		request.addRequestParam("cmd", "get_tips");
		request.addRequestParam("sqn", AppUtils.createSqnKey(context));
		request.addRequestParam("userkey", PreferenceManager
				.getDefaultSharedPreferences(context).getString("userkey", ""));
		request.addRequestParam("termkey", AppUtils.getAndroidUID(context));
		request.addRequestParam("count", count.toString());

		request.execute(new String[0]);
	}

	/**
	 * Sends the arrange_board request.
	 */
	private void sendRequestArrangeBoard() {
		HttpGetRequestAsync request = new HttpGetRequestAsync(
				context.getString(R.string.HttpConnect_ServerUrl), this);

		request.addRequestParam("cmd", "arrange_board");
		request.addRequestParam("sqn", AppUtils.createSqnKey(context));
		request.addRequestParam("userkey", PreferenceManager
				.getDefaultSharedPreferences(context).getString("userkey", ""));
		request.addRequestParam("termkey", AppUtils.getAndroidUID(context));
		// Each option list is sent as black and white point bitmaps in hex;
		// createBoardListFromStoneArray describes the format.
		String boardTarget = createBoardListFromStoneArray(statusManager
				.getOptionStones(OptionStoneType.TARGET), true);
		String boardInner = createBoardListFromStoneArray(statusManager
				.getOptionStones(OptionStoneType.INNER), true);
		String boardOuter = createBoardListFromStoneArray(statusManager
				.getOptionStones(OptionStoneType.OUTER), true);
		request.addRequestParam("board_target", boardTarget);
		request.addRequestParam("board_inner", boardInner);
		request.addRequestParam("board_outer", boardOuter);

		request.execute(new String[0]);
	}

	/**
	 * Sends the calc_question request.
	 */
	private void sendRequestCalcQuestion() {
		HttpGetRequestAsync request = new HttpGetRequestAsync(
				context.getString(R.string.HttpConnect_ServerUrl), this);
		// The three calculation commands allow 60 s to connect and 60 s to read.
		request.setConnectionTimeOut(60000);
		request.setSocketTimeOut(60000);

		String turn;
		// turn is 1 when black moves first and 2 when white does.
		if (statusManager.getFirstPlayer() == PlayerState.BLACK) {
			turn = "1";
		} else {
			turn = "2";
		}
		String boardTarget = createBoardListFromStoneArray(statusManager
				.getOptionStones(OptionStoneType.TARGET), true);
		String boardInner = createBoardListFromStoneArray(statusManager
				.getOptionStones(OptionStoneType.INNER), true);
		String boardOuter = createBoardListFromStoneArray(statusManager
				.getOptionStones(OptionStoneType.OUTER), true);
		request.addRequestParam("cmd", "calc_question");
		request.addRequestParam("sqn", AppUtils.createSqnKey(context));
		request.addRequestParam("userkey", PreferenceManager
				.getDefaultSharedPreferences(context).getString("userkey", ""));
		request.addRequestParam("termkey", AppUtils.getAndroidUID(context));
		request.addRequestParam("turn", turn);
		request.addRequestParam("board_target", boardTarget);
		request.addRequestParam("board_inner", boardInner);
		request.addRequestParam("board_outer", boardOuter);

		request.execute(new String[0]);

		// The phase changes after the request is queued. Entering JUDGING_QUESTION resets the
		// stored result and the abort flag.
		updatePandaState(PandaTeacherState.JUDGING_QUESTION);
	}

	/**
	 * Sends the check_calc_question request.
	 */
	private void sendRequestCheckCalcQuestion() {
		HttpGetRequestAsync request = new HttpGetRequestAsync(
				context.getString(R.string.HttpConnect_ServerUrl), this);
		request.setConnectionTimeOut(60000);
		request.setSocketTimeOut(60000);

		request.addRequestParam("cmd", "check_calc_question");
		request.addRequestParam("sqn", AppUtils.createSqnKey(context));
		request.addRequestParam("userkey", PreferenceManager
				.getDefaultSharedPreferences(context).getString("userkey", ""));
		request.addRequestParam("termkey", AppUtils.getAndroidUID(context));

		request.execute(new String[0]);
	}

	/**
	 * Sends the abort_calc_question request.
	 */
	private void sendRequestAbortCalcQuestion() {
		// The flag is set before sending, so calc and check replies that arrive later are dropped
		// in onRequestFinished.
		isRequestedCalcQuestionAboart = true;
		HttpGetRequestAsync request = new HttpGetRequestAsync(
				context.getString(R.string.HttpConnect_ServerUrl), this);
		request.setConnectionTimeOut(60000);
		request.setSocketTimeOut(60000);
		request.addRequestParam("cmd", "abort_calc_question");
		request.addRequestParam("sqn", AppUtils.createSqnKey(context));
		request.addRequestParam("userkey", PreferenceManager
				.getDefaultSharedPreferences(context).getString("userkey", ""));
		request.addRequestParam("termkey", AppUtils.getAndroidUID(context));

		request.execute(new String[0]);
	}

	/**
	 * Sends the post_movelist request.
	 */
	private void sendRequestPostMovelist() {
		HttpGetRequestAsync request = new HttpGetRequestAsync(
				context.getString(R.string.HttpConnect_ServerUrl), this);
		// Sends all moves so far, not just the last one. receiveResponsePostMovelist removes this
		// same text from the reply's movelist to find the server's move.
		String movelistStr = createMovelistStringFromStoneArray(movelist);
		request.addRequestParam("cmd", "post_movelist");
		request.addRequestParam("sqn", AppUtils.createSqnKey(context));
		request.addRequestParam("userkey", PreferenceManager
				.getDefaultSharedPreferences(context).getString("userkey", ""));
		request.addRequestParam("termkey", AppUtils.getAndroidUID(context));
		request.addRequestParam("question_id", questionId);
		request.addRequestParam("movelist", movelistStr);

		request.execute(new String[0]);
	}

	/**
	 * Handles the get_tips response.
	 */
	@SuppressLint("InflateParams")
	private void receiveResponseGetTips(HttpRequestAsync httpRequestAsync
			, HashMap<String, String> response) {
		// retcode, and on success count and each layout_i, must be numeric, or Integer.parseInt
		// throws.
		int retcode = Integer.parseInt(response.get("retcode"));
		String errcode = response.get("errcode");
		if (retcode == 0) {
			int count = Integer.parseInt(response.get("count"));
			if (tipsInfos == null) {
				tipsInfos = new ArrayList<TipsInfo>();
			} else {
				tipsInfos.clear();
			}
			// With count 4 the keys read are layout_0 to layout_3, tips_title_i and tips_text_i.
			// tips_image_i is read only when layout_i is above 0.
			for (int index = 0; index < count; ++index) {
				String keyword = String.format(Locale.US,
						"layout_%d", index);
				int layoutType = Integer.parseInt(response.get(keyword));
				TipsDialog.TipsLayoutType type = TipsDialog.TipsLayoutType.getType(layoutType);
				keyword = String.format(Locale.US, "tips_title_%d",
						index);
				String tipsTitle = response.get(keyword);
				keyword = String.format(Locale.US, "tips_text_%d",
						index);
				String tipsText = response.get(keyword);
				TipsInfo info = new TipsInfo();
				info.setLayoutType(type);
				info.setTitle(tipsTitle);
				info.setText(tipsText);
				if (layoutType > 0) {
					keyword = String.format(Locale.US,
							"tips_image_%d", index);
					String tipsImage = response.get(keyword);
					info.setImageUrl(tipsImage);
				}
				tipsInfos.add(info);
			}
			startDownloadTipsImages(tipsInfos);
		} else if (retcode == 1) {
			// no tips: go straight to calculating the question
			if (currentPandaState == PandaTeacherState.CONFIRM_DEFORMED_EXTERNAL_STONE) {
				// Without tips, the dialog opens in its plain waiting form and calculation starts
				// at once. This happens only in the confirm phase, and retcode 2 does the same.
				tipsView.changeContentsType(TipsDialog.TipsLayoutType.Non);
				tipsView.changeHeaderType(TipsDialog.TipsHeaderType.Waiting);
				tipsView.show();
				hideDeformedOuterStones();
				sendRequestCalcQuestion();
			}
		} else if (retcode == 2) {
			if (currentPandaState == PandaTeacherState.CONFIRM_DEFORMED_EXTERNAL_STONE) {
				tipsView.changeContentsType(TipsDialog.TipsLayoutType.Non);
				tipsView.changeHeaderType(TipsDialog.TipsHeaderType.Waiting);
				tipsView.show();
				hideDeformedOuterStones();
				sendRequestCalcQuestion();
			}
		} else if (retcode < 0) {
			AppUtils.createServerErrorDialog(context, httpRequestAsync,
					retcode, errcode, false, false, false, mDialogHolder);
		} else {
			AppUtils.createServerErrorDialog(context, httpRequestAsync,
					retcode, errcode, false, false, false, mDialogHolder);
		}
	}

	@SuppressLint("RtlHardcoded")
	private void receiveResponseArrangeBoard(HttpRequestAsync request,
			final HashMap<String, String> response) {
		// Only retcode 0 and 31 carry a board. Every other code shows a dialog whose dismissal
		// moves to the phase it names: 11 to 13 target selection, 21, 22, 32, 33, 51, 52 inner
		// selection, 53 to 55 and 99 input, 1 purchase or title. The request is sent during
		// SELECT_INNER_STONE, so the inner-selection codes only close the dialog.
		final int retcode = Integer.parseInt(response.get("retcode"));
		final String errcode = response.get("errcode");
		// retcode=0 or 31で処理が分岐
		if (retcode != 0 && retcode != 31) {
			if (retcode == 1) {
				ServerErrorDaialog dialog = new ServerErrorDaialog(
						context,
						context.getString(R.string.ServerError_PremiumPeriodEnded),
						context.getString(R.string.ServerError_ButtonValue_PurchasePremium),
						context.getString(R.string.ServerError_ButtonValue_ReturnTop));
				mDialogHolder.addDialog(dialog);
				dialog.setOnServerErrorActionListener(new ServerErrorDaialog.OnServerErrorActionListener() {

					@Override
					public void ServerErrorSelectPositive(
							ServerErrorDaialog dialog) {
						dialog.dismiss();
						// プレミアムプラン購入画面に移動
						AppUtils.nextIntent((Activity) context,
								PurchaseActivity.class, true);
					}

					@Override
					public void ServerErrorSelectCancel(
							ServerErrorDaialog dialog) {
						dialog.dismiss();
						// タイトル画面に移動
						AppUtils.nextIntent((Activity) context,
								TitleActivity.class, true);
					}
				});
				dialog.show();
			} else if (retcode == 11) {
				ServerErrorDaialog dialog = new ServerErrorDaialog(
						context,
						context.getString(R.string.ServerError_PandaTeacherError11),
						context.getString(R.string.ServerError_ButtonValue_Ok));
				mDialogHolder.addDialog(dialog);
				dialog.setOnServerErrorActionListener(new ServerErrorDaialog.OnServerErrorActionListener() {

					@Override
					public void ServerErrorSelectPositive(
							ServerErrorDaialog dialog) {
						dialog.dismiss();
						// パンダティーチャーステート変更
						updatePandaState(PandaTeacherState.SELECT_TARGET_STONE);
					}

					@Override
					public void ServerErrorSelectCancel(
							ServerErrorDaialog dialog) {
						ServerErrorSelectPositive(dialog);
					}
				});
				dialog.show();
			} else if (retcode == 12) {
				ServerErrorDaialog dialog = new ServerErrorDaialog(
						context,
						context.getString(R.string.ServerError_PandaTeacherError12),
						context.getString(R.string.ServerError_ButtonValue_Ok));
				mDialogHolder.addDialog(dialog);
				dialog.setOnServerErrorActionListener(new ServerErrorDaialog.OnServerErrorActionListener() {

					@Override
					public void ServerErrorSelectPositive(
							ServerErrorDaialog dialog) {
						dialog.dismiss();
						// パンダティーチャーステート変更
						updatePandaState(PandaTeacherState.SELECT_TARGET_STONE);
					}

					@Override
					public void ServerErrorSelectCancel(
							ServerErrorDaialog dialog) {
						ServerErrorSelectPositive(dialog);
					}
				});
				dialog.show();
			} else if (retcode == 13) {
				ServerErrorDaialog dialog = new ServerErrorDaialog(
						context,
						context.getString(R.string.ServerError_PandaTeacherError13),
						context.getString(R.string.ServerError_ButtonValue_Ok));
				mDialogHolder.addDialog(dialog);
				dialog.setOnServerErrorActionListener(new ServerErrorDaialog.OnServerErrorActionListener() {

					@Override
					public void ServerErrorSelectPositive(
							ServerErrorDaialog dialog) {
						dialog.dismiss();
						// パンダティーチャーステート変更
						updatePandaState(PandaTeacherState.SELECT_TARGET_STONE);
					}

					@Override
					public void ServerErrorSelectCancel(
							ServerErrorDaialog dialog) {
						ServerErrorSelectPositive(dialog);
					}
				});
				dialog.show();
			} else if (retcode == 21) {
				ServerErrorDaialog dialog = new ServerErrorDaialog(
						context,
						context.getString(R.string.ServerError_PandaTeacherError21),
						context.getString(R.string.ServerError_ButtonValue_Ok));
				mDialogHolder.addDialog(dialog);
				dialog.setOnServerErrorActionListener(new ServerErrorDaialog.OnServerErrorActionListener() {

					@Override
					public void ServerErrorSelectPositive(
							ServerErrorDaialog dialog) {
						dialog.dismiss();
						// パンダティーチャーステート変更
						updatePandaState(PandaTeacherState.SELECT_INNER_STONE);
					}

					@Override
					public void ServerErrorSelectCancel(
							ServerErrorDaialog dialog) {
						ServerErrorSelectPositive(dialog);
					}
				});
				dialog.show();
			} else if (retcode == 22) {
				ServerErrorDaialog dialog = new ServerErrorDaialog(
						context,
						context.getString(R.string.ServerError_PandaTeacherError22),
						context.getString(R.string.ServerError_ButtonValue_Ok));
				mDialogHolder.addDialog(dialog);
				dialog.setOnServerErrorActionListener(new ServerErrorDaialog.OnServerErrorActionListener() {

					@Override
					public void ServerErrorSelectPositive(
							ServerErrorDaialog dialog) {
						dialog.dismiss();
						// パンダティーチャーステート変更
						updatePandaState(PandaTeacherState.SELECT_INNER_STONE);
					}

					@Override
					public void ServerErrorSelectCancel(
							ServerErrorDaialog dialog) {
						ServerErrorSelectPositive(dialog);
					}
				});
				dialog.show();
			} else if (retcode == 32) {
				ServerErrorDaialog dialog = new ServerErrorDaialog(
						context,
						context.getString(R.string.ServerError_PandaTeacherError32),
						context.getString(R.string.ServerError_ButtonValue_Ok));
				mDialogHolder.addDialog(dialog);
				dialog.setOnServerErrorActionListener(new ServerErrorDaialog.OnServerErrorActionListener() {

					@Override
					public void ServerErrorSelectPositive(
							ServerErrorDaialog dialog) {
						dialog.dismiss();
						// パンダティーチャーステート変更
						updatePandaState(PandaTeacherState.SELECT_INNER_STONE);
					}

					@Override
					public void ServerErrorSelectCancel(
							ServerErrorDaialog dialog) {
						ServerErrorSelectPositive(dialog);
					}
				});
				dialog.show();
			} else if (retcode == 33) {
				ServerErrorDaialog dialog = new ServerErrorDaialog(
						context,
						context.getString(R.string.ServerError_PandaTeacherError33),
						context.getString(R.string.ServerError_ButtonValue_Ok));
				mDialogHolder.addDialog(dialog);
				dialog.setOnServerErrorActionListener(new ServerErrorDaialog.OnServerErrorActionListener() {

					@Override
					public void ServerErrorSelectPositive(
							ServerErrorDaialog dialog) {
						dialog.dismiss();
						// パンダティーチャーステート変更
						updatePandaState(PandaTeacherState.SELECT_INNER_STONE);
					}

					@Override
					public void ServerErrorSelectCancel(
							ServerErrorDaialog dialog) {
						ServerErrorSelectPositive(dialog);
					}
				});
				dialog.show();
			} else if (retcode == 51) {
				ServerErrorDaialog dialog = new ServerErrorDaialog(
						context,
						context.getString(R.string.ServerError_PandaTeacherError51),
						context.getString(R.string.ServerError_ButtonValue_Ok));
				mDialogHolder.addDialog(dialog);
				dialog.setOnServerErrorActionListener(new ServerErrorDaialog.OnServerErrorActionListener() {

					@Override
					public void ServerErrorSelectPositive(
							ServerErrorDaialog dialog) {
						dialog.dismiss();
						// パンダティーチャーステート変更
						updatePandaState(PandaTeacherState.SELECT_INNER_STONE);
					}

					@Override
					public void ServerErrorSelectCancel(
							ServerErrorDaialog dialog) {
						ServerErrorSelectPositive(dialog);
					}
				});
				dialog.show();
			} else if (retcode == 52) {
				ServerErrorDaialog dialog = new ServerErrorDaialog(
						context,
						context.getString(R.string.ServerError_PandaTeacherError52),
						context.getString(R.string.ServerError_ButtonValue_Ok));
				mDialogHolder.addDialog(dialog);
				dialog.setOnServerErrorActionListener(new ServerErrorDaialog.OnServerErrorActionListener() {

					@Override
					public void ServerErrorSelectPositive(
							ServerErrorDaialog dialog) {
						dialog.dismiss();
						// パンダティーチャーステート変更
						updatePandaState(PandaTeacherState.SELECT_INNER_STONE);
					}

					@Override
					public void ServerErrorSelectCancel(
							ServerErrorDaialog dialog) {
						ServerErrorSelectPositive(dialog);
					}
				});
				dialog.show();
			} else if (retcode == 53) {
				ServerErrorDaialog dialog = new ServerErrorDaialog(
						context,
						context.getString(R.string.ServerError_PandaTeacherError53),
						context.getString(R.string.ServerError_ButtonValue_Ok));
				mDialogHolder.addDialog(dialog);
				dialog.setOnServerErrorActionListener(new ServerErrorDaialog.OnServerErrorActionListener() {

					@Override
					public void ServerErrorSelectPositive(
							ServerErrorDaialog dialog) {
						dialog.dismiss();
						// パンダティーチャーステート変更
						updatePandaState(PandaTeacherState.INPUT_QUESTION);
					}

					@Override
					public void ServerErrorSelectCancel(
							ServerErrorDaialog dialog) {
						ServerErrorSelectPositive(dialog);
					}
				});
				dialog.show();
			} else if (retcode == 54) {
				ServerErrorDaialog dialog = new ServerErrorDaialog(
						context,
						context.getString(R.string.ServerError_PandaTeacherError54),
						context.getString(R.string.ServerError_ButtonValue_Ok));
				mDialogHolder.addDialog(dialog);
				dialog.setOnServerErrorActionListener(new ServerErrorDaialog.OnServerErrorActionListener() {

					@Override
					public void ServerErrorSelectPositive(
							ServerErrorDaialog dialog) {
						dialog.dismiss();
						// パンダティーチャーステート変更
						updatePandaState(PandaTeacherState.INPUT_QUESTION);
					}

					@Override
					public void ServerErrorSelectCancel(
							ServerErrorDaialog dialog) {
						ServerErrorSelectPositive(dialog);
					}
				});
				dialog.show();
			} else if (retcode == 55) {
				ServerErrorDaialog dialog = new ServerErrorDaialog(
						context,
						context.getString(R.string.ServerError_PandaTeacherError55),
						context.getString(R.string.ServerError_ButtonValue_Ok));
				mDialogHolder.addDialog(dialog);
				dialog.setOnServerErrorActionListener(new ServerErrorDaialog.OnServerErrorActionListener() {

					@Override
					public void ServerErrorSelectPositive(
							ServerErrorDaialog dialog) {
						dialog.dismiss();
						// パンダティーチャーステート変更
						updatePandaState(PandaTeacherState.INPUT_QUESTION);
					}

					@Override
					public void ServerErrorSelectCancel(
							ServerErrorDaialog dialog) {
						ServerErrorSelectPositive(dialog);
					}
				});
				dialog.show();
			} else if (retcode == 99) {
				ServerErrorDaialog dialog = new ServerErrorDaialog(
						context,
						context.getString(R.string.ServerError_PandaTeacherError99_1),
						context.getString(R.string.ServerError_ButtonValue_Ok));
				mDialogHolder.addDialog(dialog);
				dialog.setOnServerErrorActionListener(new ServerErrorDaialog.OnServerErrorActionListener() {

					@Override
					public void ServerErrorSelectPositive(
							ServerErrorDaialog dialog) {
						dialog.dismiss();
						// パンダティーチャーステート変更
						updatePandaState(PandaTeacherState.INPUT_QUESTION);
					}

					@Override
					public void ServerErrorSelectCancel(
							ServerErrorDaialog dialog) {
						ServerErrorSelectPositive(dialog);
					}
				});
				dialog.show();
			} else if (retcode < 0) {
				// サーバーエラーダイアログ表示
				AppUtils.createServerErrorDialog(context, request, retcode,
						errcode, false, false, false, mDialogHolder);
			} else {
				// サーバーエラーダイアログ表示
				AppUtils.createServerErrorDialog(context, request, retcode,
						errcode, false, false, false, mDialogHolder);
			}
		} else {
			// 31 without board_outer is shown as error 31. 31 with a board is processed like 0.
			String responseBoardOuter = response.get("board_outer");

			if (retcode == 31 && responseBoardOuter == null) {
				ServerErrorDaialog dialog = new ServerErrorDaialog(
						context,
						context.getString(R.string.ServerError_PandaTeacherError31),
						context.getString(R.string.ServerError_ButtonValue_Ok));
				mDialogHolder.addDialog(dialog);
				dialog.setOnServerErrorActionListener(new ServerErrorDaialog.OnServerErrorActionListener() {

					@Override
					public void ServerErrorSelectPositive(
							ServerErrorDaialog dialog) {
						dialog.dismiss();
						// パンダティーチャーステート変更
						updatePandaState(PandaTeacherState.SELECT_INNER_STONE);
					}

					@Override
					public void ServerErrorSelectCancel(
							ServerErrorDaialog dialog) {
						ServerErrorSelectPositive(dialog);
					}
				});
				dialog.show();
			} else {
				// The reply is passed through exchangeStringOddEven, the same call used when
				// encoding, then expanded to one bit per character. The first 80 bits are black
				// points and the next 80 white, so bit 85 is white at row 0, col 5.
				responseBoardOuter = AppUtils
						.exchangeStringOddEven(responseBoardOuter);
				String responseBoardOuterBinary = convertBoardBinaryFromHexadecimal(responseBoardOuter);
				int length = responseBoardOuterBinary.length();

				// 外側石の処理
				ArrayList<StoneInfo> exsitingOuterStones = statusManager
						.getOptionStones(PandaTeacherStatusManager.OptionStoneType.OUTER);
				// When OUTER is empty, each set bit becomes a board stone and an outer mark with a
				// view.
				if (exsitingOuterStones == null
						|| exsitingOuterStones.size() == 0) {
					for (int i = 0; i < length; i++) {
						String value = responseBoardOuterBinary.substring(i,
								i + 1);

						if (!value.equals("0")) {
							StoneState outerState;
							int row;
							int col;
							int boardMaxCount = statusManager.getBoardRow()
									* statusManager.getBoardCol();
							if (i < boardMaxCount) {
								outerState = StoneState.BLACK;
								row = i / statusManager.getBoardCol();
								col = i - (statusManager.getBoardCol() * row);
							} else {
								outerState = StoneState.WHITE;
								row = (i - boardMaxCount)
										/ statusManager.getBoardCol();
								col = (i - boardMaxCount)
										- (statusManager.getBoardCol() * row);
							}
							StoneInfo stone = statusManager.getStone(row, col);
							stone.setState(outerState);
							setStoneImageResource(stone);

							// 外側石配列にセット
							StoneInfo outerStone = new StoneInfo();
							outerStone.setPosition(row, col);
							outerStone.setRect(stone.getRect());
							outerStone.setState(outerState);
							Rect rect = outerStone.getRect();
							LayoutParams params = new LayoutParams(
									rect.width(), rect.height());
							params.gravity = Gravity.LEFT | Gravity.TOP;
							params.setMargins(rect.left, rect.top, 0, 0);
							ImageView stoneView = new ImageView(context);
							stoneView.setLayoutParams(params);
							stoneView
									.setImageResource(R.drawable.s3_panda_teacher_stone_outer_mark);
							outerStone.setView(stoneView);
							statusManager.addOptionStone(PandaTeacherStatusManager.OptionStoneType.OUTER,
									outerStone);
						}
					}
				} else {
					// Otherwise the existing outer stones are encoded the same way and compared
					// bit by bit. A 1 only in the reply adds a stone with an outer mark; a 1 only
					// in the existing set removes it from OUTER and empties its point. Matching
					// bits leave things as they are.
					String exsitingBoardOuter = createBoardListFromStoneArray(
							exsitingOuterStones, true);
					exsitingBoardOuter = AppUtils
							.exchangeStringOddEven(exsitingBoardOuter);
					String exsitingBoardOuterBinary = convertBoardBinaryFromHexadecimal(exsitingBoardOuter);

					for (int i = 0; i < length; i++) {
						String resValue = responseBoardOuterBinary.substring(i,
								i + 1);
						String exsValue = exsitingBoardOuterBinary.substring(i,
								i + 1);

						if (!resValue.equals(exsValue)) {
							StoneState outerState;
							int row;
							int col;
							int boardMaxCount = statusManager.getBoardRow()
									* statusManager.getBoardCol();
							if (i < boardMaxCount) {
								outerState = StoneState.BLACK;
								row = i / statusManager.getBoardCol();
								col = i - (statusManager.getBoardCol() * row);
							} else {
								outerState = StoneState.WHITE;
								row = (i - boardMaxCount)
										/ statusManager.getBoardCol();
								col = (i - boardMaxCount)
										- (statusManager.getBoardCol() * row);
							}

							if (resValue.equals("0") && exsValue.equals("1")) {
								// 削除
								StoneInfo removeStone = statusManager
										.getOptionStone(PandaTeacherStatusManager.OptionStoneType.OUTER,
												row, col);
								statusManager.removeOptionStone(
										PandaTeacherStatusManager.OptionStoneType.OUTER, removeStone);
								StoneInfo stone = statusManager.getStone(row,
										col);
								stone.setState(StoneState.SPACE);
							} else if (resValue.equals("1")
									&& exsValue.equals("0")) {
								// 追加
								StoneInfo stone = statusManager.getStone(row,
										col);
								stone.setState(outerState);
								setStoneImageResource(stone);

								// 外側石配列にセット
								StoneInfo outerStone = new StoneInfo();
								outerStone.setPosition(row, col);
								outerStone.setRect(stone.getRect());
								outerStone.setState(outerState);
								Rect rect = outerStone.getRect();
								LayoutParams params = new LayoutParams(
										rect.width(), rect.height());
								params.gravity = Gravity.LEFT | Gravity.TOP;
								params.setMargins(rect.left, rect.top, 0, 0);
								ImageView stoneView = new ImageView(context);
								stoneView.setLayoutParams(params);
								stoneView
										.setImageResource(R.drawable.s3_panda_teacher_stone_outer_mark);
								outerStone.setView(stoneView);
								statusManager.addOptionStone(
										PandaTeacherStatusManager.OptionStoneType.OUTER, outerStone);
							}
						}
					}

				}

				// 参考陣地の処理
				String judgementArea = response.get("board_area");
				// The reference area is decoded the same way but without a color split. Each set
				// bit adds a JUDGEMENT_AREA mark at row i/8, column i%8.
				judgementArea = AppUtils.exchangeStringOddEven(judgementArea);
				String judgementAreaBinary = convertBoardBinaryFromHexadecimal(judgementArea);
				length = judgementAreaBinary.length();
				for (int i = 0; i < length; i++) {
					String value = judgementAreaBinary.substring(i, i + 1);

					if (!value.equals("0")) {
						int row = i / statusManager.getBoardCol();
						int col = i - (statusManager.getBoardCol() * row);

						// 参考陣地配列にセット
						StoneInfo areaStone = new StoneInfo();
						areaStone.setPosition(row, col);
						areaStone.setRect(statusManager.getStone(row, col)
								.getRect());
						areaStone.setState(StoneState.SPACE);
						Rect rect = areaStone.getRect();
						LayoutParams params = new LayoutParams(rect.width(),
								rect.height());
						params.gravity = Gravity.LEFT | Gravity.TOP;
						params.setMargins(rect.left, rect.top, 0, 0);
						ImageView stoneView = new ImageView(context);
						stoneView.setLayoutParams(params);
						stoneView
								.setImageResource(R.drawable.s3_panda_teacher_stone_detect_area_mark);
						areaStone.setView(stoneView);
						statusManager.addOptionStone(
								PandaTeacherStatusManager.OptionStoneType.JUDGEMENT_AREA, areaStone);
					}
				}

				// パンダティーチャーステート変更
				updatePandaState(PandaTeacherState.CONFIRM_DEFORMED_EXTERNAL_STONE);
			}
		}
	}

    /**
     * Handles calc_question, check_calc_question and abort replies alike. With retcode 0, result 0
     * keeps polling, 1 to 50 is success, 51 and 99 return to confirm with outer marks shown, and
     * 52 returns to confirm. Other retcodes show a dialog that leads to target selection, inner
     * selection, input, confirm, purchase or the title screen.
     */
    @SuppressLint("RtlHardcoded")
    private void receiveResponseCalcQuestion(HttpRequestAsync request, HashMap<String, String> response) {
        int retcode = Integer.parseInt(response.get("retcode"));
        String errcode = response.get("errcode");
        String cmd = response.get("cmd");

        if (retcode == 0) {
            int result = Integer.parseInt(response.get("result"));
            // The stored code and message use the raw result. The listener and the branches below
            // see 52 for an aborted success.
            calcQuestionResultCode = result;
            calcQuestionResultMessage = createPandaTeacherResultMessage(result, statusManager.getFirstPlayer(), targetStoneState);
            if (cmd.equals("abort_calc_question") && (1 <= result && result <= 50)) {
                result = 52; // an aborted calculation is handled as result 52
            }

            if (eventListener != null) {
                eventListener.onReceiveCalcQuestionResult(result, calcQuestionResultMessage);
            }

            // The listener is told even for 0, before the next poll is scheduled.
            if (result == 0) {
                // calculation not yet complete, check again later
                sendFuncHandler.postDelayed(checkCalcQuestionFunc, SEND_CHECK_CALC_QUESTION_INTERVAL);
            } else if ((1 <= result) && (result <= 50)) { // success
                // The header switches to completed. The tips dialog stays open until its own end
                // action moves to answering.
                tipsView.changeHeaderType(TipsDialog.TipsHeaderType.Completed);

                // show correct stones
                String winpos = response.get("winpos");
                // winpos is a run of 2-character points, column character first, converted by
                // AppUtils.changeAlphabetToPoint. Both characters uppercase give a black correct
                // stone, both lowercase a white one, and a mix gets no image. A value shorter than
                // 2 characters adds none.
                if (winpos.length() > 1) {
                    List<String> winStoneAlpabets = AppUtils.splitStringEveryLength(winpos, 2);
                    for (String alphabet : winStoneAlpabets) {
                        char colChar = alphabet.charAt(0);
                        char rowChar = alphabet.charAt(1);
                        int row = AppUtils.changeAlphabetToPoint((rowChar), 1, statusManager.getBoardRow(), statusManager.getBoardCol());
                        int col = AppUtils.changeAlphabetToPoint((colChar), 2, statusManager.getBoardRow(), statusManager.getBoardCol());
                        // correct stone
                        StoneInfo correctStone = new StoneInfo();
                        correctStone.setPosition(row, col);

                        correctStone.setRect(statusManager.getStone(row, col).getRect());
                        correctStone.setState(StoneState.SPACE);
                        Rect rect = correctStone.getRect();
                        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(rect.width(), rect.height());
                        params.gravity = Gravity.LEFT | Gravity.TOP;
                        params.setMargins(rect.left, rect.top, 0, 0);

                        ImageView stoneView = new ImageView(context);
                        stoneView.setLayoutParams(params);
                        if (Character.isUpperCase(rowChar) && Character.isUpperCase(colChar)) {
                            // Black stone if both row and col are uppercase
                            stoneView.setImageResource(R.drawable.s2_playgo_stone_black_correct);
                        } else if (Character.isLowerCase(rowChar) && Character.isLowerCase(colChar)) {
                            // White stone if both row and col are lowercase
                            stoneView.setImageResource(R.drawable.s2_playgo_stone_white_correct);
                        }
                        correctStone.setView(stoneView);
                        // These stones are drawn only in SET_USER_HANDLE_INPUT, where
                        // startFlashingCorrectStones makes them blink.
                        statusManager.addOptionStone(PandaTeacherStatusManager.OptionStoneType.CORRECT, correctStone);
                    }
                }

                // Kept for the question_id parameter of every post_movelist.
                questionId = response.get("question_id");
            } else if (result == 51) {
                final ServerErrorDaialog serverErrorDialog = new ServerErrorDaialog(context,
                        context.getString(R.string.ServerError_PandaTeacherJudgementResult51),
                        context.getString(R.string.ServerError_ButtonValue_Ok));
                mDialogHolder.addDialog(serverErrorDialog);
                serverErrorDialog.setOnServerErrorActionListener(new ServerErrorDaialog.OnServerErrorActionListener() {
                    @Override
                    public void ServerErrorSelectPositive(ServerErrorDaialog dialog) {
                        dialog.dismiss();

                        if (tipsView.isShowing()) {
                            tipsView.dismiss();
                        }

                        // Outer marks were hidden when the tips dialog opened, so they are added
                        // back before the return to confirm.
                        showDeformedOuterStones();
                        updatePandaState(PandaTeacherState.CONFIRM_DEFORMED_EXTERNAL_STONE);
                    }

                    @Override
                    public void ServerErrorSelectCancel(ServerErrorDaialog dialog) {
                        ServerErrorSelectPositive(dialog);
                    }
                });
                serverErrorDialog.show();
            } else if (result == 52) {
                final ServerErrorDaialog serverErrorDialog = new ServerErrorDaialog(context,
                        context.getString(R.string.ServerError_PandaTeacherJudgementResult52),
                        context.getString(R.string.ServerError_ButtonValue_Ok));
                mDialogHolder.addDialog(serverErrorDialog);
                serverErrorDialog.setOnServerErrorActionListener(new ServerErrorDaialog.OnServerErrorActionListener() {
                    @Override
                    public void ServerErrorSelectPositive(ServerErrorDaialog dialog) {
                        dialog.dismiss();

                        if (tipsView.isShowing()) {
                            tipsView.dismiss();
                        }

                        // The confirm redraw adds OUTER stones that have views, so the marks come
                        // back here too, without a separate showDeformedOuterStones call.
                        updatePandaState(PandaTeacherState.CONFIRM_DEFORMED_EXTERNAL_STONE);
                    }

                    @Override
                    public void ServerErrorSelectCancel(ServerErrorDaialog dialog) {
                        ServerErrorSelectPositive(dialog);
                    }
                });
                serverErrorDialog.show();
            } else if (result == 99) { // server error
                final ServerErrorDaialog serverErrorDialog = new ServerErrorDaialog(context,
                        context.getString(R.string.ServerError_PandaTeacherJudgementResult99),
                        context.getString(R.string.ServerError_ButtonValue_Ok));
                mDialogHolder.addDialog(serverErrorDialog);
                serverErrorDialog.setOnServerErrorActionListener(new ServerErrorDaialog.OnServerErrorActionListener() {
                    @Override
                    public void ServerErrorSelectPositive(ServerErrorDaialog dialog) {
                        dialog.dismiss();

                        if (tipsView.isShowing()) {
                            tipsView.dismiss();
                        }

                        showDeformedOuterStones();
                        updatePandaState(PandaTeacherState.CONFIRM_DEFORMED_EXTERNAL_STONE);
                    }

                    @Override
                    public void ServerErrorSelectCancel(ServerErrorDaialog dialog) {
                        ServerErrorSelectPositive(dialog);
                    }
                });
                serverErrorDialog.show();
            }
        } else if (retcode == 1) { // 更新期間終了
            final ServerErrorDaialog serverErrorDialog = new ServerErrorDaialog(context,
                    context.getString(R.string.ServerError_PremiumPeriodEnded),
                    context.getString(R.string.ServerError_ButtonValue_PurchasePremium),
                    context.getString(R.string.ServerError_ButtonValue_ReturnTop));
            mDialogHolder.addDialog(serverErrorDialog);
            serverErrorDialog.setOnServerErrorActionListener(new ServerErrorDaialog.OnServerErrorActionListener() {
                @Override
                public void ServerErrorSelectPositive(ServerErrorDaialog dialog) {
                    dialog.dismiss();

                    // 購入画面へ
                    AppUtils.nextIntent((Activity)context, PurchaseActivity.class, true);
                }

                @Override
                public void ServerErrorSelectCancel(ServerErrorDaialog dialog) {
                    dialog.dismiss();

                    // トップ画面に戻る
                    AppUtils.nextIntent((Activity)context, TitleActivity.class, true);
                }
            });
            serverErrorDialog.show();
        } else if (retcode == 2) { // It is not in a question determination process.
            final ServerErrorDaialog serverErrorDialog = new ServerErrorDaialog(context,
                    context.getString(R.string.ServerError_NotInJudgmentOfQuestion),
                    context.getString(R.string.ServerError_ButtonValue_Ok));
            mDialogHolder.addDialog(serverErrorDialog);
            serverErrorDialog.setOnServerErrorActionListener(new ServerErrorDaialog.OnServerErrorActionListener() {
                @Override
                public void ServerErrorSelectPositive(ServerErrorDaialog dialog) {
                    dialog.dismiss();

                    // Each error path closes the tips dialog if it is still open, because it
                    // stayed up during the calculation.
                    if (tipsView.isShowing()) {
                        tipsView.dismiss();
                    }

                    showDeformedOuterStones();
                    updatePandaState(PandaTeacherState.CONFIRM_DEFORMED_EXTERNAL_STONE);
                }

                @Override
                public void ServerErrorSelectCancel(ServerErrorDaialog dialog) {
                    ServerErrorSelectPositive(dialog);
                }
            });
            serverErrorDialog.show();
        } else if (retcode == 11) {
            final ServerErrorDaialog serverErrorDialog = new ServerErrorDaialog(context,
                    context.getString(R.string.ServerError_PandaTeacherError11),
                    context.getString(R.string.ServerError_ButtonValue_Ok));
            mDialogHolder.addDialog(serverErrorDialog);
            serverErrorDialog.setOnServerErrorActionListener(new ServerErrorDaialog.OnServerErrorActionListener() {
                @Override
                public void ServerErrorSelectPositive(ServerErrorDaialog dialog) {
                    dialog.dismiss();

                    if (tipsView.isShowing()) {
                        tipsView.dismiss();
                    }

                    updatePandaState(PandaTeacherState.SELECT_TARGET_STONE);
                }

                @Override
                public void ServerErrorSelectCancel(ServerErrorDaialog dialog) {
                    ServerErrorSelectPositive(dialog);
                }
            });
            serverErrorDialog.show();
        } else if (retcode == 12) {
            final ServerErrorDaialog serverErrorDialog = new ServerErrorDaialog(context,
                    context.getString(R.string.ServerError_PandaTeacherError12),
                    context.getString(R.string.ServerError_ButtonValue_Ok));
            mDialogHolder.addDialog(serverErrorDialog);
            serverErrorDialog.setOnServerErrorActionListener(new ServerErrorDaialog.OnServerErrorActionListener() {
                @Override
                public void ServerErrorSelectPositive(ServerErrorDaialog dialog) {
                    dialog.dismiss();

                    if (tipsView.isShowing()) {
                        tipsView.dismiss();
                    }

                    updatePandaState(PandaTeacherState.SELECT_TARGET_STONE);
                }

                @Override
                public void ServerErrorSelectCancel(ServerErrorDaialog dialog) {
                    ServerErrorSelectPositive(dialog);
                }
            });
            serverErrorDialog.show();
        } else if (retcode == 13) {
            final ServerErrorDaialog serverErrorDialog = new ServerErrorDaialog(context,
                    context.getString(R.string.ServerError_PandaTeacherError13),
                    context.getString(R.string.ServerError_ButtonValue_Ok));
            mDialogHolder.addDialog(serverErrorDialog);
            serverErrorDialog.setOnServerErrorActionListener(new ServerErrorDaialog.OnServerErrorActionListener() {
                @Override
                public void ServerErrorSelectPositive(ServerErrorDaialog dialog) {
                    dialog.dismiss();

                    if (tipsView.isShowing()) {
                        tipsView.dismiss();
                    }

                    updatePandaState(PandaTeacherState.SELECT_TARGET_STONE);
                }

                @Override
                public void ServerErrorSelectCancel(ServerErrorDaialog dialog) {
                    ServerErrorSelectPositive(dialog);
                }
            });
            serverErrorDialog.show();
        } else if (retcode == 21) {
            final ServerErrorDaialog serverErrorDialog = new ServerErrorDaialog(context,
                    context.getString(R.string.ServerError_PandaTeacherError21),
                    context.getString(R.string.ServerError_ButtonValue_Ok));
            mDialogHolder.addDialog(serverErrorDialog);
            serverErrorDialog.setOnServerErrorActionListener(new ServerErrorDaialog.OnServerErrorActionListener() {
                @Override
                public void ServerErrorSelectPositive(ServerErrorDaialog dialog) {
                    dialog.dismiss();

                    if (tipsView.isShowing()) {
                        tipsView.dismiss();
                    }

                    updatePandaState(PandaTeacherState.SELECT_INNER_STONE);
                }

                @Override
                public void ServerErrorSelectCancel(ServerErrorDaialog dialog) {
                    ServerErrorSelectPositive(dialog);
                }
            });
            serverErrorDialog.show();
        } else if (retcode == 22) {
            final ServerErrorDaialog serverErrorDialog = new ServerErrorDaialog(context,
                    context.getString(R.string.ServerError_PandaTeacherError22),
                    context.getString(R.string.ServerError_ButtonValue_Ok));
            mDialogHolder.addDialog(serverErrorDialog);
            serverErrorDialog.setOnServerErrorActionListener(new ServerErrorDaialog.OnServerErrorActionListener() {
                @Override
                public void ServerErrorSelectPositive(ServerErrorDaialog dialog) {
                    dialog.dismiss();

                    if (tipsView.isShowing()) {
                        tipsView.dismiss();
                    }

                    updatePandaState(PandaTeacherState.SELECT_INNER_STONE);
                }

                @Override
                public void ServerErrorSelectCancel(ServerErrorDaialog dialog) {
                    ServerErrorSelectPositive(dialog);
                }
            });
            serverErrorDialog.show();
        } else if (retcode == 31) {
            final ServerErrorDaialog serverErrorDialog = new ServerErrorDaialog(context,
                    context.getString(R.string.ServerError_PandaTeacherError31),
                    context.getString(R.string.ServerError_ButtonValue_Ok));
            mDialogHolder.addDialog(serverErrorDialog);
            serverErrorDialog.setOnServerErrorActionListener(new ServerErrorDaialog.OnServerErrorActionListener() {
                @Override
                public void ServerErrorSelectPositive(ServerErrorDaialog dialog) {
                    dialog.dismiss();

                    if (tipsView.isShowing()) {
                        tipsView.dismiss();
                    }

                    updatePandaState(PandaTeacherState.SELECT_INNER_STONE);
                }

                @Override
                public void ServerErrorSelectCancel(ServerErrorDaialog dialog) {
                    ServerErrorSelectPositive(dialog);
                }
            });
            serverErrorDialog.show();
        } else if (retcode == 32) {
            final ServerErrorDaialog serverErrorDialog = new ServerErrorDaialog(context,
                    context.getString(R.string.ServerError_PandaTeacherError32),
                    context.getString(R.string.ServerError_ButtonValue_Ok));
            mDialogHolder.addDialog(serverErrorDialog);
            serverErrorDialog.setOnServerErrorActionListener(new ServerErrorDaialog.OnServerErrorActionListener() {
                @Override
                public void ServerErrorSelectPositive(ServerErrorDaialog dialog) {
                    dialog.dismiss();

                    if (tipsView.isShowing()) {
                        tipsView.dismiss();
                    }

                    updatePandaState(PandaTeacherState.SELECT_INNER_STONE);
                }

                @Override
                public void ServerErrorSelectCancel(ServerErrorDaialog dialog) {
                    ServerErrorSelectPositive(dialog);
                }
            });
            serverErrorDialog.show();
        } else if (retcode == 33) {
            final ServerErrorDaialog serverErrorDialog = new ServerErrorDaialog(context,
                    context.getString(R.string.ServerError_PandaTeacherError33),
                    context.getString(R.string.ServerError_ButtonValue_Ok));
            mDialogHolder.addDialog(serverErrorDialog);
            serverErrorDialog.setOnServerErrorActionListener(new ServerErrorDaialog.OnServerErrorActionListener() {
                @Override
                public void ServerErrorSelectPositive(ServerErrorDaialog dialog) {
                    dialog.dismiss();

                    if (tipsView.isShowing()) {
                        tipsView.dismiss();
                    }

                    updatePandaState(PandaTeacherState.SELECT_INNER_STONE);
                }

                @Override
                public void ServerErrorSelectCancel(ServerErrorDaialog dialog) {
                    ServerErrorSelectPositive(dialog);
                }
            });
            serverErrorDialog.show();
        } else if (retcode == 51) {
            final ServerErrorDaialog serverErrorDialog = new ServerErrorDaialog(context,
                    context.getString(R.string.ServerError_PandaTeacherError51),
                    context.getString(R.string.ServerError_ButtonValue_Ok));
            mDialogHolder.addDialog(serverErrorDialog);
            serverErrorDialog.setOnServerErrorActionListener(new ServerErrorDaialog.OnServerErrorActionListener() {
                @Override
                public void ServerErrorSelectPositive(ServerErrorDaialog dialog) {
                    dialog.dismiss();

                    if (tipsView.isShowing()) {
                        tipsView.dismiss();
                    }

                    updatePandaState(PandaTeacherState.SELECT_INNER_STONE);
                }

                @Override
                public void ServerErrorSelectCancel(ServerErrorDaialog dialog) {
                    ServerErrorSelectPositive(dialog);
                }
            });
            serverErrorDialog.show();
        } else if (retcode == 52) {
            final ServerErrorDaialog serverErrorDialog = new ServerErrorDaialog(context,
                    context.getString(R.string.ServerError_PandaTeacherError52),
                    context.getString(R.string.ServerError_ButtonValue_Ok));
            mDialogHolder.addDialog(serverErrorDialog);
            serverErrorDialog.setOnServerErrorActionListener(new ServerErrorDaialog.OnServerErrorActionListener() {
                @Override
                public void ServerErrorSelectPositive(ServerErrorDaialog dialog) {
                    dialog.dismiss();

                    if (tipsView.isShowing()) {
                        tipsView.dismiss();
                    }

                    updatePandaState(PandaTeacherState.SELECT_INNER_STONE);
                }

                @Override
                public void ServerErrorSelectCancel(ServerErrorDaialog dialog) {
                    ServerErrorSelectPositive(dialog);
                }
            });
            serverErrorDialog.show();
        } else if (retcode == 53) {
            final ServerErrorDaialog serverErrorDialog = new ServerErrorDaialog(context,
                    context.getString(R.string.ServerError_PandaTeacherError53),
                    context.getString(R.string.ServerError_ButtonValue_Ok));
            mDialogHolder.addDialog(serverErrorDialog);
            serverErrorDialog.setOnServerErrorActionListener(new ServerErrorDaialog.OnServerErrorActionListener() {
                @Override
                public void ServerErrorSelectPositive(ServerErrorDaialog dialog) {
                    dialog.dismiss();

                    if (tipsView.isShowing()) {
                        tipsView.dismiss();
                    }

                    updatePandaState(PandaTeacherState.INPUT_QUESTION);
                }

                @Override
                public void ServerErrorSelectCancel(ServerErrorDaialog dialog) {
                    ServerErrorSelectPositive(dialog);
                }
            });
            serverErrorDialog.show();
        } else if (retcode == 54) {
            final ServerErrorDaialog serverErrorDialog = new ServerErrorDaialog(context,
                    context.getString(R.string.ServerError_PandaTeacherError54),
                    context.getString(R.string.ServerError_ButtonValue_Ok));
            mDialogHolder.addDialog(serverErrorDialog);
            serverErrorDialog.setOnServerErrorActionListener(new ServerErrorDaialog.OnServerErrorActionListener() {
                @Override
                public void ServerErrorSelectPositive(ServerErrorDaialog dialog) {
                    dialog.dismiss();

                    if (tipsView.isShowing()) {
                        tipsView.dismiss();
                    }

                    updatePandaState(PandaTeacherState.INPUT_QUESTION);
                }

                @Override
                public void ServerErrorSelectCancel(ServerErrorDaialog dialog) {
                    ServerErrorSelectPositive(dialog);
                }
            });
            serverErrorDialog.show();
        } else if (retcode == 55) {
            final ServerErrorDaialog serverErrorDialog = new ServerErrorDaialog(context,
                    context.getString(R.string.ServerError_PandaTeacherError55),
                    context.getString(R.string.ServerError_ButtonValue_Ok));
            mDialogHolder.addDialog(serverErrorDialog);
            serverErrorDialog.setOnServerErrorActionListener(new ServerErrorDaialog.OnServerErrorActionListener() {
                @Override
                public void ServerErrorSelectPositive(ServerErrorDaialog dialog) {
                    dialog.dismiss();

                    if (tipsView.isShowing()) {
                        tipsView.dismiss();
                    }

                    updatePandaState(PandaTeacherState.INPUT_QUESTION);
                }

                @Override
                public void ServerErrorSelectCancel(ServerErrorDaialog dialog) {
                    ServerErrorSelectPositive(dialog);
                }
            });
            serverErrorDialog.show();
        } else if (retcode == 99) { // server side system error
            final ServerErrorDaialog serverErrorDialog = new ServerErrorDaialog(context,
                    context.getString(R.string.ServerError_PandaTeacherError99_1),
                    context.getString(R.string.ServerError_ButtonValue_Ok));
            mDialogHolder.addDialog(serverErrorDialog);
            serverErrorDialog.setOnServerErrorActionListener(new ServerErrorDaialog.OnServerErrorActionListener() {
                @Override
                public void ServerErrorSelectPositive(ServerErrorDaialog dialog) {
                    dialog.dismiss();

                    if (tipsView.isShowing()) {
                        tipsView.dismiss();
                    }

                    // 問題を変えて再度回答
                    updatePandaState(PandaTeacherState.INPUT_QUESTION);
                }

                @Override
                public void ServerErrorSelectCancel(ServerErrorDaialog dialog) {
                    ServerErrorSelectPositive(dialog);
                }
            });
            serverErrorDialog.show();
        } else if (retcode == 81) { // tsumego processes is not working
            final ServerErrorDaialog serverErrorDialog = new ServerErrorDaialog(context,
                    context.getString(R.string.ServerError_TsumegoProcessNotRunningError),
                    context.getString(R.string.ServerError_ButtonValue_ReturnTop));
            mDialogHolder.addDialog(serverErrorDialog);
            serverErrorDialog.setOnServerErrorActionListener(new ServerErrorDaialog.OnServerErrorActionListener() {
                @Override
                public void ServerErrorSelectPositive(ServerErrorDaialog dialog) {
                    dialog.dismiss();
                    // トップ画面へ戻る
                    AppUtils.nextIntent((Activity)context, TitleActivity.class, true);
                }

                @Override
                public void ServerErrorSelectCancel(ServerErrorDaialog dialog) {
                    ServerErrorSelectPositive(dialog);
                }
            });
            serverErrorDialog.show();
        } else if (retcode == 82) {
            final ServerErrorDaialog serverErrorDialog = new ServerErrorDaialog(context,
                    context.getString(R.string.ServerError_TsumegoProcessMaintenanceMode),
                    context.getString(R.string.ServerError_ButtonValue_ReturnTop));
            mDialogHolder.addDialog(serverErrorDialog);
            serverErrorDialog.setOnServerErrorActionListener(new ServerErrorDaialog.OnServerErrorActionListener() {
                @Override
                public void ServerErrorSelectPositive(ServerErrorDaialog dialog) {
                    dialog.dismiss();
                    // トップ画面へ戻る
                    AppUtils.nextIntent((Activity)context, TitleActivity.class, true);
                }

                @Override
                public void ServerErrorSelectCancel(ServerErrorDaialog dialog) {
                    ServerErrorSelectPositive(dialog);
                }
            });
            serverErrorDialog.show();
        } else if (retcode == 83) {
            final ServerErrorDaialog serverErrorDialog = new ServerErrorDaialog(context,
                    context.getString(R.string.ServerError_TsumegoProcessMaintenanceMode),
                    context.getString(R.string.ServerError_ButtonValue_ReturnTop));
            mDialogHolder.addDialog(serverErrorDialog);
            serverErrorDialog.setOnServerErrorActionListener(new ServerErrorDaialog.OnServerErrorActionListener() {
                @Override
                public void ServerErrorSelectPositive(ServerErrorDaialog dialog) {
                    dialog.dismiss();
                    // トップ画面へ戻る
                    AppUtils.nextIntent((Activity)context, TitleActivity.class, true);
                }

                @Override
                public void ServerErrorSelectCancel(ServerErrorDaialog dialog) {
                    ServerErrorSelectPositive(dialog);
                }
            });
            serverErrorDialog.show();
        } else if (retcode < 0) { // HTTP error
            // Negative and unlisted retcodes both go to the shared server error dialog.
            AppUtils.createServerErrorDialog(context, request, retcode, errcode, false, false, false, mDialogHolder);
        } else {
            AppUtils.createServerErrorDialog(context, request, retcode, errcode, false, false, false, mDialogHolder);
        }
    }

	/**
	 * 「POST_MOVELIST」リクエスト受信
	 * @param request HTTPリクエスト
	 * @param response レスポンス辞書型オブジェクト
	 */
	private void receiveResponsePostMovelist(HttpRequestAsync request, HashMap<String,String> response) {
		// 返却値チェック
		int retcode = Integer.parseInt(response.get("retcode"));
		String errcode = response.get("errcode");
		if (retcode == 0) {
			// result が 0 ならサーバーの着手を盤上に置き、正の値なら終局として処理
			int result = Integer.parseInt(response.get("result"));
			if (result == 0) {
				// サーバーが返却した現在の全着手の配列から、既存の着手リストを引いて差分の着手を取得
				String responseMovelist = response.get("movelist");
				String exsitingMovelist = createMovelistStringFromStoneArray(movelist);
				// If the reply is the sent text plus one more point, what remains after removing
				// the sent text is that point's two characters, column first.
				String differenceMovelist = responseMovelist.replace(exsitingMovelist, "");
				
				// サーバーが返却してきた着手の現在の盤上の石の状態を更新
				char rowChar = differenceMovelist.charAt(1);
				char colChar = differenceMovelist.charAt(0);
				int row = AppUtils.changeAlphabetToPoint(rowChar, 1, BOARD_ROW, BOARD_COL);
				int col = AppUtils.changeAlphabetToPoint(colChar, 2, BOARD_ROW, BOARD_COL);
				StoneInfo stone = statusManager.getStone(row, col);

				// 取得した着手の行・列指標を使って、着手を盤上にセット
				StoneState state = null;
				// The letter case gives the color, as with winpos. The state is set before the
				// drop animation, whose end appends the move, checks captures and ends the
				// server's turn.
				if (Character.isUpperCase(rowChar) && Character.isUpperCase(colChar)) {
					state = StoneState.BLACK;
				}
				else if(Character.isLowerCase(rowChar) && Character.isLowerCase(colChar)){
					state = StoneState.WHITE;
				}
				record.saveRecord(row, col);
				stone.setState(state);

				// 盤上に石のセット
				setStoneImageResource(stone);
				startPutStoneAnimation(stone);
			}
			else if(result > 0){
				// A positive result ends the game. updateGameState(END) sets the finished text and
				// the side the user plays.
				updateGameState(GameState.END);
			}
		}
		else if (retcode == 1) {
			// 呼び出している盤面番号が不正
			
			final ServerErrorDaialog dialog = new ServerErrorDaialog(context
					, context.getString(R.string.ServerError_ThisQuestionIdIsInvalid)
					, context.getString(R.string.ServerError_ButtonValue_Ok));
			// Both 1 and 2 show the invalid-id text and return to the confirm phase.
			mDialogHolder.addDialog(dialog);
			dialog.setOnServerErrorActionListener(new ServerErrorDaialog.OnServerErrorActionListener() {
				@Override
				public void ServerErrorSelectPositive(ServerErrorDaialog dlg) {
					dlg.dismiss();
					
					// 外側の石画像をペチャペチャにする処理を開始
					updatePandaState(PandaTeacherState.CONFIRM_DEFORMED_EXTERNAL_STONE);
				}
				@Override
				public void ServerErrorSelectCancel(ServerErrorDaialog dlg) {
					ServerErrorSelectPositive(dlg);
				}
			});
			dialog.show();
		} else if (retcode == 2){
			final ServerErrorDaialog dialog = new ServerErrorDaialog(context
					, context.getString(R.string.ServerError_ThisQuestionIdIsInvalid)
					, context.getString(R.string.ServerError_ButtonValue_Ok));
			mDialogHolder.addDialog(dialog);
			dialog.setOnServerErrorActionListener(new ServerErrorDaialog.OnServerErrorActionListener() {
				@Override
				public void ServerErrorSelectPositive(
						ServerErrorDaialog dlg) {
					dlg.dismiss();
					
					// 外側の石画像をペチャペチャにする処理を開始
					updatePandaState(PandaTeacherState.CONFIRM_DEFORMED_EXTERNAL_STONE);
				}
				
				@Override
				public void ServerErrorSelectCancel(ServerErrorDaialog dlg) {
					ServerErrorSelectPositive(dlg);
				}
			});
			dialog.show();
		} else if (retcode == 3){
			// プレミアム限定
			
			final ServerErrorDaialog dialog = new ServerErrorDaialog(context
					, context.getString(R.string.ServerError_PremiumPeriodEnded)
					, context.getString(R.string.ServerError_ButtonValue_PurchasePremium)
					, context.getString(R.string.ServerError_ButtonValue_ReturnTop)
					);
			mDialogHolder.addDialog(dialog);
			dialog.setOnServerErrorActionListener(new ServerErrorDaialog.OnServerErrorActionListener() {
				@Override
				public void ServerErrorSelectPositive(ServerErrorDaialog dlg) {
					dlg.dismiss();
					AppUtils.nextIntent((Activity)context, PurchaseActivity.class, true);
				}

				@Override
				public void ServerErrorSelectCancel(ServerErrorDaialog dlg) {
					dlg.dismiss();
					AppUtils.nextIntent((Activity)context, TitleActivity.class, true);
				}
			});
			dialog.show();
		}
		else if (retcode == 11){
			final ServerErrorDaialog dialog = new ServerErrorDaialog(context
					, context.getString(R.string.ServerError_UnexpectedError)
					, context.getString(R.string.ServerError_ButtonValue_Exit));
			mDialogHolder.addDialog(dialog);
			dialog.setOnServerErrorActionListener(new ServerErrorDaialog.OnServerErrorActionListener() {
				@Override
				public void ServerErrorSelectPositive(ServerErrorDaialog dlg) {
					dlg.dismiss();
					// 11 and 12 offer only an exit button, through AppUtils.sendFinishIntent.
					AppUtils.sendFinishIntent(context);
				}
				
				@Override
				public void ServerErrorSelectCancel(ServerErrorDaialog dlg) {
					ServerErrorSelectPositive(dlg);
				}
			});
			dialog.show();
		}
		else if (retcode == 12){
			final ServerErrorDaialog dialog = new ServerErrorDaialog(context
					, context.getString(R.string.ServerError_UnexpectedError)
					, context.getString(R.string.ServerError_ButtonValue_Exit));
			mDialogHolder.addDialog(dialog);
			dialog.setOnServerErrorActionListener(new ServerErrorDaialog.OnServerErrorActionListener() {
				@Override
				public void ServerErrorSelectPositive(ServerErrorDaialog dlg) {
					dlg.dismiss();
					AppUtils.sendFinishIntent(context);
				}
				
				@Override
				public void ServerErrorSelectCancel(ServerErrorDaialog dlg) {
					ServerErrorSelectPositive(dlg);
				}
			});
			dialog.show();
		}
		else if (retcode == 81){
			final ServerErrorDaialog dialog = new ServerErrorDaialog(context
					, context.getString(R.string.ServerError_TsumegoProcessNotRunningError)
					, context.getString(R.string.ServerError_ButtonValue_ReturnTop)
					);
			mDialogHolder.addDialog(dialog);
			dialog.setOnServerErrorActionListener(new ServerErrorDaialog.OnServerErrorActionListener() {
				@Override
				public void ServerErrorSelectPositive(ServerErrorDaialog dlg) {
					dlg.dismiss();
					AppUtils.nextIntent((Activity)context, TitleActivity.class, true);
				}
				@Override
				public void ServerErrorSelectCancel(ServerErrorDaialog dlg) {
					ServerErrorSelectPositive(dlg);
				}
			});
			dialog.show();
		}
		else if (retcode == 82){
			final ServerErrorDaialog dialog = new ServerErrorDaialog(context
					, context.getString(R.string.ServerError_TsumegoProcessMaintenanceMode)
					, context.getString(R.string.ServerError_ButtonValue_ReturnTop)
					);
			mDialogHolder.addDialog(dialog);
			dialog.setOnServerErrorActionListener(new ServerErrorDaialog.OnServerErrorActionListener() {
				@Override
				public void ServerErrorSelectPositive(ServerErrorDaialog dlg) {
					dlg.dismiss();
					AppUtils.nextIntent((Activity)context, TitleActivity.class, true);
				}
				@Override
				public void ServerErrorSelectCancel(ServerErrorDaialog dlg) {
					ServerErrorSelectPositive(dlg);
				}
			});
			dialog.show();
		}
		else if (retcode == 83){
			final ServerErrorDaialog dialog = new ServerErrorDaialog(context
					, context.getString(R.string.ServerError_TsumegoProcessMaintenanceMode)
					, context.getString(R.string.ServerError_ButtonValue_ReturnTop)
					);
			mDialogHolder.addDialog(dialog);
			dialog.setOnServerErrorActionListener(new ServerErrorDaialog.OnServerErrorActionListener() {
				@Override
				public void ServerErrorSelectPositive(ServerErrorDaialog dlg) {
					dlg.dismiss();
					AppUtils.nextIntent((Activity)context, TitleActivity.class, true);
				}
				@Override
				public void ServerErrorSelectCancel(ServerErrorDaialog dlg) {
					ServerErrorSelectPositive(dlg);
				}
			});
			dialog.show();
		}
		else if (retcode < 0){
			AppUtils.createServerErrorDialog(context, request, retcode, errcode, false, false, false, mDialogHolder);
		}
		else {
			AppUtils.createServerErrorDialog(context, request, retcode, errcode, false, false, false, mDialogHolder);
		}
	}

	@Override
	public void onRequestBefore(HttpRequestAsync requestTask) {
		// Uses the request's own cmd parameter. The view is disabled for every request, while the
		// global connect indicator is skipped for calc_question and check_calc_question, the long
		// and repeated ones.
		String requestCmd = requestTask.getRequestParamForName("cmd");
		DebugLog.d(String.format(Locale.getDefault()
				,"start request task. cmd = %s", requestCmd));

		// 通信中は画面操作を無効にする
		setEnabled(false);

		// 問題計算系以外のリクエストの場合のみ、通信中アイコンを表示する
		if (!requestCmd.equals("calc_question")
				&& !requestCmd.equals("check_calc_question")
				) {
			((AppGrobals)((Activity)context).getApplication()).startServerConnectIndicator(context);
		}
	}

	@Override
	public void onRequestFinished(HttpRequestAsync request, boolean isSuccess, String result) {
		if (isSuccess) {
			// A reply counts as complete only if it contains END. It is split into key=value lines
			// on CRLF, and dispatch uses the reply's cmd, not the request's.
			if (result.contains("END")) {
				// create response map object
				HashMap<String,String> responseMap = AppUtils.createHashMap(result, "\r\n", "=");
				DebugLog.map(responseMap);
				// check response command
				String cmd = responseMap.get("cmd");
				if (cmd.equals("arrange_board")) { // 盤面展開
					receiveResponseArrangeBoard(request, responseMap);
				} else if (cmd.equals("get_tips")) { // ヒントの取得
					receiveResponseGetTips(request, responseMap);
				} else if (cmd.equals("calc_question") || cmd.equals("check_calc_question") || cmd.equals("abort_calc_question")) { // 問題計算 or 問題計算中判定 or 問題計算中断
					// After an abort request, only the abort reply is processed. A calc or check
					// reply still in flight is logged and dropped.
					if (isRequestedCalcQuestionAboart) {
						if (cmd.equals("abort_calc_question")) {
							receiveResponseCalcQuestion(request, responseMap);
						}
						else {
							String msg = String.format("手動で問題計算の中断要求が行われたため、[%s]のレスポンスの処理を行いませんでした。", cmd);
							DebugLog.d(msg);
						}
					} else {
						receiveResponseCalcQuestion(request, responseMap);
					}
				} else if (cmd.equals("post_movelist")) { // 着手リスト送信
					receiveResponsePostMovelist(request, responseMap);
				}
			} else {
				// データが壊れている
				AppUtils.createServerErrorDialog(context, request, -100, null, false, true, false, mDialogHolder);
			}
		} else {
			// 何らかの理由によりデータが取得できなかった場合にも、エラーダイアログを表示する
			AppUtils.createServerErrorDialog(context, request, -100, null, true, false, false, mDialogHolder);
		}
		
		// 通信終了後、画面操作を有効に戻す
		setEnabled(true);
		
		// 問題計算系以外のリクエストの場合のみ、通信中アイコンを非表示にする
		String requestCmd = request.getRequestParamForName("cmd");
		// The indicator rule mirrors onRequestBefore, so each show has a matching hide.
		if (!requestCmd.equals("calc_question")
				&& !requestCmd.equals("check_calc_question")
				) {
			((AppGrobals)((Activity)context).getApplication()).stopServerConnectIndicator(context);
		}
	}

	/**
	 * Shows the timeout form of the error dialog and hides the indicator with the same command
	 * rule.
	 */
	@Override
	public void onRequestTimeOut(HttpRequestAsync request) {
		// エラーダイアログを表示
		AppUtils.createServerErrorDialog(context, request, -100, null, false, false, true, mDialogHolder);
		
		// 問題計算系以外のリクエストの場合のみ、通信中アイコンを非表示にする
		String requestCmd = request.getRequestParamForName("cmd");
		if (!requestCmd.equals("calc_question")
				&& !requestCmd.equals("check_calc_question")
				) {
			((AppGrobals)((Activity)context).getApplication()).stopServerConnectIndicator(context);
		}
	}

	@Override
	public void onRequestProgressUpdate(int percent) {
		
	}

	@Override
	public void onRequestCancelled(HttpRequestAsync requestTask) {
		// 問題計算系以外のリクエストの場合のみ、通信中アイコンを非表示にする
		String requestCmd = requestTask.getRequestParamForName("cmd");
		// A cancelled request hides the indicator by the same rule and shows no dialog.
		if (!requestCmd.equals("calc_question")
				&& !requestCmd.equals("check_calc_question")
				) {
			((AppGrobals)((Activity)context).getApplication()).stopServerConnectIndicator(context);
		}
	}

	/**
	 * ヒントの画像を取得
	 * @param tipsInfos　ヒントの情報配列
	 */
	private void startDownloadTipsImages(ArrayList<TipsInfo> tipsInfos) {
		// 処理開始時に、通信中アイコン表示を開始
		((AppGrobals)((Activity)context).getApplication()).startServerConnectIndicator(context);
		
		// Images load one at a time in index order. Each finish, from cache or from the network,
		// starts the next through completeDownloadTipsImage, and the last one calls
		// completeDownloadTipsImages.
		int size = tipsInfos.size();
		if (size > 0) {
			DebugLog.i(String.format(Locale.getDefault(), ">> 計 %d 件の Tips 画像を取得します。", size));
			startDownloadTipsImage(tipsInfos, 0);
		}
	}
	
	/**
	 * 任意のヒント情報を取得
	 * @param tipsInfos ヒントの情報の配列
	 * @param index 任意のヒントのインデックス
	 */
	private void startDownloadTipsImage(final ArrayList<TipsInfo> tipsInfos, final int index) {
		// A bitmap already cached for this URL is used directly; otherwise a DownloadImage task
		// fetches it.
		final String imageUrl = tipsInfos.get(index).getImageUrl();
		
		// キャッシュに該当のURLが保存されている場合は、キャッシュから。していない場合はサーバーから取得する
		Bitmap bitmap = ImageCache.getBitmapCache(imageUrl);
		if (bitmap == null) {
			// キャッシュに画像が無い場合は、ダウンロード処理を走らせる
			DownloadImage downloadImage = new DownloadImage(new DownloadImageCallback() {
				
				@Override
				public void onProgressUpdate(int progress) {
				}
				
				@Override
				public void onPreExecute() {
				}
				
				@Override
				public void onPostExecute(ArrayList<byte[]> result) {
					// A null image or an empty result falls back to the text-only Type0 layout for
					// that tip. A good image is cached under its URL and attached to the tip.
					int resultLen = result.size();
					if (resultLen > 0) {
						byte[] imageByte = result.get(0);
						if (imageByte == null) {
							// 取得した画像データが null だった時の処理
							DebugLog.i("　 - 画像サイズが null です。");
							tipsInfos.get(index).setLayoutType(TipsDialog.TipsLayoutType.Type0);
						} else {
							DebugLog.i(String.format(Locale.getDefault(), "　 - 画像サイズは %d です。", imageByte.length));
							// 受け取った画像をbyte配列からBitmapへ変換
							Bitmap bitmap = AppUtils.ByteToBitmap(imageByte);
							
							// キャッシュにBitmapを保存
							ImageCache.setBitmapCache(imageUrl, bitmap);
							
							// ヒント情報にBitmapをセット
							tipsInfos.get(index).setBitmap(bitmap);
						}
					} else {
						// 取得結果が存在しない場合の処理
						DebugLog.i(String.format("　 - 取得結果が存在しません。", index, imageUrl));
						tipsInfos.get(index).setLayoutType(TipsDialog.TipsLayoutType.Type0);
					}
					completeDownloadTipsImage(tipsInfos, index);
				}
				
				@Override
				public void onCancelled() {
				}
			});
			downloadImage.execute(imageUrl);
			DebugLog.i(String.format(Locale.getDefault(), ">> %d 個目の画像URL[%s] - 取得開始", index, imageUrl));
		} else {
			DebugLog.i(String.format(Locale.getDefault(), ">> %d 個目の画像URL[%s] - キャッシュに存在あり", index, imageUrl));
			
			// ヒント情報にキャッシュのBitmapをセット
			tipsInfos.get(index).setBitmap(bitmap);
			
			completeDownloadTipsImage(tipsInfos, index);
		}
	}
	
	/**
	 * 取得済みのtipsのインデックスを更新し、すべてのtipsが取得済みかを判定
	 * @param tipsInfos ヒントの情報の配列
	 * @param index 取得済みのヒントのインデックス
	 */
	private void completeDownloadTipsImage(ArrayList<TipsInfo> tipsInfos, int index) {
		DebugLog.i(String.format(Locale.getDefault(),"　 - %d 個目の画像取得完了。", index));
		// With 4 tips, indexes 0 to 2 start the next download and index 3 completes the set.
		if (index < tipsInfos.size() - 1) {
			startDownloadTipsImage(tipsInfos, index + 1);
		} else {
			completeDownloadTipsImages(tipsInfos);
		}
	}
	
	/**
	 * 全画像取得完了時のメイン処理
	 * @param tipsInfos ヒントの情報の配列
	 */
	private void completeDownloadTipsImages(ArrayList<TipsInfo> tipsInfos) {
		DebugLog.i(String.format(Locale.getDefault(),"計 %d件のTips画像の取得が完了しました。", tipsInfos.size()));
		
		// Rotation restarts from the first tip. The indicator started by startDownloadTipsImages
		// is stopped here, once all images are in, and calculation starts only after the dialog is
		// shown.
		currentTipsIndex = 0;
		
		// ヒント表示処理を開始
		changeTipsContents();
		tipsView.changeHeaderType(TipsDialog.TipsHeaderType.Waiting);
		tipsView.show();
		
		// 外側の変形した石を隠す
		hideDeformedOuterStones();
		
		// 処理完了時に、通信中アイコンを非表示
		((AppGrobals)((Activity)context).getApplication()).stopServerConnectIndicator(context);
		
		// 問題計算リクエストを送信
		sendRequestCalcQuestion();
		
		// 33秒後にTipsの切り替え処理を開始
		sendFuncHandler.postDelayed(switchTipsContentsFunc, SWITCH_TIPS_CONTENTS_INTERVAL);
	}
	
	private void changeTipsContents() {
		// Layouts above Type0 carry an image. Without a bitmap, the tip falls back to Type0; title
		// and text are set in every case.
		TipsInfo info = tipsInfos.get(currentTipsIndex);
		TipsDialog.TipsLayoutType type = info.getLayoutType();
		String title = info.getTitle();
		String text = info.getText();
		
		// 画像付きレイアウトでも画像が無ければ画像なしのレイアウトで表示する
		if (type.ordinal() > TipsDialog.TipsLayoutType.Type0.ordinal()) {
			Bitmap bitmap = info.getBitmap();
			if (bitmap == null) {
				tipsView.changeContentsType(TipsDialog.TipsLayoutType.Type0);
			}
			else {
				tipsView.changeContentsType(type);
				tipsView.setImageBitmap(bitmap);
			}
			tipsView.setTipsTitle(title);
			tipsView.setMessage(text);
		} else {
			tipsView.changeContentsType(type);
			tipsView.setTipsTitle(title);
			tipsView.setMessage(text);
		}
	}
	
	/**
	 * コンテンツ切り替え
	 */
	private void switchTipsContents() {
		// Wraps to 0 after the last tip, so 4 tips show in the order 0, 1, 2, 3, 0.
		if (currentTipsIndex < tipsInfos.size() - 1) {
			DebugLog.i(String.format(Locale.getDefault(), "Tipsコンテンツの切り替え[%d]->[%d]", currentTipsIndex, currentTipsIndex + 1));
			currentTipsIndex++;
		} else {
			DebugLog.i(String.format(Locale.getDefault(), "Tipsコンテンツの切り替え[%d]->[%d]", currentTipsIndex, 0));
			currentTipsIndex = 0;
		}
		
		changeTipsContents();
		
		sendFuncHandler.postDelayed(switchTipsContentsFunc, SWITCH_TIPS_CONTENTS_INTERVAL);
	}
	
	private String convertBoardHexadecimalFromBinary(String boardBinary) {
		// Each group of 4 characters becomes one uppercase hex digit, so 80 bits give 20 digits:
		// 0100 gives 4 and 1100 gives C. A tail shorter than 4 would be left out, but the board
		// lengths 80 and 160 are multiples of 4.
		int count = boardBinary.length() / 4;
		
		ArrayList<String> fourBitBinaryArray = new ArrayList<String>(count);
		for (int i = 0 ; i < count ; i++) {
			int start = i * 4;
			int end = start + 4;
			String str = boardBinary.substring(start, end);
			fourBitBinaryArray.add(str);
		}
		
		// 4bit毎に分割したbinary値を16進数へ変換
		StringBuffer hexadecimalBuffer = new StringBuffer();
		for (String binary4bit  : fourBitBinaryArray) {
			int fourBitBinary = Integer.parseInt(binary4bit, 2);
			String hexadecimal = Integer.toHexString(fourBitBinary);
			hexadecimal = hexadecimal.toUpperCase(Locale.getDefault());
			hexadecimalBuffer.append(hexadecimal);
		}
		
		String hexadecimal = hexadecimalBuffer.toString();
		DebugLog.d(String.format(Locale.getDefault(), "ConvertBoardHexadecimal : %s", hexadecimal));
		return hexadecimal;
	}

	@Override
	protected void onDetachedFromWindow() {
		// Viewがデタッチされる際に表示中のダイアログを破棄する
		this.mDialogHolder.cleanDialog();

		// Dialogs are discarded before the view detaches, so none stays open after it.
		super.onDetachedFromWindow();
	}

	private String convertBoardBinaryFromHexadecimal(String str) {
		// The reverse of the conversion above. Each hex digit becomes 4 characters, left-padded
		// with zeros: 5 gives 101, padded to 0101. A non-hex character makes Integer.parseInt
		// throw.
		StringBuffer binaryFromHexBuffer = new StringBuffer();
		int length = str.length();
		for (int i = 0; i < length; i++) {
			String stt = str.substring(i, i + 1);
			int ibin = Integer.parseInt(stt, 16);
			String bin = Integer.toBinaryString(ibin);
			StringBuffer buff = new StringBuffer();
			int curLen = bin.length();
			for (int c = curLen; c < 4; c++) {
				buff.append("0");
			}
			buff.append(bin);
			bin = buff.toString();
			binaryFromHexBuffer.append(bin);
		}

		String binaryFromHex = binaryFromHexBuffer.toString();
		DebugLog.d(String.format(Locale.getDefault(), "ConvertBoardBinary : %s", binaryFromHex));

		return binaryFromHex;
	}

	/**
	 * Encodes stones as point bitmaps in hex. With the split flag, black and white each get an
	 * 80-bit map of 20 hex digits, joined black first and reordered with exchangeStringOddEven. A
	 * lone black stone at row 0, col 1 makes the black map start 0100, so its first digit is 4.
	 * Stones in other states are left out. A null or empty list gives all-zero hex of 20 or 40
	 * digits without the reorder.
	 */
	private String createBoardListFromStoneArray(ArrayList<StoneInfo> stonelist,
			boolean splitBlackAndWhite) {
		String binary = null;
		String boardStr = null;

		if ((stonelist != null) && (stonelist.size() != 0)) {
			if (splitBlackAndWhite) {
				ArrayList<StoneInfo> blackStoneList = new ArrayList<StoneInfo>();
				ArrayList<StoneInfo> whiteStoneList = new ArrayList<StoneInfo>();

				for (StoneInfo stone : stonelist) {
					StoneState st = stone.getState();
					if (st == StoneState.BLACK) {
						blackStoneList.add(stone);
					} else if (st == StoneState.WHITE) {
						whiteStoneList.add(stone);
					}
				}

				StringBuffer blackBoardBinaryBuffer = new StringBuffer();
				StringBuffer whiteBoardBinaryBuffer = new StringBuffer();
				for (int row = 0; row < this.statusManager.getBoardRow(); row++) {
					for (int col = 0; col < this.statusManager.getBoardCol(); col++) {
						blackBoardBinaryBuffer.append("0");
						whiteBoardBinaryBuffer.append("0");
					}
				}
				for (StoneInfo stone : blackStoneList) {
					// The point index is row*8+col, the same layout as the saved board string.
					int target = (stone.getRow() * this.statusManager.getBoardCol() + stone.getCol());
					blackBoardBinaryBuffer.replace(target, target + 1, "1");
				}
				for (StoneInfo stone : whiteStoneList) {
					int target = (stone.getRow() * this.statusManager.getBoardCol() + stone.getCol());
					whiteBoardBinaryBuffer.replace(target, target + 1, "1");
				}
				String binaryBlack = blackBoardBinaryBuffer.toString();
				String binaryWhite = whiteBoardBinaryBuffer.toString();

				// 盤面2進数を16進数の文字列に変換
				String str_dataBlack = convertBoardHexadecimalFromBinary(binaryBlack);
				String str_dataWhite = convertBoardHexadecimalFromBinary(binaryWhite);

				String boardHexadecimal = str_dataBlack + str_dataWhite;

				// 偶数と奇数を入れ替える
				boardStr = AppUtils.exchangeStringOddEven(boardHexadecimal);
			} else {
				// Unsplit form: one 80-bit map for all listed stones regardless of color, giving
				// 20 hex digits before the reorder.
				StringBuffer boardBinaryBuffer = new StringBuffer();
				for (int row = 0; row < this.statusManager.getBoardRow(); row++) {
					for (int col = 0; col < this.statusManager.getBoardCol(); col++) {
						boardBinaryBuffer.append("0");
					}
				}
				for (StoneInfo stone : stonelist) {
					int target = (stone.getRow() * this.statusManager.getBoardCol() + stone.getCol());
					boardBinaryBuffer.replace(target, target + 1, "1");
				}
				binary = boardBinaryBuffer.toString();

				// 盤面2進数を16進数の文字列に変換
				String str_data = convertBoardHexadecimalFromBinary(binary);

				// 偶数と奇数を入れ替える
				boardStr = AppUtils.exchangeStringOddEven(str_data);
			}
		} else {
			int length = (this.statusManager.getBoardRow() * this.statusManager.getBoardCol());

			if (splitBlackAndWhite) {
				length *= 2;
			}

			StringBuffer boardBinaryBuffer = new StringBuffer();
			for (int i = 0; i < length; i++) {
				boardBinaryBuffer.append("0");
			}
			binary = boardBinaryBuffer.toString();

			// 盤面2進数を16進数の文字列に変換
			String str_data = convertBoardHexadecimalFromBinary(binary);

			boardStr = str_data;
		}

		DebugLog.d(String.format(Locale.getDefault(), "CreateBoardList : %s", boardStr));

		return boardStr;
	}

	/**
	 * 着手履歴からパンダ先生に送信する着手履歴文字列を生成します
	 * @param stonelist 石情報
	 * @return 着手履歴文字列
	 */
	private String createMovelistStringFromStoneArray(ArrayList<StoneInfo> stonelist) {
		// Each move in movelist becomes AppUtils.changePointToAlphabet(row, col, flag), with flag
		// 1 for black and 2 for anything else. The pieces are joined in play order.
		StringBuffer buffer = new StringBuffer();

		for (StoneInfo stone : this.movelist) {
			int row = stone.getRow();
			int col = stone.getCol();

			int flg;
			if (stone.getState() == StoneState.BLACK) {
				flg = 1;
			} else {
				flg = 2;
			}

			String str = AppUtils.changePointToAlphabet(row, col, flg);

			DebugLog.v(String.format(Locale.getDefault(), "movelist stone row = %d, col = %d, state = %s -> str = %s",
					row, col, stone.getState().name(), str));

			buffer.append(str);
		}

		String movelistStr = buffer.toString();

		DebugLog.v(String.format(Locale.getDefault(), "CreateMovelist : %s", movelistStr));

		return movelistStr;
	}

	/** 計算結果によるパンダ先生の発言を取得する */
	private String createPandaTeacherResultMessage(int result, PlayerState last_player,
			StoneState tsumego_player) {
		// Picks a text from the first player, the target color and the result. When first player
		// and target color match, results 1 or 2, 3 and 6 have texts; when they differ, 4 or 5, 3
		// and 7 do. Every other combination, including a null target color, returns null. Black
		// first, white target and result 5 give the TurnBlack_TargetWhite_Code5 text.
		String result_str = null;
		// 手番が黒
		if (last_player == PlayerState.BLACK) {
			// 詰碁プレイヤーが黒
			if (tsumego_player == StoneState.BLACK) {
				switch (result) {
				case 1:
				case 2:
					result_str = this.context
							.getString(R.string.PandaTeacher_CalcResultMessage_TurnBlack_TargetBlack_Code2);
					break;

				case 3:
					result_str = this.context
							.getString(R.string.PandaTeacher_CalcResultMessage_TurnBlack_TargetBlack_Code3);
					break;

				case 6:
					result_str = this.context
							.getString(R.string.PandaTeacher_CalcResultMessage_TurnBlack_TargetBlack_Code6);
					break;

				case 4:
				case 5:
				case 7:
					break;
				}
			} // 詰碁プレイヤーが白
			else if (tsumego_player == StoneState.WHITE) {
				switch (result) {
				case 4:
				case 5:
					result_str = this.context
							.getString(R.string.PandaTeacher_CalcResultMessage_TurnBlack_TargetWhite_Code5);
					break;

				case 3:
					result_str = this.context
							.getString(R.string.PandaTeacher_CalcResultMessage_TurnBlack_TargetWhite_Code3);
					break;

				case 7:
					result_str = this.context
							.getString(R.string.PandaTeacher_CalcResultMessage_TurnBlack_TargetWhite_Code7);
					break;

				case 1:
				case 2:
				case 6:
					break;
				}
			}
		} // 手番が白
		else {
			// 詰碁プレイヤーが黒
			if (tsumego_player == StoneState.BLACK) {
				switch (result) {
				case 4:
				case 5:
					result_str = this.context
							.getString(R.string.PandaTeacher_CalcResultMessage_TurnWhite_TargetBlack_Code5);
					break;

				case 3:
					result_str = this.context
							.getString(R.string.PandaTeacher_CalcResultMessage_TurnWhite_TargetBlack_Code3);
					break;

				case 7:
					result_str = this.context
							.getString(R.string.PandaTeacher_CalcResultMessage_TurnWhite_TargetBlack_Code7);
					break;

				case 1:
				case 2:
				case 6:
					break;
				}
			} // 詰碁プレイヤーが白
			else if (tsumego_player == StoneState.WHITE) {
				switch (result) {
				case 1:
				case 2:
					result_str = this.context
							.getString(R.string.PandaTeacher_CalcResultMessage_TurnWhite_TargetWhite_Code2);
					break;

				case 3:
					result_str = this.context
							.getString(R.string.PandaTeacher_CalcResultMessage_TurnWhite_TargetWhite_Code3);
					break;

				case 6:
					result_str = this.context
							.getString(R.string.PandaTeacher_CalcResultMessage_TurnWhite_TargetWhite_Code6);
					break;

				case 4:
				case 5:
				case 7:
					break;
				}
			}
		}

		return result_str;
	}
}
