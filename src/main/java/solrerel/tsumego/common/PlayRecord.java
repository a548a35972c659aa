/*
 * Records board changes so moves can be undone one at a time, or the board reset to a saved
 * starting position. setDefault copies every point's state and clears the history. For each move,
 * saveRecord copies the current state of each point about to change into bucket recCount, and
 * recordCountUp then closes that bucket. recoveryPrev writes the newest bucket back, and
 * recoveryDefault restores the copy.
 */
package solrerel.tsumego.common;

import java.util.ArrayList;

/**
 * (石盤の)状態履歴クラス
 *
 * 石盤上の全座標の現在の状態を表現するStoneInfo型二次元配列を基準とする.
 *
 *
 */
public class PlayRecord {
	private StoneInfo[][] defaultBoard;          //デフォルトとなる状態の盤面(=デフォルト状態)
	private ArrayList<ArrayList<StoneInfo>> deltaPositions;  //デフォルト状態から全ての手を指した状態までの各手の推移
	private int recCount;                        //記録数
	/**
	 * Must not be null for setDefault, saveRecord or either recovery; the no-argument constructor
	 * leaves it null.
	 */
	private BaseStatusManager statusManager;

	/**
	 * コンストラクタ
	 */
	public PlayRecord() {
		this(null);
	}

	/**
	 * コンストラクタ
	 */
	public PlayRecord(BaseStatusManager statusManager) {
		this.statusManager = statusManager;

		deltaPositions = new ArrayList<ArrayList<StoneInfo>>();
		recCount = 0;
	}

	/**
	 * 1手数カウントアップ
	 */
	public void recordCountUp() {
		this.recCount += 1;
	}

	/**
	 * 手数を取得します。
	 * @return 手数
	 */
	public int getRecordCount() {
		return this.recCount;
	}

	/**
	 * デフォルトとなる状態の盤面(=デフォルト状態)と各石の位置を保存
	 *
	 */
	public void setDefault() {
		int rowNum = statusManager.getBoardRow();
		int colNum = statusManager.getBoardCol();

		//デフォルト状態を保存
		this.defaultBoard = new StoneInfo[rowNum][colNum];
		for (int row=0; row<rowNum; row++) {
			for (int col=0; col<colNum; col++) {

				StoneInfo oneStone = statusManager.getStone(row, col);
				// New StoneInfo copies keep the saved default from changing as play alters the
				// board's own objects.
				defaultBoard[row][col] = new StoneInfo();
				defaultBoard[row][col].setPosition(oneStone.getRow(), oneStone.getCol());
				defaultBoard[row][col].setState(oneStone.getState());
			}
		}

		//各手の記録を消去
		deltaPositions   = new ArrayList<ArrayList<StoneInfo>>();
		recCount = 0;
	}

	/**
	 * 指定した座標の石を1手分記録する
	 *
	 * @param row
	 * @param col
	 */
	public void saveRecord(int row, int col) {
		if(this.deltaPositions.size() <= this.recCount) {
			// ArrayList.add at an index beyond size throws, so buckets must stay contiguous: a new
			// bucket opens only when recCount equals the list size.
			deltaPositions.add(recCount, new ArrayList<StoneInfo>());
		}

		StoneInfo oneStone = statusManager.getStone(row, col);
		StoneInfo addItem = new StoneInfo();
		addItem.setPosition(oneStone.getRow(), oneStone.getCol());
		addItem.setState(oneStone.getState());

		deltaPositions.get(this.recCount).add(addItem);
	}

	/**
	 * 記録のクリア
	 */
	public void clearRecord() {
		this.deltaPositions.clear();
		this.recCount = 0;
	}

	/**
	 * デフォルト状態の復帰
	 */
	public void recoveryDefault() {

		for (StoneInfo[] rowItems: defaultBoard) {
			for (StoneInfo defaultOneStone: rowItems) {
				StoneInfo currentOneStone = statusManager.getStone(defaultOneStone.getRow(), defaultOneStone.getCol());
				currentOneStone.setState(defaultOneStone.getState());
			}
		}

		deltaPositions.clear();
		recCount = 0;
	}

	/**
	 * 記録の復帰(1手前)
	 */
	public synchronized void recoveryPrev() {
		if (this.recCount > 0) {
			ArrayList<StoneInfo> oneRecord = deltaPositions.get(this.recCount -1);

			int recordNum = oneRecord.size();
			// Restoring in reverse means a point saved twice in one move ends at its first,
			// pre-move state. Example: (3,3) saved as empty, then as black, ends empty.
			for (int i=recordNum - 1; i>=0; i--) {
				StoneInfo currentOneStone = statusManager.getStone(oneRecord.get(i).getRow(), oneRecord.get(i).getCol());
				currentOneStone.setState(oneRecord.get(i).getState());
			}

			deltaPositions.remove(this.recCount - 1);
			this.recCount -= 1;

		}
	}
}
