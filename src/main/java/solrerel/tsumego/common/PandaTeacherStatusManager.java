/*
 * Holds five lists of stones, one per OptionStoneType: target, inner incorrect, outer incorrect,
 * additional correct and judgement area. Every access method first maps the type to its list with
 * the same switch, then adds to the list, looks up by board position, removes or clears.
 * getInstance asks BaseStatusManager for the instance registered under this class's full name and
 * casts it.
 */
package solrerel.tsumego.common;

import java.util.ArrayList;

/**
 * パンダ先生の問題・盤面状態を管理するクラス.<br>
 * 本クラスが提供するデータの設定／取得メソッドは基本的にnullの操作には対応していない.<br>
 * nullに対する対応は、本クラスの利用側にて行うこと.<br>
 *
 *
 */
public class PandaTeacherStatusManager extends BaseStatusManager {

	// クラス名
	private static final String thisClassName = PandaTeacherStatusManager.class.getName();

	/**
	 * オプション石の種別（ArrayList<StoneInfo>）
	 */
	public enum OptionStoneType {
		/** 目標石 */
		TARGET,
		/** 内部不正解石 */
		INNER,
		/** 外部不正解石 */
		OUTER,
		/** 追加正解石 */
		CORRECT,
		/** 判定エリア石 */
		JUDGEMENT_AREA
	}

	/** 目標石リスト */
	private ArrayList<StoneInfo> targetStones;
	/** 内部不正解石リスト */
	private ArrayList<StoneInfo> innerStones;
	/** 外部不正解石リスト */
	private ArrayList<StoneInfo> outerStones;
	/** 追加正解石リスト */
	private ArrayList<StoneInfo> correctStones;
	/** 判定エリア石リスト */
	private ArrayList<StoneInfo> judgementAreaStones;

	/**
	 * コンストラクタ.
	 *
	 */
	public PandaTeacherStatusManager () {
		// Each list starts empty here, so every one of the five types maps to a non-null list.
		super();
		targetStones = new ArrayList<StoneInfo>();
		innerStones = new ArrayList<StoneInfo>();
		outerStones = new ArrayList<StoneInfo>();
		correctStones = new ArrayList<StoneInfo>();
		judgementAreaStones = new ArrayList<StoneInfo>();
	}

	/**
	 * 本クラスのインスタンスを取得します.
	 *
	 * @return 本クラスのインスタンス
	 */
	public static PandaTeacherStatusManager getInstance() {
		// The cast relies on BaseStatusManager returning an object of this class for this name.
		return (PandaTeacherStatusManager)BaseStatusManager.getInstance(thisClassName);
	}

	/**
	 * オプション石の追加.
	 *
	 *<pre>
	 * オプション石を追加します.<br>
	 *</pre>
	 *
	 * @param stoneType
	 *            オプション石の種別
	 * @param stone
	 *            追加する石
	 */
	public void addOptionStone(OptionStoneType stoneType, StoneInfo stone) {

		ArrayList<StoneInfo> stones = null;
		// Switching on a null stoneType throws NullPointerException, so callers must always pass a
		// type.
		switch (stoneType) {
		case TARGET:
			stones = this.targetStones;
			break;
		case INNER:
			stones = this.innerStones;
			break;
		case OUTER:
			stones = this.outerStones;
			break;
		case CORRECT:
			stones = this.correctStones;
			break;
		case JUDGEMENT_AREA:
			stones = this.judgementAreaStones;
			break;
		default:
			break;
		}

		if (stones == null) {
			stones = new ArrayList<StoneInfo>();
		}

		// Duplicates are not checked: adding the same position twice leaves two entries, and
		// getOptionStone then finds the first one.
		stones.add(stone);

	}

	/**
	 * オプション石リストの取得.
	 * @param stoneType
	 * @return ArrayList<StoneInfo>
	 */
	public ArrayList<StoneInfo> getOptionStones(OptionStoneType stoneType) {

		ArrayList<StoneInfo> stones = null;
		switch (stoneType) {
		case TARGET:
			stones = this.targetStones;
			break;
		case INNER:
			stones = this.innerStones;
			break;
		case OUTER:
			stones = this.outerStones;
			break;
		case CORRECT:
			stones = this.correctStones;
			break;
		case JUDGEMENT_AREA:
			stones = this.judgementAreaStones;
			break;
		default:
			break;
		}

		// The live list is returned, not a copy, so changes the caller makes alter this manager's
		// state.
		return stones;
	}

	/**
	 * オプション石を指定して取得.
	 *
	 *<pre>
	 * オプション石を取得します.<br>
	 *</pre>
	 *
	 * @param stoneType
	 *            オプション石の種別
	 * @param row
	 *            石の行
	 * @param col
	 *            石の列
	 */
	public StoneInfo getOptionStone(OptionStoneType stoneType, int row, int col) {

		StoneInfo stone = null;

		ArrayList<StoneInfo> stones = null;
		switch (stoneType) {
		case TARGET:
			stones = this.targetStones;
			break;
		case INNER:
			stones = this.innerStones;
			break;
		case OUTER:
			stones = this.outerStones;
			break;
		case CORRECT:
			stones = this.correctStones;
			break;
		case JUDGEMENT_AREA:
			stones = this.judgementAreaStones;
			break;
		default:
			break;
		}

		if (stones == null) return null;

		// Linear search in insertion order; null is returned when no stone in the list sits at row
		// and col.
		for (StoneInfo sl_stone: stones) {
			if ( sl_stone.getRow() == row && sl_stone.getCol() == col) {
				stone = sl_stone;
				break;
			}
		}

		return stone;
	}

	/**
	 * オプション石を削除.
	 *
	 *<pre>
	 * オプション石を削除します.<br>
	 *</pre>
	 *
	 * @param stoneType
	 *            オプション石の種別
	 * @param removeStone
	 *            削除対象の石(呼び出し元が削除対象として保持している石のオブジェクトを指定すること)
	 */
	public boolean removeOptionStone(OptionStoneType stoneType, StoneInfo removeStone) {

		ArrayList<StoneInfo> stones = null;
		switch (stoneType) {
		case TARGET:
			stones = this.targetStones;
			break;
		case INNER:
			stones = this.innerStones;
			break;
		case OUTER:
			stones = this.outerStones;
			break;
		case CORRECT:
			stones = this.correctStones;
			break;
		case JUDGEMENT_AREA:
			stones = this.judgementAreaStones;
			break;
		default:
			break;
		}

		if (stones == null) return false;
		// ArrayList.remove drops the first element equal to removeStone by StoneInfo.equals and
		// returns whether one was found.
		return stones.remove(removeStone);
	}

	/**
	 * オプション石をクリア.
	 *
	 *<pre>
	 * オプション石をクリアします.<br>
	 *</pre>
	 *
	 * @param stoneType
	 *            オプション石の種別
	 */
	public void clearOptionStones(OptionStoneType stoneType) {

		ArrayList<StoneInfo> stones = null;
		switch (stoneType) {
		case TARGET:
			stones = this.targetStones;
			break;
		case INNER:
			stones = this.innerStones;
			break;
		case OUTER:
			stones = this.outerStones;
			break;
		case CORRECT:
			stones = this.correctStones;
			break;
		case JUDGEMENT_AREA:
			stones = this.judgementAreaStones;
			break;
		default:
			break;
		}

		// Empties the list in place, so a list obtained earlier from getOptionStones becomes empty
		// too.
		if (stones != null) {
			stones.clear();
		}
	}

}
