package solrerel.tsumego.common;

/**
 * アプリ内通信用の定数クラス
 */
public final class AppLocalAction {

    /** アプリ終了用アクション ACTION */
    public static final String APP_FINISH = "solrerel.tsumego.APP_FINISH_ACTION";

}
