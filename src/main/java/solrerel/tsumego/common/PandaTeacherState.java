package solrerel.tsumego.common;

/**
 * パンダ先生の状態を定義.
 *
 *
 */
public enum PandaTeacherState {
	/** 初期化実行前. */
	INIT_BEFORE,

	/** 初期化実行中. */
	INIT,

	/** 初期化完了. */
	INIT_COMPLETED,

	/** パンダ先生メイン処理：問題入力モード. */
	INPUT_QUESTION,

	/** パンダ先生メイン処理：正解石選択可能状態. */
	SELECT_TARGET_STONE,

	/** パンダ先生メイン処理：不正解石選択可能状態. */
	SELECT_INNER_STONE,

	/** パンダ先生メイン処理：変形外部石確認モード. */
	CONFIRM_DEFORMED_EXTERNAL_STONE,

	/** パンダ先生メイン処理：判定盤モード. */
	JUDGING_QUESTION,

	/** ユーザーハンドル入力可能状態. */
	SET_USER_HANDLE_INPUT;


}
