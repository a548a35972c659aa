/*
 * getInstance returns the BaseStatusManager instance registered under this class's full name, cast
 * to this type.
 */
package solrerel.tsumego.common;

public class PlayGoStatusManager extends BaseStatusManager {

	private static final String thisClassName = PlayGoStatusManager.class.getName();

	public static PlayGoStatusManager getInstance() {
		return (PlayGoStatusManager)BaseStatusManager.getInstance(thisClassName);
	}

}
