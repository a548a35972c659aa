/*
 * Holds one game's board and turn state. This covers a row-by-column grid of StoneInfo, a turn
 * counter starting at 1, the first and current player, capture counts per colour, and ko records
 * tagged with the turn they arose. There is one instance per concrete class: the protected
 * constructor registers itself under its class name and refuses a second one.
 * getInstance(classname) returns the registered instance or creates it by reflection under a lock,
 * so subclasses need a no-arg constructor. Rewinding turns prunes ko records from later turns.
 */
package solrerel.tsumego.common;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import jp.co.pelbetor.android.common.DebugLog;

public class BaseStatusManager {
	
	/**
	 * インスタンス一覧
	 */
	private static HashMap<String, BaseStatusManager> instances = new HashMap<String, BaseStatusManager>();

	/**
	 * ロックオブジェクト
	 */
	private static Object lock = new Object();
	
	/**
	 * 盤面（x軸：行、y軸：列）
	 */
	private StoneInfo[][] statusBoard;
	
	/**
	 * 現在の手数
	 */
	private int currentTurn;
	 
	/**
	 * 先手（一番に手を打つ人）
	 */
	private PlayerState firstPlayer;
	
	/**
	 * 現在の着手権を持っているプレイヤー
	 */
	private PlayerState currentPlayer;

	/**
	 * 盤面の状況（行）
	 */
	private int boardRow;

	/**
	 * 盤面の状況（列）
	 */
	private int boardCol;
	
	private int blackPickupScore = 0;
	
	private int whitePickupScore = 0;

	/**
	 * コウが発生した箇所を記録しておく、着手権が発生する可能性のある打ち上がり手順とともに手数も記憶しておく
	 */
	private ArrayList<KoInfo> koInfos;

	
	// 子クラスだけコンストラクタを使用することができる
	protected BaseStatusManager() {
		String classname = getClass().getName();
		// Throws for a second instance of the same subclass, whether it is made directly or by
		// reflection.
		if (instances.get(classname) != null) {
			throw new RuntimeException("Already created: " + classname);
		}
		init();
		instances.put(classname, this);
	}
	
	/**
	 * クラスを参照して、インスタンスを作成する 
	 */
	protected static BaseStatusManager getInstance(String classname) {
		// 生成済みのインスタンスがあればそれを返す
		synchronized (lock) {
			BaseStatusManager instance = instances.get(classname);

			if(instance == null){
				Class<?> cls;
				try {
					cls = Class.forName(classname);	
					// newInstance runs the constructor, which stores the object in instances, so
					// no put is needed here.
					instance = (BaseStatusManager)cls.newInstance();
				} catch (ClassNotFoundException e) {
					throw new RuntimeException(classname + " is not found");
				} catch (IllegalAccessException e) {
					throw new RuntimeException(classname + " cannot be accessed.");
				} catch (InstantiationException e) {
					throw new RuntimeException(classname + " cannot be instantiated.");
				}
			}
			return instance;
		}
	}
	 
	 /**
	  * 初期化
	  */
	private void init() {
		currentTurn       =  1;
		koInfos           =  new ArrayList<KoInfo>();
	}
	
	/**
	 * 盤情報領域を作成する
	 * @param row 盤面の行大きさ（縦）
	 * @param col 盤面の列大きさ（横）
	 */
	public void createStatusBoard(int row, int col) {
		if (statusBoard != null) {
			clearStatusBoard();
			statusBoard = null;
		}

		boardRow = row;
		boardCol = col;

		// All cells start null, meaning empty. x picks the row and y the column in setStone and
		// getStone.
		statusBoard =  new StoneInfo[row][col];
	}
	
	/**
	 * 盤情報を削除する
	 */
	public void clearStatusBoard() {
		if (statusBoard != null) {
			for(int row = 0; row < boardRow; row++) {
				for(int col = 0; col < boardCol; col++) {
					statusBoard[row][col] = null;
				}
			}
		}
	}
	
	/**
	 * x must be in 0..boardRow-1 and y in 0..boardCol-1, or the array access throws. The stone
	 * records its own coordinates before it is placed.
	 */
	public void setStone(StoneInfo stoneInfo, int x, int y) {
		stoneInfo.setPosition(x, y);
		statusBoard[x][y] = stoneInfo;
	}

	public ArrayList<KoInfo> getKoInfos() {
		return this.koInfos;
	}

	
	public int getBoardRow() {
		return this.boardRow;
	}
	
