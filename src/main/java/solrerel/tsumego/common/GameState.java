package solrerel.tsumego.common;

/**
 * Phases of one problem, from before its game info is fetched up to answer checking.
 */
public enum GameState
{
	/** 対局情報取得前 */
	INIT_BEFORE,
	
	/** 初期化 */
	INIT,
	
	/** 対局開始 */
	START,
	
	/** アクション実行前 */
	TURN_START,
	
	/** アクション実行後  */
	TURN_END,
	
	/** 対局終了 */
	END,
	
	/** 答え合わせ */
	ANSWER,
}
