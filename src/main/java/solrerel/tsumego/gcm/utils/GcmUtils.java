/*
 * Holds the sender ID that GcmHelper passes to gcm.register.
 */
package solrerel.tsumego.gcm.utils;

public final class GcmUtils {

    // アプリケーションIDとしてAndroid Consoleの「プロジェクト番号」を使用する。
	static final String SENDER_ID = "YOUR_GCM_SENDER_ID";

}
