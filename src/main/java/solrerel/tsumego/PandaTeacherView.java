package solrerel.tsumego;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Locale;

import jp.co.pelbetor.android.common.DebugLog;
import jp.co.pelbetor.android.server.HttpRequestAsync;
import solrerel.tsumego.common.Detector;
import solrerel.tsumego.common.DialogHolder;
import solrerel.tsumego.common.DownloadImage;
import solrerel.tsumego.common.GameState;
import solrerel.tsumego.common.PandaTeacherState;
import solrerel.tsumego.common.PandaTeacherStatusManager;
import solrerel.tsumego.common.PlayRecord;
import solrerel.tsumego.common.PlayerState;
import solrerel.tsumego.common.StoneInfo;
import solrerel.tsumego.common.StoneState;
import solrerel.tsumego.common.TipsInfo;
import solrerel.tsumego.dialog.TipsDialog;

public class PandaTeacherView extends FrameLayout implements View.OnClickListener, HttpRequestAsync.AsyncCallback,
        TipsDialog.OnTipsActionListener {
    public interface OnPandaTeacherEventListener {
        void onUpdatePandaState(PandaTeacherState pandaState);
        void onReceiveCalcQuestionResult(int code, String message);
    }

    private OnPandaTeacherEventListener eventListener;
    private PandaTeacherState currentPandaState = PandaTeacherState.INIT_BEFORE;		// 判定モード状態
    private GameState currentGameState = GameState.INIT_BEFORE;			// ゲーム状態

    /**
     * Chooses which line playback shows. NONSELECT is restored on every game INIT.
     */
    private enum PandaTeacherConfirmationMode {
        // 判定モード
        NONSELECT,	// 未選択
        WRONG,		// 間違いを見る
        CORRECT		// 正解を見る
    }

    private PandaTeacherConfirmationMode currentConfirmationMode = PandaTeacherConfirmationMode.NONSELECT;

    /**
     * Cleared each time the state enters INPUT_QUESTION.
     */
    private boolean isSetStoneAlternately = false; // 交互に入れているかのフラグ
    private boolean isDoubleTap = false; // ダブルタップ中かのフラグ
    private boolean isRequestedCalcQuestionAboart = false; // PandaTeacherCalcQuestion中断フラグ
    private StoneState targetStoneState = null; // 設問目標の勝敗
    /**
     * Holds the first tap of a double tap. Row or column -1 means no stone is pending.
     */
    private StoneInfo reservePut = new StoneInfo(); // ダブルタップ中の一手目のデータ

    private static final String PREFERENCE_KEY_INPUT_BOARD = "input_board"; // 盤面データの保存ファイル名（問題入力）
    private static final String PREFERENCE_KEY_DEFORMED_BOARD = "deformed_board"; // 盤面データの保存ファイル名（異形判定）

    /**
     * 5000 ms, so the calculation progress is checked every 5 seconds.
     */
    private static final long SEND_CHECK_CALC_QUESTION_INTERVAL = 5000; // 問題計算中間チェック間隔（ms）
    /**
     * 33000 ms, so the tip shown changes every 33 seconds.
     */
    private static final long SWITCH_TIPS_CONTENTS_INTERVAL = 33000; // Tips切替え間隔（ms）
    private static final Integer GET_TIPS_COUNT = 4; // 取得するTips数
    private int currentTipsIndex = 0; // Tipsの表示位置

    /**
     * Board size used by updateDraw: 10 rows by 8 columns.
     */
    private final int BOARD_ROW = 10;
    private final int BOARD_COL = 8;

    private float boardAspect;
    private int boardHeight;
    private int boardInMargin;
    private Rect boardRect;
    private int boardWidth;
    private int calcQuestionResultCode;
    private String calcQuestionResultMessage;
    private int canvasHeight;
    private int canvasWidth;
    private Runnable checkCalcQuestionFunc;
    private ViewGroup contentView;
    private Detector detector;
    private int displayMatchWidth;
    private DownloadImage downloadImage;
    private ArrayList<StoneInfo> movelist;
    private String questionId;
    private PlayRecord record;
    private Handler sendFuncHandler;
    private PandaTeacherStatusManager statusManager;
    private int stoneSize;
    private Runnable switchTipsContentsFunc;
    private ArrayList<TipsInfo> tipsInfos;
    private TipsDialog tipsView;
    private DialogHolder mDialogHolder = new DialogHolder();
    private Context context;

    public PandaTeacherView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // In the layout editor no context is kept, and anything that builds views or reads strings
        // through it will not work.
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

    public void initializePandaTeacher() {
        // Only the first call has an effect. Later calls find a state other than INIT_BEFORE and
        // do nothing.
        if (currentPandaState == PandaTeacherState.INIT_BEFORE) {
            updatePandaState(PandaTeacherState.INIT);
        }
    }

    @SuppressLint("NewApi")
    public void destroyPandaTeacher() {
        // setBackground exists only from API 16. Older devices need the deprecated
        // setBackgroundDrawable.
        if (Build.VERSION.SDK_INT < 16) {
            setBackgroundDrawable(null);
        } else {
            setBackground(null);
        }
        // The context is set only in the constructor, so nothing here restores it after this call.
        context = null;
    }

    public void setOnPandaTeacherEventListener(OnPandaTeacherEventListener listener) {
        eventListener = listener;
    }

    @SuppressLint("RtlHardcoded")
    private void updatePandaState(PandaTeacherState newState) {
        // Same-state calls are no-ops. No redraw and no listener event happen unless the state
        // actually changes.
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
                    // This relies on the declaration order of PandaTeacherState. Returning here
                    // from any later state wipes every option layer, stops the flashing and drops
                    // the pending double-tap stone.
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
                    // Order matters here. Coming back from the deformed-board check restores the
                    // saved input board. Coming back from answer playback loads the deformed-board
                    // snapshot and then saves it under the input key, so it becomes the new
                    // baseline for later restores.
                    if (oldState == PandaTeacherState.CONFIRM_DEFORMED_EXTERNAL_STONE) {
                        // 保存済み盤面に戻す
                        recoveryBoardFromSharedPreferences(PREFERENCE_KEY_INPUT_BOARD);
                    } else if (oldState == PandaTeacherState.SET_USER_HANDLE_INPUT) {
                        // 保存済み異形判定盤面で上書き
                        recoveryBoardFromSharedPreferences(PREFERENCE_KEY_DEFORMED_BOARD);
                        // 現在の盤面を保存
                        saveBoardToSharedPreferences(PREFERENCE_KEY_INPUT_BOARD);
                    }
                    changePlayerState(PlayerState.BLACK);
                    isSetStoneAlternately = false;
                    break;
                case SELECT_TARGET_STONE:
                    // Each non-empty cell is copied into a new StoneInfo with position, rect and
                    // state but no view. That is why updateDraw skips OUTER stones whose view is
                    // null.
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
                case SELECT_INNER_STONE:
                    // Target stones become INNER copies, each with its own ImageView placed by
                    // top-left margins at the stone's rect. Each one is also removed from OUTER,
                    // so a position never sits in both layers.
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
                        // The goal side comes from the first target stone only. With no targets,
                        // targetStoneState keeps its previous value.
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
                case CONFIRM_DEFORMED_EXTERNAL_STONE:
                    // 盤面を保存
                    saveBoardToSharedPreferences(PREFERENCE_KEY_DEFORMED_BOARD);
                    break;
                case JUDGING_QUESTION:
                    // Result fields are reset before each judging run: code -1 and an empty
                    // message.
                    calcQuestionResultCode = -1;
                    calcQuestionResultMessage = "";
                    isRequestedCalcQuestionAboart = false;
                    break;
                case SET_USER_HANDLE_INPUT:
                    // Entering playback starts the flashing and then runs the game state chain
                    // INIT -> START -> TURN_START synchronously.
                    startFlashingCorrectStones();
                    updateGameState(GameState.INIT);
                    break;
                default:
                    break;
            }

            // Redraw runs after the per-state work, so it sees the option layers as just rebuilt.
            updateDraw();

            if (eventListener != null) {
                eventListener.onUpdatePandaState(currentPandaState);
            }
        }
    }

    /**
     * Same-state calls are ignored, as in updatePandaState.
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

                    // The move list is created lazily and emptied on every game INIT.
                    if (movelist == null) {
                        movelist = new ArrayList<StoneInfo>();
                    }
                    movelist.clear();

                    currentConfirmationMode = PandaTeacherConfirmationMode.NONSELECT;

                    // Each case calls updateGameState again, so INIT falls through to START and
                    // then TURN_START within this one call.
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
                case END:
                    record.recordCountUp();

                    String mode;
                    // Assumes the view lives in an Activity whose layout holds panda_message_txt.
                    TextView message = (TextView)((Activity) context).findViewById(R.id.panda_message_txt);
                    // In CORRECT mode the turn passes to the side opposite the first player.
                    // Otherwise the player is reset.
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
     * All children are removed and re-added. Board stones go in first, so overlay stones added
     * afterwards draw on top of them.
     */
    private void updateDraw() {
        // 盤面の描画
        this.removeAllViews();

        // Walks the fixed BOARD_ROW x BOARD_COL grid, 10 x 8 = 80 cells. Only non-empty cells get
        // a view.
        for (int row = 0; row < BOARD_ROW; row++) {
            for (int col = 0; col < BOARD_COL; col++) {
                StoneInfo stone = statusManager.getStone(row, col);
                if (stone.getState() != StoneState.SPACE) {
                    this.addView(stone.getView());
                }
            }
        }

        // Which overlay layers are drawn depends on the current state. States not listed here show
        // only the board stones.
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
                    // A correct stone is re-added when it has no animation or its animation has
                    // not started yet.
                    if (animation == null) {
                        this.addView(stone.getView());
                    } else {
                        if (!animation.hasStarted()) {
                            this.addView(stone.getView());
                        }
                    }
                }
            }

            // The pending first tap is previewed only during a double tap, when its position is
            // set (-1 means unset) and the target cell is still empty.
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
}
