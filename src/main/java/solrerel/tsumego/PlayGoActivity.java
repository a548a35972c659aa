/*
 * Runs one tsumego (Go problem) on screen: it fetches the problem from the server, decodes the
 * board into a 160-cell array for PlayGoView, and counts up a timer. After that it reacts to the
 * board's result callbacks. The screen moves through phases by swapping button visibilities:
 * playing, a success or failure animation, then answer mode with record buttons. The shared flag
 * isCanGetExp decides whether showing the answer or leaving first asks for confirmation. Touch,
 * click and key input are dropped while a server request runs or while AppGrobals has input
 * disabled.
 */
package solrerel.tsumego;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.HashMap;

import jp.co.pelbetor.android.common.DebugLog;
import jp.co.pelbetor.android.server.HttpGetRequestAsync;
import jp.co.pelbetor.android.server.HttpRequestAsync;

import solrerel.tsumego.common.ActivityTransitionExtra;
import solrerel.tsumego.common.AppBaseActivity;
import solrerel.tsumego.common.AppGrobals;
import solrerel.tsumego.common.AppUtils;
import solrerel.tsumego.common.CountUpTimer;
import solrerel.tsumego.common.CustomAnimationDrawable;
import solrerel.tsumego.common.DialogHolder;
import solrerel.tsumego.common.GameState;
import solrerel.tsumego.common.ImageCache;
import solrerel.tsumego.common.MySQLiteDao;
import solrerel.tsumego.common.PlayerState;
import solrerel.tsumego.common.SoundEffectPlayer;
import solrerel.tsumego.common.TOIButton;
import solrerel.tsumego.dialog.AgreeDialog;
import solrerel.tsumego.dialog.ConfirmDialog;
import solrerel.tsumego.dialog.ServerErrorDaialog;

/**
 * 詰碁プレイ画面 Activity
 *
 */
