package solrerel.tsumego;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.util.ArrayList;
import jp.co.pelbetor.android.server.HttpRequestAsync;

import solrerel.tsumego.common.AppGrobals;
import solrerel.tsumego.common.Detector;
import solrerel.tsumego.common.DialogHolder;
import solrerel.tsumego.common.PandaTeacherState;
import solrerel.tsumego.common.PandaTeacherStatusManager;
import solrerel.tsumego.common.PlayRecord;
import solrerel.tsumego.common.PlayerState;
import solrerel.tsumego.common.StoneInfo;
import solrerel.tsumego.common.StoneState;
import solrerel.tsumego.dialog.TipsDialog;

public class PandaTeacherView extends FrameLayout implements View.OnClickListener, HttpRequestAsync.AsyncCallback, TipsDialog.OnTipsActionListener {

    /// --- Field -----------------------------------------------------------------------------------------------------
    private DialogHolder mDialogHolder = new DialogHolder();
    private Context context;
    private ViewGroup contentView;
    private int canvasWidth;
    private int canvasHeight;
    private float boardAspect;      // 縦横比
    private int boardWidth;         // 盤の幅
    private int boardHeight;        // 盤の高さ
    private Rect boardRect;
    private int boardInMargin;
    private StoneInfo reservePut;
    private int stoneSize;          // 石表示サイズ
    private boolean isSetStoneAlternately;      // 黒白交互に置く設定
    private Handler sendFuncHandler;
    private Runnable checkCalcQuestionFunc;
    private Runnable switchTipsContentsFunc;
    private Detector detector;
    private PandaTeacherStatusManager statusManager;
    private PlayRecord record;
    private int calcQuestionResultCode;
    private String calcQuestionResultMessage;
    private TipsDialog tipsView;        // 出題時用TIPS型ダイアログ
    private boolean isDoubleTap;        // 出題時のダブルタップを有効にするか
    private int displayMatchWidth;

    /// --- Behavior --------------------------------------------------------------------------------------------------
    /**
     * 初期化
     * <p/>
     */
    private void setup() {

        // ダイアログ作成
        tipsView = new TipsDialog(context, TipsDialog.TipsLayoutType.Type0);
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
        // The status board is created and its option stones cleared before Detector and PlayRecord
        // are built on the same manager.
        statusManager.createStatusBoard(10, 8);
        statusManager.clearOptionStones(PandaTeacherStatusManager.OptionStoneType.TARGET);
        statusManager.clearOptionStones(PandaTeacherStatusManager.OptionStoneType.INNER);
        statusManager.clearOptionStones(PandaTeacherStatusManager.OptionStoneType.OUTER);
        statusManager.clearOptionStones(PandaTeacherStatusManager.OptionStoneType.CORRECT);
        statusManager.clearOptionStones(PandaTeacherStatusManager.OptionStoneType.JUDGEMENT_AREA);
        statusManager.setFirstPlayer(PlayerState.BLACK);
        statusManager.resetPlayer();

        // 計算処理
        detector = new Detector(statusManager);

        // 棋譜記録作成
        record = new PlayRecord(statusManager);

        // 盤サイズ取得
        Bitmap boardBmp = BitmapFactory.decodeResource(getResources(), R.drawable.s2_playgo_goban);
        BitmapDrawable boardBmpd = new BitmapDrawable(getResources(), boardBmp);
        displayMatchWidth = ((AppGrobals) ((Activity) context).getApplicationContext()).getMatchSize().x;
        int tmpPadding = displayMatchWidth / 8;
        stoneSize = (displayMatchWidth - tmpPadding) / 9;
        boardInMargin = (int) (stoneSize * 0.6);
        // Sizes derive from the matched display width, for example 720: padding 90, stoneSize
        // (720-90)/9 = 70, boardInMargin 42, boardWidth 70*8+42 = 602.
        boardWidth = (stoneSize * 8) + boardInMargin;     // 盤の大きさは「石の大きさ×8」＋「石の大きさ×0.6」とします
        // Only the bitmap's aspect ratio is used, so the board height scales with boardWidth
        // rather than with the image's pixel size.
        boardAspect = (float) boardBmpd.getBitmap().getHeight() / (float) boardBmpd.getBitmap().getWidth();
        boardHeight = (int) ((float) boardWidth * boardAspect);
        canvasWidth = boardWidth;     // 背景の大きさは盤の大きさそのまま
        canvasHeight = boardHeight;
        boardRect = new Rect();
        // The canvas is exactly the board size, so left and top always come out as 0 and boardRect
        // spans the whole canvas.
        boardRect.left = (canvasWidth - boardWidth) / 2;
        boardRect.top = (canvasHeight - boardHeight) / 2;
        boardRect.right = boardRect.left + boardWidth;
        boardRect.bottom = boardRect.top + boardHeight;
        // The bitmap was decoded only to read its dimensions; the background below is set again
        // from the resource.
        boardBmp.recycle();

        // 盤を設定
        setBackgroundResource(R.drawable.s2_playgo_goban);

        // 黒白交互に置く設定
        isSetStoneAlternately = false;

        // 出題時ダブルタップ設定
        boolean doubleTapFlg = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("double_tap", false);
        if (doubleTapFlg)
            isDoubleTap = true;
        else
            isDoubleTap = false;

        // ダブルタップ用石情報
        reservePut.setAlpha(255);
        // (-1, -1) means no tentative double-tap stone. The other checks test both row and col
        // against -1.
        reservePut.setPosition(-1, -1);
        reservePut.setState(StoneState.SPACE);
        reservePut.setView(new ImageView(context));

        // コンテンツビュー取得
        contentView = (ViewGroup) ((Activity) context).findViewById(android.R.id.content);

        // 計算問題出題結果
        calcQuestionResultCode = -1;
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
        // containsKey tells a missing board apart from a stored one. On first run an empty board
        // is saved, so later runs take the restore path.
        boolean isExists = pref.getAll().containsKey("input_board");
        if (!isExists) {
            saveEmptyBoardToSharedPreferences("input_board");     // 空の盤面を保存
        } else {
            recoveryBoardFromSharedPreferences("input_board");    // 保存された盤面を復元
        }

        // 問題入力へ
        updatePandaState(PandaTeacherState.INPUT_QUESTION);
    }