	public int getBoardCol() {
		return this.boardCol;
	}
	/**
	 * 盤情報を取得する
	 * @return StoneInfo 任意の座標のStone情報を返す
	 */
	public StoneInfo getStone(int x, int y) {
		return statusBoard[x][y];
	}
	
	/**
	 * 現在の着手回数を取得する
	 * @return int 現在の着手回数を返す
	 */	
	public int getCurrentTurn() {
		return currentTurn;
	}
	
	/**
	 * 着手回数+1 を実行する
	 */		
	public void nextTurn() {
		currentTurn++;	
		DebugLog.v(String.format(Locale.getDefault(), "1手進めました。現在の手番[%d]", currentTurn));
	}
	
	/**
	 * 着手回数-1 を実行する
	 * 任意の数を減らす場合は nが 1以上であればよい
	 */
	public void previousTurn(int n) {		
		// Clamps at turn 1, so at turn 3 a rewind of n=5 lands on 1.
		if (currentTurn - n >= 1) {
			DebugLog.v(String.format(Locale.getDefault(), "%d手戻しました。現在の手番[%d]", n, currentTurn-n));
			currentTurn -= n;
		} else {
			DebugLog.v(String.format(Locale.getDefault(), "%d手戻しました。現在の手番[%d]", currentTurn-1, 1));
			currentTurn = 1;
		}
		ArrayList<KoInfo> removeInfos;
		int count = koInfos.size();
		if ( count > 0 ) {
			removeInfos = new ArrayList<KoInfo>();
			// Drops ko records from turns after the new current turn. For example, rewinding from
			// 10 by 3 to 7 removes a record at turn 8 and keeps one at 7; the records are gathered
			// first so koInfos is not changed while being iterated.
			for(KoInfo koInfo : koInfos) {
				if ( currentTurn < koInfo.turn ) {
					removeInfos.add(koInfo);
				}
			}
			koInfos.removeAll(removeInfos);
			removeInfos.clear();
		}
	}


	/**
	 * 着手回数の初期化(1) を実行する
	 */
	public void resetTurn() {
		DebugLog.v(String.format(Locale.getDefault(), "%d手戻しました。現在の手番[%d]", currentTurn-1, 1));
		// Leaves pickup scores and players unchanged; only the counter and the ko records reset.
		currentTurn = 1;	
		koInfos.clear();
	}
	
	/**
	 * 一番に手を打つプレイヤーを設定する
	 * @param playerstate 先手プレイヤー（黒番・白番）を指定する
	 */
	public void setFirstPlayer(PlayerState playerstate) {
		firstPlayer = playerstate;
	}

	/**
	 * 一番に手を打ったプレイヤーを取得する
	 * @return PlayerState 先手プレイヤー（黒番・白番）
	 */
	public PlayerState getFirstPlayer() {
		return firstPlayer;
	}
	
	/**
	 * 現在の置石の状況（着手権）を取得する
	 * @return PlayerState 現在の着手を行うプレイヤー情報を取得する
	 */	
	public PlayerState getCurrentPlayer() {
		return currentPlayer;
	}
	
	/**
	 * 黒番or白番を 変更する
	 * @param playerstate 黒番・白番を指定する
	 */	
	public void changePlayer(PlayerState playerstate) {
		currentPlayer = playerstate;
	}

	/**
	 * 着手権を先手プレイヤーに戻す
	 */
	public void resetPlayer() {
		currentPlayer = firstPlayer;	
	}
	
	public void updateScore(PlayerState playerstate, int pickupScore) {
		// Any state other than BLACK, including null, counts toward white.
		if (playerstate == PlayerState.BLACK) {
			blackPickupScore += pickupScore;
			DebugLog.v("Player black pick up count [This time : " + Integer.toString(pickupScore)+"]" + " [Amount : " + Integer.toString(blackPickupScore)+"]");

		} else {
			whitePickupScore += pickupScore;
			DebugLog.v("Player white pick up count [This time : " + Integer.toString(pickupScore)+"]" + " [Amount : " + Integer.toString(whitePickupScore)+"]");

		}
	}
	
	public int getPickupScore(PlayerState playerstate) {
		int result = 0;
		if (playerstate == PlayerState.BLACK) {
			result =   blackPickupScore;
		} else {
			result =   whitePickupScore;
		}
		return result;
	}
}
