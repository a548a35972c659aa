package solrerel.tsumego.common;

//石状態
public enum StoneState
{
	//黒石
	BLACK,
	//白石
	WHITE,
	//空マス
	SPACE
}
