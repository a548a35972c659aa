package solrerel.tsumego.common;

/**
 * Fields start as SPACE and -1 until they are assigned.
 */
public class KoInfo
{
	/** 種別 */
	public StoneState state = StoneState.SPACE;
	
	/** 行 */
	public int row = -1;
	
	/** 列 */
	public  int col = -1;
	
	/** 手数 */
	public int turn = -1;
}
