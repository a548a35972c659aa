package solrerel.tsumego.common;

/**
 * プレイヤー（対局者）の種類を定義.<br>
 *
 *
 */
public enum PlayerState {
	/** 黒番. */
	BLACK,

	/** 白番. */
	WHITE;

}
