/*
 * Static wrappers over android.util.Log that drop every message while the shared switch is off,
 * and otherwise write it under either the given tag or one built from the calling frame as
 * class#method:line. Extra helpers dump a HashMap's entries or the native and Dalvik heap figures
 * as one verbose message.
 */
package jp.co.pelbetor.android.common;

import android.os.Debug;
import android.util.Log;

import java.util.HashMap;

/**
 * ログ制御クラス
 *
 * <p>
 * ログを出力するクラスです。 {@link #setOutputEnable(boolean)}static メソッドがコールされたタイミングより有効です。
 * </p>
 */
public class DebugLog {
	private static final String TAG = DebugLog.class.getName();

	/**
	 * Shared by every caller and starts true, so messages are written until setOutputEnable(false)
	 * is called.
	 */
	private static boolean isOutputEnable = true;

	/**
	 * ログの出力が有効であるかを設定します。
	 *
	 * @param isEnable
	 *            ログが出力を有効にします。
	 */
	public final static void setOutputEnable(final boolean isEnable) {
		isOutputEnable = isEnable;
	}

	/**
	 * Each one-argument method calls createTag itself rather than its tagged twin, so the frame
	 * depth that createTag counts stays the same for all of them.
	 */
	public final static void d(final String message) {
		if (isOutputEnable) {
			Log.d(createTag(), message);
		}
	}

	public final static void d(final String tag, final String message) {
		if (isOutputEnable) {
			Log.d(tag, message);
		}
	}

	public final static void e(final String message) {
		if (isOutputEnable) {
			Log.e(createTag(), message);
		}
	}

	public final static void e(final String tag, final String message) {
		if (isOutputEnable) {
			Log.e(tag, message);
		}
	}

	public final static void i(final String message) {
		if (isOutputEnable) {
			Log.i(createTag(), message);
		}
	}

	public final static void i(final String tag, final String message) {
		if (isOutputEnable) {
			Log.i(tag, message);
		}
	}

	public final static void v(final String message) {
		if (isOutputEnable) {
			Log.v(createTag(), message);
		}
	}

	public final static void v(final String tag, final String message) {
		if (isOutputEnable) {
			Log.v(tag, message);
		}
	}

	public final static void w(final String message) {
		if (isOutputEnable) {
			Log.w(createTag(), message);
		}
	}

	public final static void w(final String tag, final String message) {
		if (isOutputEnable) {
			Log.w(tag, message);
		}
	}

	/**
	 * Also calls createTag directly, so the tag names the code that called this method.
	 */
	public final static void map(final HashMap<String, ?> target) {
		DebugLog.map(createTag(), target);
	}

	public final static void map(final String tag, final HashMap<String, ?> target) {
		// A null map or disabled output writes nothing at all, not even the opening line.
		if (!isOutputEnable || target == null) {
			return;
		}

		StringBuffer messages = new StringBuffer(target.getClass().getName());
		messages.append(" contains them {\n");
		for (String key : target.keySet()) {
			messages.append("　　　");
			messages.append(key);
			messages.append(" = ");
			messages.append(target.get(key));
			messages.append("\n");
		}
		messages.append("}");

		// The whole dump is one verbose entry whatever the level of the other calls.
		Log.v(tag, messages.toString());
	}

	public final static void heap() {
		heap(createTag());
	}

	public final static void heap(final String tag) {
		if (!isOutputEnable)	return;

		long nativeHeapFreeSize = Debug.getNativeHeapFreeSize();
		long nativeHeapSize = Debug.getNativeHeapSize();
		long nativeHeapAllocatedSize = Debug.getNativeHeapAllocatedSize();
		// Allocated over total, as a percent: 3072 KB allocated of a 4096 KB native heap gives
		// 75.00.
		double nativeUsedRate = (double)nativeHeapAllocatedSize / (double)nativeHeapSize * 100.0d;

		long maxMemory = Runtime.getRuntime().maxMemory();
		long heapSize = Runtime.getRuntime().totalMemory();
		long heapFreeSize = Runtime.getRuntime().freeMemory();
		// Used Java heap is the runtime's current total minus its free part; max is printed only
		// for comparison and is not used in the rate.
		long heapAllocatedSize = heapSize - heapFreeSize;
		double dalvikUsedRate = (double)heapAllocatedSize / (double)heapSize * 100.0d;

		StringBuffer message = new StringBuffer();

		// Sizes are divided by 1024 with integer division, so 1535 bytes prints as 1kb.
		message.append("[NativeHeap]").append(" Free=").append(Long.toString(nativeHeapFreeSize / 1024L))
				.append("kb").append(", Size=").append(Long.toString(nativeHeapSize / 1024L)).append("kb")
				.append(", Allocated=").append(Long.toString(nativeHeapAllocatedSize / 1024L)).append("kb").append(", Rate=")
				.append(String.format("%.2f", nativeUsedRate)).append("%");
		message.append("\n");
		message.append("[DalvikHeap]").append(" Free=").append(Long.toString(heapFreeSize / 1024L)).append("kb")
				.append(", Size=").append(Long.toString(heapSize / 1024L)).append("kb").append("(max:").append(Long.toString(maxMemory / 1024L))
				.append("kb)").append(", Allocated=").append(Long.toString(heapAllocatedSize / 1024L)).append("kb")
				.append(", Rate=").append(String.format("%.2f", dalvikUsedRate)).append("%");

		Log.v(tag, message.toString());
	}

	/**
	 * Logに出力するタグを作成します。
	 */
	private static String createTag() {
		// Index 4 skips the stack-trace frames themselves, createTag and the one-argument wrapper,
		// so the tag names whoever called that wrapper; calling createTag from any other depth
		// would name the wrong frame.
		StackTraceElement target = Thread.currentThread().getStackTrace()[4];
		String className = target.getClassName();
		String methodName = target.getMethodName();
		int lineNumber = target.getLineNumber();
		return new StringBuilder().append(className).append("#").append(methodName).append(":").append(lineNumber).toString();
	}
}