    /**
     * 石配列初期化
     */
    @SuppressLint("RtlHardcoded")
    private void setEmptyStones() {
        // The board is cleared before refilling, and every cell gets a new SPACE stone with its
        // own ImageView.
        statusManager.clearStatusBoard();
        for (int row = 0; row < statusManager.getBoardRow(); row++) {
            for (int col = 0; col < statusManager.getBoardCol(); col++) {
                StoneInfo stone = new StoneInfo();
                stone.setState(StoneState.SPACE);

                // Rect定義
                Rect rect = new Rect();
                // Each cell is one stone wide, shifted half a stone right. With stoneSize 70, col
                // 0 spans 35 to 105 and col 1 spans 105 to 175.
                rect.left = (stoneSize * col) + (stoneSize / 2);
                // Rows start boardInMargin down, minus half a stone. With stoneSize 70 and margin
                // 42, row 0 spans 7 to 77.
                rect.top = boardRect.top + (stoneSize * row) + boardInMargin - (stoneSize / 2);
                rect.right = (stoneSize * (col + 1)) + (stoneSize / 2);
                rect.bottom = boardRect.top + (stoneSize * (row + 1)) + boardInMargin - (stoneSize / 2);
                stone.setRect(rect);

                // ImageView定義
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(rect.width(), rect.height());
                // The margins position the view only because gravity pins it to the top-left
                // corner.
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
            reservePut.setPosition(-1, -1);
            reservePut.setState(StoneState.SPACE);
            reservePut.getView().setImageDrawable(null);
            reservePut.getView().setAlpha(255);  // 透明を解除
            updateDraw();
        }

        // 盤上の石にフラグを立てる
        for (int row = 0; row < statusManager.getBoardRow(); row++) {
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

        ArrayList<StoneInfo> removeWaitStoneList = new ArrayList<>();
        for (int row = 0; row < statusManager.getBoardRow(); row++) {
            for (int col = 0; col < statusManager.getBoardCol(); col++) {
                StoneInfo stone = statusManager.getStone(row, col);
                // Cells are returned in row-major order, scanning each row left to right.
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
            for (int col = 0; col < statusManager.getBoardCol(); col++) {
                StoneInfo stone = statusManager.getStone(row, col);
                // Only the state is reset to SPACE; the stone's ImageView drawable is not touched
                // here.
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
        // A SPACE stone leaves its current image unchanged.
        if (stone.getState() == StoneState.BLACK) {
            stone.getView().setImageResource(R.drawable.s2_playgo_stone_black);
        } else if (stone.getState() == StoneState.WHITE) {
            stone.getView().setImageResource(R.drawable.s2_playgo_stone_white);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // View本体のサイズ設定
        getLayoutParams().width = canvasWidth;
        getLayoutParams().height = canvasHeight;

        // 親のサイズ設定
        View parent = (View) getParent();
        // The parent's height is matched to the board so no extra space is left below it.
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
        // Nothing happens when the player is already newPlayerState, so the tentative stone image
        // is only refreshed on an actual change.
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
        // Unlike removeAllStonesOnBoard, this does not check isDoubleTap or call updateDraw.
        if (reservePut.getRow() != -1 && reservePut.getCol() != -1) {
            reservePut.setPosition(-1, -1);
            reservePut.setState(StoneState.SPACE);
            reservePut.getView().setAlpha(255);
            reservePut.getView().setImageDrawable(null);
        }
    }

}