public class PlayGoActivity extends AppBaseActivity
	implements View.OnClickListener, PlayGoView.OnPlayFinishListener,
	ConfirmDialog.OnConfirmActionListener, CustomAnimationDrawable.OnAnimationFinishListener {
	// ダイアログ
	private DialogHolder mDialogHolder = new DialogHolder();

	// レイアウト
	private RelativeLayout rootLayout;
	/**
	 * Header and footer are rescaled in onCreate from their background drawables.
	 */
	private LinearLayout headerUI;
	private RelativeLayout playSpace;
	private LinearLayout footerUI;

	private TextView timeLimitTxt; // 時間制限文字
	private TextView timerTxt; // タイマー文字
	private TextView pandamodeHeader;
	private TextView initiative;
	private ScrollView pandamodeDescTxtScrollView;
	private TextView pandamodeDescTxt;
	private RelativeLayout pandamodeDescGroup;

	/**
	 * Which of these are visible depends on the phase: answerBtn while playing, confirmBtn and
	 * nextQuestionLargeBtn after a result, and nextQuestionSmallBtn plus the record buttons in
	 * answer mode.
	 */
	private TOIButton returnPackageSelectBtn;
	private TOIButton returnQuestionSelectBtn;
	private TOIButton answerBtn;
	private TOIButton confirmBtn;
	private TOIButton nextQuestionSmallBtn;
	private TOIButton nextQuestionLargeBtn;

	/**
	 * These step the answer-mode board through PlayGoView's record recovery methods.
	 */
	private TOIButton defaultRecordBtn;
	private TOIButton prevRecordBtn;

	/**
	 * Shared host for both result animations; it is hidden whenever the answer or record buttons
	 * take over.
	 */
	private ImageView frameAnimView;

	// オブジェクトテーブル
	public PlayGoView playGameView; // 碁盤描画View

	// 音データテーブル
	public SoundEffectPlayer soundEffects;

	// Activity間パラメータ
	private Class<?> prevActivity;
	/**
	 * Sent as question_id in the request and then replaced by the question_id the server returns.
	 */
	private String number; // 問題の数字
	private String levelSelect; // レベル指定
	private String questionSetSelect; // 問題セット指定

	// 内部変数
	private int[] initBoard; // 問題データ
	/**
	 * Held in seconds and compared with timer.getCountTimeSec() each tick. It holds the best time
	 * instead of the time limit when the server reports one.
	 */
	public long limitTime; // 制限時間


	/**
	 * "0" means there is no neighbouring question; onClick sends the player back to question
	 * selection in that case.
	 */
	private String question_next; // 次の問題の数字
	private String question_prev; // 前の問題の数字


	// タイマーのカウントアップを埋め込み
	public CountUpTimer timer;
	/**
	 * Null before the first timer start and after onDestroy; its tick loop re-posts only while
	 * this field is non-null.
	 */
	private TimerDrawUpdater timerDrawUpdater;

	// アニメーション関連
	public CustomAnimationDrawable playSuccessAnime;
	private CustomAnimationDrawable playFailedAnime;
	/**
	 * Only read in onCreate, where it picks the best-time or target-time placeholder label.
	 */
	private boolean isPlayed = false;

	/**
	 * While true, showing the answer or leaving asks for confirmation first. It is cleared on
	 * success, when the server's best_time is anything but -1, and on any confirmed dialog.
	 */
	private boolean isCanGetExp = true; // EXP獲得可能フラグ

	/**
	 * Reads the transition extras, starts the question request, binds and rescales the views, and
	 * preloads both result animations from the bitmap cache.
	 */
	@SuppressLint("Recycle")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// タイトルの消去
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// requestWindowFeature has to run before setContentView, or Android rejects it.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// Activity間のパラメータ受渡し
		prevActivity = ActivityTransitionExtra.getInstance().getExtras(
			"prev_activity", getClass()
		);
		// The entry is removed once read, so this screen consumes it.
		ActivityTransitionExtra.getInstance().removeExtras("prev_activity");

		// Activity間のExtraまわりの処理
		// [TRAINING以外]
		if (prevActivity.equals(LevelSelectActivity.class)) {
			// Coming from level selection, no neighbours are looked up; the "0" values make the
			// next-question path fall back to prevActivity.
			number = ActivityTransitionExtra.getInstance().getExtras("question_select", "");
			question_next = "0";
			question_prev = "0";
		}
		// [TRAINING]
		else {
			number = ActivityTransitionExtra.getInstance().getExtras("question_select", "");
			levelSelect = ActivityTransitionExtra.getInstance().getExtras("level_select", "");
			questionSetSelect = ActivityTransitionExtra.getInstance().getExtras("question_set_select", "");
			// Training mode looks up the neighbouring question ids for this level and set from the
			// local database.
			question_next = MySQLiteDao.MySQLiteOpenHelper.getInstance(this)
				.isQuestionLast(number, levelSelect, questionSetSelect);
			question_prev = MySQLiteDao.MySQLiteOpenHelper.getInstance(this)
				.isQuestionFirst(number, levelSelect, questionSetSelect);
		}

		// Must run before any findViewById below, which would otherwise return null.
		setContentView(R.layout.activity_playgame);

		// 碁盤描画ビューの初期化
		playGameView = (PlayGoView) findViewById(R.id.playgo_playboard);
		// number is set above before the request starts, because requestGetQuestion sends it as
		// question_id.
		playGameView.setOnPlayFinishListener(this);

		// HTTPのGETリクエスト
		requestGetQuestion(this);

		rootLayout = (RelativeLayout) findViewById(R.id.layout_playgo);
		headerUI = (LinearLayout) findViewById(R.id.playgo_header_ui);
		playSpace = (RelativeLayout) findViewById(R.id.playgo_playspace);
		footerUI = (LinearLayout) findViewById(R.id.playgo_footer_ui);

		returnPackageSelectBtn = (TOIButton) findViewById(R.id.return_package_select_btn);
		returnPackageSelectBtn.setOnClickListener(this);
		returnQuestionSelectBtn = (TOIButton) findViewById(R.id.return_question_select_btn);
		returnQuestionSelectBtn.setOnClickListener(this);

		answerBtn = (TOIButton) findViewById(R.id.playgo_answer_btn);
		answerBtn.setOnClickListener(this);
		confirmBtn = (TOIButton) findViewById(R.id.playgo_confirm_btn);
		confirmBtn.setOnClickListener(this);
		confirmBtn.setVisibility(View.GONE);
		nextQuestionSmallBtn = (TOIButton) findViewById(R.id.playgo_nextquestion_s_btn);
		nextQuestionSmallBtn.setOnClickListener(this);
		nextQuestionSmallBtn.setVisibility(View.GONE);
		nextQuestionLargeBtn = (TOIButton) findViewById(R.id.playgo_nextquestion_l_btn);
		nextQuestionLargeBtn.setOnClickListener(this);
		// INVISIBLE rather than GONE keeps the large next button's layout space reserved while it
		// is hidden.
		nextQuestionLargeBtn.setVisibility(View.INVISIBLE);

		defaultRecordBtn = (TOIButton) findViewById(R.id.playgo_default_record_btn);
		defaultRecordBtn.setOnClickListener(this);
		prevRecordBtn = (TOIButton) findViewById(R.id.playgo_prev_record_btn);
		prevRecordBtn.setOnClickListener(this);

		// アニメーションの用意
		frameAnimView = (ImageView) findViewById(R.id.playgo_result_image);
		// Stays hidden until OnNormalPlayFinished shows a result animation.
		frameAnimView.setVisibility(View.GONE);

		// 正解時Animの初期化
		playSuccessAnime = new CustomAnimationDrawable();
		playSuccessAnime.setOnAnimationFinishListener(this);


		BitmapFactory.Options options = new BitmapFactory.Options();
		// Both decoding loops share these options; inPurgeable lets the platform reclaim the
		// decoded pixel memory.
		options.inPurgeable = true;


		String imagesIdName = getString(R.string.PlayGo_SuccessAnimationKey);
		// The frame array is looked up by a name stored in a string resource, so the frames in use
		// are chosen by resources.
		int imagesId = getResources().getIdentifier(imagesIdName, "array", getPackageName());
		TypedArray images = getResources().obtainTypedArray(imagesId);

		String keyname = "success_animation";
		// Each frame is looked up in ImageCache under "success_animation" plus its index. On a
		// miss it is decoded and stored, so later screens skip decoding. Both branches add the
		// frame with a 20 ms duration.
		for (int i = 0; i < images.length(); i++) {
			Bitmap bmp = ImageCache.getBitmapCache(keyname + i);

			if (bmp == null) {
				// The first success frame is used when an array item has no resource id.
				bmp = BitmapFactory.decodeResource(
					getResources(),
					images.getResourceId(i, R.drawable.s2_playgo_result_seikai_0001),
					options
				);
				ImageCache.setBitmapCache(keyname + i, bmp);

				playSuccessAnime.addFrame(
					new BitmapDrawable(getResources(), bmp),
					20
				);
			}
			else {
				playSuccessAnime.addFrame(
					new BitmapDrawable(getResources(), bmp),
					20
				);
			}
		}
		// TypedArray must be recycled once the ids have been read.
		images.recycle();

		// 不正解時Animの初期化
		playFailedAnime = new CustomAnimationDrawable();
		playFailedAnime.setOnAnimationFinishListener(this);

		imagesIdName = getString(R.string.PlayGo_FailedAnimationKey);
		imagesId = getResources().getIdentifier(imagesIdName, "array", getPackageName());
		images = getResources().obtainTypedArray(imagesId);

		keyname = "failed_animation";
		// Same cache-or-decode loop as above, keyed "failed_animation" plus the index.
		for (int i = 0; i < images.length(); i++) {
			Bitmap bmp = ImageCache.getBitmapCache(keyname + i);

			if (bmp == null) {
				bmp = BitmapFactory.decodeResource(
					getResources(),
					images.getResourceId(i, R.drawable.s2_playgo_result_fuseikai_0001),
					options
				);
				ImageCache.setBitmapCache(keyname + i, bmp);

				playFailedAnime.addFrame(
					new BitmapDrawable(getResources(), bmp),
					20
				);
			}
			else {
				playFailedAnime.addFrame(
					new BitmapDrawable(getResources(), bmp),
					20
				);
			}
		}
		images.recycle();
		timeLimitTxt = (TextView) findViewById(R.id.playgo_timelimit_txt);
		timerTxt = (TextView) findViewById(R.id.playgo_timer_txt);
		// Shows 0:00 until the first timer tick replaces it.
		timerTxt.setText(getString(R.string.PlayGo_ElapsedTimeText, 0, 0));
		if (isPlayed) {
			((TextView) findViewById(R.id.playgo_timelimit_txt))
				.setText(getString(R.string.PlayGo_BestTimeText, 0, 0));
		}
		else {
			((TextView) findViewById(R.id.playgo_timelimit_txt))
				.setText(getString(R.string.PlayGo_TargetTimeText, 0, 0));
		}

		// パンダモード時の説明文テキスト
		pandamodeDescTxt = (TextView) findViewById(R.id.playgo_pandamode_desc_txt);
		pandamodeDescTxtScrollView = (ScrollView) findViewById(R.id.playgo_pandamode_desc_scrollview);

		// パンダモード時の説明グループ(非表示→模範解答時に表示)
		pandamodeDescGroup = (RelativeLayout) findViewById(R.id.playgo_pandamode_desc_group);
		// Revealed only when confirmBtn switches the screen to answer mode.
		pandamodeDescGroup.setVisibility(RelativeLayout.INVISIBLE);

		// イニシアティブテロップ
		initiative = (TextView) findViewById(R.id.playgo_initiative);

		//パンダモードテロップ
		pandamodeHeader = (TextView) findViewById(R.id.playgo_pandamode_header);
		pandamodeHeader.setVisibility(View.INVISIBLE);

		// タイマー等の初期化
		timer = new CountUpTimer();
		// One shared player instance; onResume and onPause resume and pause it.
		soundEffects = SoundEffectPlayer.getInstance();

		// プレイ画面のタイマー表示/非表示の設定
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		// When show_timelimit is false, only the two labels are hidden; the timer still runs and
		// ticks.
		boolean show_timelimit = preferences.getBoolean("show_timelimit", true);
		if (!show_timelimit) {
			timerTxt.setVisibility(View.INVISIBLE);
			findViewById(R.id.playgo_timelimit_txt).setVisibility(View.INVISIBLE);
		}


		// レイアウトの対応サイズ変更
		Point matchSize = ((AppGrobals) getApplication()).getMatchSize();

		// The root is forced to the application's match size, and the children below are scaled by
		// the matching ratio.
		ViewGroup.LayoutParams resizeParams = rootLayout.getLayoutParams();
		resizeParams.width = matchSize.x;
		resizeParams.height = matchSize.y;

		rootLayout.setLayoutParams(resizeParams);

		// 画面サイズの比率に合わせてレイアウトサイズ調整
		float ratio = ((AppGrobals) getApplication()).getMatchRatio();

		// Each view's size comes from its background drawable's real size scaled by ratio.
		AppUtils.setMatchSizeFromReal(this, headerUI, R.drawable.s_global_header_bg, ratio);
		AppUtils.setMatchSizeFromReal(this, footerUI, R.drawable.s2_playgo_footer_bg, ratio);
		AppUtils.setMatchSizeFromReal(this, initiative, R.drawable.s2_playgo_kurosaki_bg, ratio);
		AppUtils.setMatchSizeFromReal(this, pandamodeHeader, R.drawable.s2_playgo_pandamode_header_bg, ratio);

		AppUtils.setMatchSizeFromReal(this, returnPackageSelectBtn, R.drawable.s_global_header_btn_s, ratio);
		AppUtils.setMatchSizeFromReal(this, returnQuestionSelectBtn, R.drawable.s_global_header_btn_s, ratio);

		AppUtils.setMatchSizeFromReal(this, defaultRecordBtn, R.drawable.s2_playgo_default_board_btn_bg, ratio);
		AppUtils.setMatchSizeFromReal(this, prevRecordBtn, R.drawable.s2_playgo_prev_board_btn_bg, ratio);

		AppUtils.setMatchSizeFromReal(this, answerBtn, R.drawable.s2_playgo_answer_btn_bg, ratio);
		AppUtils.setMatchSizeFromReal(this, confirmBtn, R.drawable.s2_playgo_answer_btn_bg, ratio);
		AppUtils.setMatchSizeFromReal(this, nextQuestionSmallBtn, R.drawable.s2_playgo_answer_btn_bg, ratio);
		AppUtils.setMatchSizeFromReal(this, nextQuestionLargeBtn, R.drawable.s2_playgo_next_btn_bg, ratio);

		// Text sizes are scaled first, then the custom typeface and Noto adjustment are applied to
		// every child of the content view.
		AppUtils.setAllChildMatchTextSize(this, (ViewGroup) findViewById(android.R.id.content), ratio);

		// フォント設定
		Typeface customTypeface = ((AppGrobals) getApplication()).getTypeface();
		AppUtils.setTypefaceAllChild((ViewGroup) findViewById(android.R.id.content), customTypeface);
		AppUtils.setNotoAdjustmentAllChild((ViewGroup) findViewById(android.R.id.content));
	}

	/**
	 * 問題チェック結果のコールバック（正解・不正解）
	 */
	@Override
	public void OnNormalPlayFinished(boolean is_clear) {
		// 完全正解時処理
		if (is_clear) {
			// The isRunning guard keeps a repeated callback from restarting the animation and
			// sound mid-play.
			if (!playSuccessAnime.isRunning()) {
				// A solved problem no longer needs the EXP confirmation before showing the answer
				// or leaving.
				isCanGetExp = false;

				timer.pause();

				soundEffects.play("Success");
				frameAnimView.setVisibility(View.VISIBLE);
				frameAnimView.setImageDrawable(playSuccessAnime);
				playSuccessAnime.setOneShot(true);
				playSuccessAnime.start();

				// Answer and small next are hidden and confirm and large next are shown, as in
				// OnAutoAnswerPlayFinished.
				answerBtn.setVisibility(View.GONE);
				nextQuestionSmallBtn.setVisibility(View.GONE);
				confirmBtn.setVisibility(View.VISIBLE);
				nextQuestionLargeBtn.setVisibility(View.VISIBLE);

				ViewGroup viewGroup = (ViewGroup) findViewById(android.R.id.content);
				AppUtils.setAllChildViewEnable(viewGroup, true);
			}
		}
		// 完全不正解時処理
		else {
			// On failure only the timer, sound and animation change; answerBtn stays so the player
			// can still ask for the answer.
			if (!playFailedAnime.isRunning()) {
				timer.pause();

				soundEffects.play("Failed");
				frameAnimView.setVisibility(View.VISIBLE);
				frameAnimView.setImageDrawable(playFailedAnime);
				playFailedAnime.setOneShot(true);
				playFailedAnime.start();

				ViewGroup viewGroup = (ViewGroup) findViewById(android.R.id.content);
				AppUtils.setAllChildViewEnable(viewGroup, true);
			}
		}
	}

	/**
	 * 模範解答表示後の処理
	 */
	@Override
	public void OnAutoAnswerPlayFinished() {
		// Runs when PlayGoView finishes replaying the model answer. It moves to the same button
		// layout as a success and re-enables input that the answer replay path had turned off.
		timer.pause();

		answerBtn.setVisibility(View.GONE);
		nextQuestionSmallBtn.setVisibility(View.GONE);
		confirmBtn.setVisibility(View.VISIBLE);
		nextQuestionLargeBtn.setVisibility(View.VISIBLE);

		ViewGroup viewGroup = (ViewGroup) findViewById(android.R.id.content);
		AppUtils.setAllChildViewEnable(viewGroup, true);

		((AppGrobals) getApplication()).setInputEnable(true);
	}

	/**
	 * アニメーション終了後処理
	 */
	@Override
	public void onAnimationFinish(CustomAnimationDrawable drawable) {
		// A rank-up dialog appears only after the success animation and only if PlayGoView flagged
		// a rank-up. The flag is then reset so the dialog is not repeated.
		if (drawable.equals(playSuccessAnime) && playGameView.isRankup) {
			// SharedPreferencesから現在の階級を引っ張り出す
			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
			String rankName = preferences.getString("rank", "");

			// 階級変更文字列のFormat変更
			AgreeDialog dialog = new AgreeDialog(
				this, String.format(getString(R.string.Agree_RankUpTxt), rankName)
			);
			mDialogHolder.addDialog(dialog);

			dialog.setOnAgreeListener(new AgreeDialog.OnAgreeActionListener() {
				@Override
				public void AgreeDialogSelectPositive(AgreeDialog dialog) {
					dialog.dismiss();
				}

				@Override
				public void AgreeDialogSelectCancel(AgreeDialog dialog) {
					// Cancelling is handled like agreeing: either one just closes the dialog.
					AgreeDialogSelectPositive(dialog);
				}
			});

			dialog.show();

			playGameView.isRankup = false;
		}
	}

	/**
	 * 問題データを取得するHTTPリクエスト
	 */
	private void requestGetQuestion(final Context context) {
		// Builds the get_question request. The callbacks start and stop the connect indicator,
		// decode the board on success, and map each retcode to its dialog.
		HttpGetRequestAsync request = new HttpGetRequestAsync(getString(R.string.HttpConnect_ServerUrl),
			new HttpRequestAsync.AsyncCallback() {
			@Override
			public void onRequestBefore(HttpRequestAsync requestTask) {
				((AppGrobals) ((Activity) context).getApplication())
					.startServerConnectIndicator(context);
			}

			@Override
			public void onRequestFinished(HttpRequestAsync requestTask, boolean connectionSuccess, String result) {
				if (connectionSuccess) { /// 正常にサーバと接続が取れた場合
					// The reply counts as complete only if it contains "END"; any other reply
					// falls through to the -100 error dialog.
					if (result.contains("END")) { /// サーバ接続中のエラーなく処理が終了した場合〜
						// The body is split into lines on CRLF and each line into key and value on
						// "=".
						HashMap<String, String> dataHolder = AppUtils.createHashMap(result, "\r\n", "=");

						int retcode = Integer.parseInt(dataHolder.get("retcode")); /// RETCODE取得
						String errcode = dataHolder.get("errcode"); /// ERRORCODE取得

						// retcode 0 is success; 1, 2 and 3 have dedicated dialogs, and any other
						// value goes to the shared error dialog.
						if (retcode == 0) { /// [RESPONSE] 正常
							if ("get_question".equals(dataHolder.get("cmd"))) {
								PlayerState initPlayer = PlayerState.BLACK;

								number = dataHolder.get("question_id");

								// turn 1 starts with black and 2 with white; any other value keeps
								// the BLACK default.
								int turn = Integer.parseInt(dataHolder.get("turn"));

								if (turn == 1) {
									initPlayer = PlayerState.BLACK;
								}
								else if (turn == 2) {
									initPlayer = PlayerState.WHITE;
								}

								// best_time -1 shows time_limit as the target and allows EXP. -2
								// shows the target but disallows EXP. Any other value becomes
								// limitTime itself and is shown as the best time.
								int bestTime = Integer.parseInt(dataHolder.get("best_time"));

								if (bestTime == -1) {
									limitTime = Integer.parseInt(dataHolder.get("time_limit"));
									// Seconds are split for display; for example 125 gives 2
									// minutes and 5 seconds.
									int limitMin = (int) (limitTime / 60);
									int limitSec = (int) (limitTime % 60);
									String targetTimeStr = getString(
										R.string.PlayGo_TargetTimeText, limitMin, limitSec
									);
									((TextView) findViewById(R.id.playgo_timelimit_txt)).setText(targetTimeStr);
									isCanGetExp = true;
								}
								else if (bestTime == -2) {
									limitTime = Integer.parseInt(dataHolder.get("time_limit"));
									int limitMin = (int) (limitTime / 60);
									int limitSec = (int) (limitTime % 60);
									String targetTimeStr = getString(
										R.string.PlayGo_TargetTimeText, limitMin, limitSec
									);
									((TextView) findViewById(R.id.playgo_timelimit_txt)).setText(targetTimeStr);
									isCanGetExp = false;
								}
								else {
									limitTime = Integer.parseInt(dataHolder.get("best_time"));
									int limitMin = (int) (limitTime / 60);
									int limitSec = (int) (limitTime % 60);
									String bestTimeStr = getString(
										R.string.PlayGo_BestTimeText, limitMin, limitSec
									);
									((TextView) findViewById(R.id.playgo_timelimit_txt)).setText(bestTimeStr);
									isCanGetExp = false;
								}

								String board = dataHolder.get("board");
								// The board arrives as 40 hex digits of 4 cells each, 160 cells in
								// all. Any other length skips board setup and the timer start.
								if (board.length() == 40) {
									// 2文字ずつ入れ替えてから16進1桁を4ビットに展開する
									char[] init = board.toCharArray();
									// Swaps each pair of characters in place; for example "1A"
									// becomes "A1" before the digits are expanded.
									for (int index = 0; index < init.length; index += 2) {
										char swap = init[index];
										init[index] = init[index + 1];
										init[index + 1] = swap;
									}
									initBoard = new int[160];
									int count = 0;
									for (char c : init) {
										// Each hex digit is padded to four binary digits: 'A'
										// gives 10 and "1010", and '1' gives "1", which is padded
										// to "0001".
										String shot = Integer.toBinaryString(Integer.parseInt("" + c, 16));
										char[] shotChar
											= String.format("%4s", shot).replace(" ", "0").toCharArray();
										for (char ch : shotChar) {
											initBoard[count++] = Integer.parseInt("" + ch);
										}
									}
									// The board is handed over only once all 160 cells are filled;
									// initBoard stays non-null from here, which later unlocks
									// onResume's timer logic.
									playGameView.initializeBoard(PlayGoActivity.this, initBoard, number, initPlayer);
									((AppGrobals) ((Activity) context).getApplication()).stopServerConnectIndicator(
										context
									);

									// Preferenceにタイマー設定を取得に行く
									SharedPreferences preferences
										= PreferenceManager.getDefaultSharedPreferences(context);
									// custom_timelimit defaults to 1; any other value leaves the
									// timer stopped after loading.
									int custom_timelimit = preferences.getInt("custom_timelimit", 1); /// デフォルトはON

									// The isRunning check stops this path and onResume from both
									// starting the timer.
									if (!timer.isRunning() && custom_timelimit == 1) {
										timer.start();
										timerDrawUpdater = new TimerDrawUpdater();
										// A delay of 0 draws the first tick at once; each tick
										// then schedules the next one.
										timerDrawUpdater.sleep(0);
									}
								}
							}
						}
						else if (retcode == 1) { ////////// RESPONSEのerrorの場合
							// retcode 1 shows an unexpected-error dialog; both of its buttons send
							// the finish intent.
							final ServerErrorDaialog dialog
								= new ServerErrorDaialog(context,
								getString(R.string.ServerError_UnexpectedError),
								getString(R.string.ServerError_ButtonValue_Exit)
							);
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
						}
						else if (retcode == 2) { ////// 非公開の問題を選択時
							// retcode 2 shows the non-public-question dialog; both of its buttons
							// return to question selection.
							final ServerErrorDaialog dialog
								= new ServerErrorDaialog(
								context,
								getString(R.string.ServerError_ThisQuestionPublicExit),
								getString(R.string.ServerError_ButtonValue_ReturnQuestionSelect)
							);
							mDialogHolder.addDialog(dialog);
							dialog.setOnServerErrorActionListener(new ServerErrorDaialog.OnServerErrorActionListener() {
								@Override
								public void ServerErrorSelectPositive(ServerErrorDaialog dialog) {
									dialog.dismiss();
									returnQuestionSelect();
								}

								@Override
								public void ServerErrorSelectCancel(ServerErrorDaialog dialog) {
									ServerErrorSelectPositive(dialog);
								}
							});
							dialog.show();
						}
						else if (retcode == 3) { ////// プレミアム期間終了
							// retcode 3 has two actions: positive opens PurchaseActivity, and
							// cancel returns to question selection.
							final ServerErrorDaialog dialog
								= new ServerErrorDaialog(
								context,
								getString(R.string.ServerError_PremiumPeriodEnded),
								getString(R.string.ServerError_ButtonValue_PurchasePremium),
								getString(R.string.ServerError_ButtonValue_ReturnQuestionSelect),
								1
							);
							mDialogHolder.addDialog(dialog);
							dialog.setOnServerErrorActionListener(new ServerErrorDaialog.OnServerErrorActionListener() {
								@Override
								public void ServerErrorSelectPositive(ServerErrorDaialog dialog) {
									dialog.dismiss();
									AppUtils.nextIntent(
										(Activity) context, PurchaseActivity.class, true
									);
								}

								@Override
								public void ServerErrorSelectCancel(ServerErrorDaialog dialog) {
									dialog.dismiss();
									returnQuestionSelect();
								}
							});
							dialog.show();
						}
						else if (retcode < 0) { ////////// RESPONSEで負の数が返ってきた場合
							// Negative retcodes pass along the server's errcode to the shared
							// error dialog.
							AppUtils.createServerErrorDialog(
								context, requestTask, retcode, errcode, false, false,
								false, PlayGoActivity.this.mDialogHolder
							);
						}
						else { ////////////////////////////////////////////// RESPONSEでそれ以外が返ってきた場合も
							AppUtils.createServerErrorDialog(
								context, requestTask, retcode, errcode, false, false,
								false, PlayGoActivity.this.mDialogHolder
							);
						}
					}
					else { /// サーバ返信が想定外の場合は送受信エラー
						// -100 with the fifth flag set marks a reply without the "END" marker.
						AppUtils.createServerErrorDialog(
							context, requestTask, -100, null, false, true,
							false, PlayGoActivity.this.mDialogHolder
						);
					}
				}
				else { /// サーバと接続が取れない場合
					// -100 with the fourth flag set marks a failed connection.
					AppUtils.createServerErrorDialog(
						context, requestTask, -100, null, true, false,
						false, PlayGoActivity.this.mDialogHolder
					);
				}
				((AppGrobals) ((Activity) context).getApplication()).stopServerConnectIndicator(context);
			}

			@Override
			public void onRequestTimeOut(HttpRequestAsync requestTask) {
				((AppGrobals) ((Activity) context).getApplication()).stopServerConnectIndicator(context);
				// The indicator is stopped before the timeout error dialog is shown; the seventh
				// flag marks the timeout case.
				AppUtils.createServerErrorDialog(
					context, requestTask, -100, null, false, false,
					true, PlayGoActivity.this.mDialogHolder
				);
			}

			@Override
			public void onRequestProgressUpdate(int progress) {
			}

			@Override
			public void onRequestCancelled(HttpRequestAsync requestTask) {
				((AppGrobals) ((Activity) context).getApplication()).stopServerConnectIndicator(context);
			}
		});
		// sqn, userkey and termkey identify the request and the device; userkey falls back to an
		// empty string.
		request.addRequestParam("cmd", "get_question");
		request.addRequestParam("sqn", AppUtils.createSqnKey(context));
		request.addRequestParam(
			"userkey",
			PreferenceManager.getDefaultSharedPreferences(context).getString("userkey", "")
		);
		request.addRequestParam("termkey", AppUtils.getAndroidUID(context));
		request.addRequestParam("question_id", number);
		// Runs asynchronously, so onCreate continues before any board data arrives.
		request.execute();
	}

	/**
	 * ActivityのResume処理
	 */
	@Override
	protected void onResume() {
		((AppGrobals) getApplication()).checkLocale(this);

		// 一時停止していたタイマーを再開
		if (initBoard != null) {
			// 初回に時間を開始する
			if (!timer.isRunning()) {
				// Only reached after the board has loaded. The first start happens here if the
				// request callback did not start the timer, for example when custom_timelimit is
				// off.
				timer.start();
				timerDrawUpdater = new TimerDrawUpdater();
				timerDrawUpdater.sleep(0);
			}
			else {
				// A paused timer resumes only while the board is not finished, so a result or
				// answer replay stays frozen after returning to the screen.
				if (timer.isPaused() && !playGameView.isEnd) {
					timer.resume();
				}
			}
		}

		super.onResume();

		// Sound is resumed after super.onResume, the mirror of onPause, which pauses it before
		// super.onPause.
		soundEffects.resume();

		((AppGrobals) getApplication()).setInputEnable(true);
	}

	/**
	 * ActivityのPause処理
	 */
	@Override
	protected void onPause() {
		// Input is disabled on pause so events arriving while the screen leaves are ignored by the
		// dispatch guards.
		soundEffects.pause();

		super.onPause();

		((AppGrobals) getApplication()).setInputEnable(false);
	}

	/**
	 * Activityのデストラクト処理
	 */
	@Override
	protected void onDestroy() {
		// Tears down dialogs, the board view, the timer and any running animations, then clears
		// the view tree.
		DebugLog.d(this.getClass().getName(), "onDestroy");

		// ダイアログ
		mDialogHolder.cleanDialog();

		// Viewの削除
		playGameView.onDestroy();

		// タイマーのカウントを停止
		timer.stop();
		// Clearing the field ends the tick loop, because handleMessage re-posts only while it is
		// non-null.
		timerDrawUpdater = null; // タイマーのUpdaterを停止

		// アニメーション停止
		if (playSuccessAnime.isRunning()) {
			playSuccessAnime.stop();
			playSuccessAnime = null;
		}
		if (playFailedAnime.isRunning()) {
			playFailedAnime.stop();
			playFailedAnime = null;
		}

		// A collection is requested before cleanupView releases the content views.
		System.gc();
		AppUtils.cleanupView((ViewGroup) findViewById(android.R.id.content));

		super.onDestroy();

		DebugLog.heap();
	}

	/**
	 * Stops the timer and any result animation, hides the result image, and queues the automatic
	 * model-answer replay. The board is reset only once it has loaded.
	 */
	public void showAnswerInit() {
		if (timer.isRunning()) {
			timer.pause();
		}
		if (playSuccessAnime.isRunning()) {
			playSuccessAnime.stop();
		}
		if (playFailedAnime.isRunning()) {
			playFailedAnime.stop();
		}

		// Hiding the image here stops a half-played result animation from staying on screen over
		// the answer replay.
		frameAnimView.setVisibility(View.GONE); // リザルトアニメ途中でresultに切り替えても表示しない

		// 自動でデフォルトの手順を再生開始する
		playGameView.setAutoAnswerStartWait();

		if (initBoard != null) {
			// 碁盤をリセットする
			playGameView.resetBoard();
		}
	}

	// 問題セレクトに戻る
	private void returnQuestionSelect() {
		// [TRAINING以外]
		if (prevActivity.equals(LevelSelectActivity.class)) {
			// Level-selection flows clear all extras before going back; the training flow keeps
			// them for QuestionSelectActivity.
			ActivityTransitionExtra.getInstance().clearExtras();
			AppUtils.nextIntent(this, prevActivity, true);
		}
		// [TRAINING]
		else {
			// Training mode always returns to QuestionSelectActivity, whatever prevActivity holds.
			AppUtils.nextIntent(this, QuestionSelectActivity.class, true);
		}
	}

	// ジャンルセレクトに戻る
	private void returnPackageSelect() {
		// [TRAINING以外]
		if (prevActivity.equals(LevelSelectActivity.class)) {
			ActivityTransitionExtra.getInstance().clearExtras();
			AppUtils.nextIntent(this, prevActivity, true);
		}
		// [TRAINING]
		else {
			AppUtils.nextIntent(this, PackageSelectActivity.class, true);
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent e) {
		// サーバ通信中はタッチイベントを無効化
		if (((AppGrobals) getApplication()).isServerConnecting()) {
			// Returning true consumes the touch, so no view sees it while a request is in flight.
			return true;
		}
		// 入力無効中はタッチイベントを無効化
		if (!((AppGrobals) getApplication()).isInputEnable()) {
			return true;
		}

		return super.dispatchTouchEvent(e);
	}

	@Override
	public void onClick(View v) {
		// サーバ通信中はタッチイベントを無効化
		if (((AppGrobals) getApplication()).isServerConnecting()) {
			// Same guards as dispatchTouchEvent, for clicks that are already queued.
			return;
		}
		// 入力無効中はタッチイベントを無効化
		if (!((AppGrobals) getApplication()).isInputEnable()) {
			return;
		}

		// The tap sound plays for every click that passes the guards, before any button is
		// matched.
		SoundEffectPlayer.getInstance().play("ButtonTap");

		// With EXP still obtainable, a "showAnswer" confirmation is shown and input is disabled
		// until it is answered; otherwise the answer replay starts at once.
		if (v.equals(answerBtn)) {
			if (isCanGetExp) {
				ConfirmDialog dialog = new ConfirmDialog(this, getString(R.string.Confirm_ShowAnswerTxt));
				mDialogHolder.addDialog(dialog);

				dialog.dialogName = "showAnswer";
				dialog.setOnConfirmListener(this);
				dialog.show();

				((AppGrobals) getApplication()).setInputEnable(false);
			}
			else {
				showAnswerInit();
			}
		}
		else if (v.equals(confirmBtn)) {
			// confirmBtn switches to answer mode: it stops the animations, resets the board in the
			// ANSWER state, and swaps the timer labels and play buttons for the panda-mode header,
			// description and record buttons.
			if (playSuccessAnime.isRunning()) {
				playSuccessAnime.stop();
			}
			if (playFailedAnime.isRunning()) {
				playFailedAnime.stop();
			}

			frameAnimView.setVisibility(View.GONE); // リザルトアニメ途中でresultに切り替えても表示しない

			// モードをANSWERに更新して碁盤をリセットする
			if (initBoard != null) {
				// The state is updated before resetBoard so the reset board starts in answer mode.
				playGameView.updateState(GameState.ANSWER);
				playGameView.resetBoard();
			}

			// 説明文の変更・モードボタンの切り替え
			timerTxt.setVisibility(View.GONE);
			timeLimitTxt.setVisibility(View.GONE);
			initiative.setVisibility(View.GONE);
			pandamodeHeader.setVisibility(View.VISIBLE);

			answerBtn.setVisibility(View.GONE);
			confirmBtn.setVisibility(View.GONE);
			nextQuestionLargeBtn.setVisibility(View.INVISIBLE);

			defaultRecordBtn.setVisibility(View.VISIBLE);
			prevRecordBtn.setVisibility(View.VISIBLE);
			nextQuestionSmallBtn.setVisibility(View.VISIBLE);

			pandamodeDescGroup.setVisibility(View.VISIBLE);
		}
		else if (v.equals(defaultRecordBtn)) {
			if (playSuccessAnime.isRunning()) {
				playSuccessAnime.stop();
			}
			if (playFailedAnime.isRunning()) {
				playFailedAnime.stop();
			}

			frameAnimView.setVisibility(View.GONE); // リザルトアニメ途中でresultに切り替えても表示しない

			// Both record buttons stop any result animation first so it does not cover the board
			// being stepped.
			playGameView.recordRecoveryDefault();
		}
		else if (v.equals(prevRecordBtn)) {
			if (playSuccessAnime.isRunning()) {
				playSuccessAnime.stop();
			}
			if (playFailedAnime.isRunning()) {
				playFailedAnime.stop();
			}

			frameAnimView.setVisibility(View.GONE); // リザルトアニメ途中でresultに切り替えても表示しない

			playGameView.recordRecoveryPrev();
		}
		else if (v.equals(nextQuestionLargeBtn) || v.equals(nextQuestionSmallBtn)) {
			// [TRAINING以外]
			if (prevActivity.equals(LevelSelectActivity.class)) {
				ActivityTransitionExtra.getInstance().clearExtras();
				AppUtils.nextIntent(this, prevActivity, true);
			}
			// [TRAINING]
			else {
				// The "0" sentinel from the database lookup means no next question, so the player
				// returns to question selection.
				if ("0".equals(question_next)) {
					AppUtils.nextIntent(this, QuestionSelectActivity.class, true);
				}
				else {
					// The next question is passed through the question_select extra, and this same
					// activity is relaunched for it.
					ActivityTransitionExtra.getInstance().putExtras("question_select", question_next);
					AppUtils.nextIntent(this, PlayGoActivity.class, true);
				}
			}
		}

		// A separate if chain; the return buttons disable input before a dialog or transition, so
		// repeat taps are ignored.
		if (v.equals(returnPackageSelectBtn)) {
			((AppGrobals) getApplication()).setInputEnable(false);
			if (isCanGetExp) {
				ConfirmDialog dialog
					= new ConfirmDialog(this, getString(R.string.Confirm_ReturnFromPlaygoTxt));
				mDialogHolder.addDialog(dialog);

				dialog.dialogName = "returnPackageSelect";
				dialog.setOnConfirmListener(this);
				dialog.show();
			}
			else {
				returnPackageSelect();
			}
		}
		else if (v.equals(returnQuestionSelectBtn)) {
			((AppGrobals) getApplication()).setInputEnable(false);
			if (isCanGetExp) {
				ConfirmDialog dialog
					= new ConfirmDialog(this, getString(R.string.Confirm_ReturnFromPlaygoTxt));
				mDialogHolder.addDialog(dialog);

				dialog.dialogName = "returnQuestionSelect";
				dialog.setOnConfirmListener(this);
				dialog.show();
			}
			else {
				returnQuestionSelect();
			}
		}
	}

	@Override
	public void ConfirmDialogInited(ConfirmDialog dialog) {
		/// 初期化処理(使わない場合も必ず定義)
	}

	@Override
	public void ConfirmDialogSelectPositive(ConfirmDialog dialog) {
		dialog.dismiss();
		// Any confirmed dialog forfeits EXP, including the leave confirmations.
		isCanGetExp = false; // 模範解答をみたらEXP獲得不可
		// Dispatches on the dialogName set when the dialog was created; only showAnswer stays on
		// this screen and turns input back on.
		if (dialog.dialogName == "showAnswer") {
			showAnswerInit();

			((AppGrobals) getApplication()).setInputEnable(true);
		}
		else if (dialog.dialogName == "returnPackageSelect") {
			returnPackageSelect();
		}
		else if (dialog.dialogName == "returnQuestionSelect") {
			returnQuestionSelect();
		}
	}

	@Override
	public void ConfirmDialogSelectNegative(ConfirmDialog dialog) {
		// Negative behaves the same as cancel: it turns input back on and closes the dialog.
		ConfirmDialogSelectCancel(dialog);
	}

	@Override
	public void ConfirmDialogSelectCancel(ConfirmDialog dialog) {
		((AppGrobals) getApplication()).setInputEnable(true);
		dialog.dismiss();
	}

	/**
	 * 端末のバックボタンで問題セレクトに戻る（EXP獲得可能時は確認ダイアログを表示）
	 */
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Returning false without calling super drops the key while input is disabled.
		if (!((AppGrobals) getApplication()).isInputEnable()) {
			return false;
		}

		int action = event.getAction();

		if (action == KeyEvent.ACTION_DOWN) {
			switch (event.getKeyCode()) {
				case KeyEvent.KEYCODE_BACK: // 端末のバックボタンを押した時
					// Back is swallowed during a request, so the default back action does not run
					// either.
					if (((AppGrobals) getApplication()).isServerConnecting()) {
						return true;
					}
					((AppGrobals) getApplication()).setInputEnable(false);

					SoundEffectPlayer.getInstance().play("ButtonTap");
					if (isCanGetExp) {
						ConfirmDialog dialog
							= new ConfirmDialog(this, getString(R.string.Confirm_ReturnFromPlaygoTxt));
						mDialogHolder.addDialog(dialog);

						dialog.dialogName = "returnQuestionSelect";
						dialog.setOnConfirmListener(this);
						dialog.show();
					}
					else {
						returnQuestionSelect();
					}
					return true; // ここでリターンしないと戻る動作をする

			}
		}

		// Keys other than Back, and all key-up events, go through normal dispatch.
		return super.dispatchKeyEvent(event);
	}

	/**
	 * タイマーのカウントアップUpdater
	 */
	@SuppressLint("HandlerLeak")
	private class TimerDrawUpdater extends Handler {
		@Override
		public void handleMessage(Message msg) {
			// Minutes and the seconds within the minute; for example 125 seconds shows as 2:05.
			long countMin = timer.getCountTimeMin();
			long countSec = timer.getCountTimeSec() % 60;
			// From 100 minutes on the label stops updating, but the loop keeps running.
			if ((int) countMin <= 99) {
				String elapsedTime = getString(
					R.string.PlayGo_ElapsedTimeText, (int) countMin, (int) countSec
				);
				timerTxt.setText(elapsedTime);
				// Turns red once elapsed seconds pass limitTime, the time limit or the best time;
				// the colour is never reset here.
				if (timer.getCountTimeSec() > limitTime) {
					timerTxt.setTextColor(Color.RED);
				}
				timerTxt.invalidate();
			}
			// Re-posts through the field, not this instance, so only the current updater keeps
			// ticking and onDestroy's null ends the loop.
			if (timerDrawUpdater != null) {
				timerDrawUpdater.sleep(1000);
			}
		}

		public void sleep(long delayMills) {
			// Clearing pending what-0 messages first keeps a single tick queued even if sleep is
			// called twice.
			removeMessages(0);
			sendMessageDelayed(obtainMessage(0), delayMills);
		}
	}
}
