/*
 * Wraps Google Cloud Messaging registration for the app: callers check Play Services availability,
 * then register or unregister, and results come back through the nested listener interfaces as
 * status strings. Registration and unregistration each run a blocking gcm call on an AsyncTask and
 * report from onPostExecute on the main thread. The registration ID is cached in a private
 * SharedPreferences file together with the app version code, and a cached ID is discarded once the
 * version no longer matches. Only one task reference is held, and destroy cancels it and closes
 * the GoogleCloudMessaging instance.
 */
package solrerel.tsumego.gcm.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;

public class GcmHelper {

	// ================================================================================
	// Properties
	// ================================================================================
	public static final String PLAY_SERVICES_OK = "PLAY_SERVICES_OK";
	/**
	 * Sent when the check fails with an error that GooglePlayServicesUtil reports as
	 * user-recoverable.
	 */
	public static final String PLAY_SERVICES_NG = "PLAY_SERVICES_NG";
	/**
	 * Sent when the check fails with an error that is not user-recoverable.
	 */
	public static final String PLAY_SERVICES_UNSUPPORT = "PLAY_SERVICES_UNSUPPORT";
	/**
	 * REGISTRATION_SUCCESS and REGISTRATION_FAILED serve as the status for both register and
	 * unregister callbacks.
	 */
	public static final String REGISTRATION_SUCCESS = "REGISTRATION_SUCCESS";
	public static final String REGISTRATION_FAILED = "REGISTRATION_FAILED";
	private Context context;
	private GoogleCloudMessaging gcm;
	/**
	 * Holds whichever register or unregister task was started last; each task sets it back to null
	 * in onPostExecute, so destroy only cancels a task still running.
	 */
	private AsyncTask<Void, Void, String> registerTask;
	private boolean debugLog = false;
	private String debugTag = "GcmHelper";
	/**
	 * Keys inside the preferences file named after this class; the two entries are always written
	 * together and removed together.
	 */
	private static final String PROPERTY_REG_ID = "registrationId";
	private static final String PROPERTY_APP_VERSION = "appVersion";

	// ================================================================================
	// Delegate Properties
	// ================================================================================
	OnCheckPlayServiceFinishedListener checkPlayServiceFinishedListener;
	OnGcmRegistrationEventFinishedListener gcmRegistrationEventFinishedListener;

	// ================================================================================
	// Constructor
	// ================================================================================
	public GcmHelper(Context applicationContext) {
		context = applicationContext;
		// Later register and unregister calls recreate this instance if it is null; destroy closes
		// it.
		gcm = GoogleCloudMessaging.getInstance(applicationContext);
	}

	// ================================================================================
	// public APIs
	// ================================================================================
	/**
	 * Check for 'GooglePlayServices' in the device.
	 * 
	 * @param listener
	 */
	public void checkPlayServices(OnCheckPlayServiceFinishedListener listener) {
		checkPlayServiceFinishedListener = listener;
		checkPlayServices();
	}

	/**
	 * Try to register to the GCM.
	 * 
	 * @param listener
	 */
	public void registerToGcm(OnGcmRegistrationEventFinishedListener listener) {
		// When a listener is already set, the field is only reassigned if the new one equals it,
		// so a different listener passed later does not replace the first one.
		if (gcmRegistrationEventFinishedListener != null) {
			if (gcmRegistrationEventFinishedListener.equals(listener)) {
				this.gcmRegistrationEventFinishedListener = listener;
			}
		} else {
			this.gcmRegistrationEventFinishedListener = listener;
		}
		// Runs even when the listener field was left unchanged, so the result goes to the earlier
		// listener.
		registerToGcm();
	}

	/**
	 * Try to unregister from the GCM.
	 * 
	 * @param listener
	 */
	public void unregisterToGcm(OnGcmRegistrationEventFinishedListener listener) {
		// Same listener rule as registerToGcm, and the unregister result goes to the same field.
		if (gcmRegistrationEventFinishedListener != null) {
			if (gcmRegistrationEventFinishedListener.equals(listener)) {
				this.gcmRegistrationEventFinishedListener = listener;
			}
		} else {
			this.gcmRegistrationEventFinishedListener = listener;
		}
		unregisterToGcm();
	}

	/**
	 * Get Registration Id from Preferences.
	 */
	public String getRegisterIdFromPreferences() {
		SharedPreferences prefs = getGCMPreferences();
		String registrationId = prefs.getString(PROPERTY_REG_ID, "");
		// The empty-string default stands for a missing key, so an absent ID yields null.
		if (registrationId.equals("")) {
			logWarn("Registration ID can not be found.");
			return null;
		}
		// The MIN_VALUE default means an ID saved without a version fails the comparison below for
		// any real version code.
		int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION,
				Integer.MIN_VALUE);
		int currentVersion = getAppVersion();
		// For example, an ID saved under version 3 and read under version 4 is cleared and null is
		// returned, which makes registerToGcm request a fresh ID.
		if (registeredVersion != currentVersion) {
			logWarn("When you save the registration ID and application version is different.");
			// The ID was stored by another app version, so it is discarded
			clearRegisterIdFromPreferences();
			return null;
		}
		return registrationId;
	}

	/**
	 * Checks whether 'GooglePlayServices' is available and notifies the
	 * listener of the result.
	 */
	private void checkPlayServices() {
		// With no listener set, Play Services is not queried at all.
		if (checkPlayServiceFinishedListener != null) {
			int result = GooglePlayServicesUtil
					.isGooglePlayServicesAvailable(context);
			if (result == ConnectionResult.SUCCESS) {
				checkPlayServiceFinishedListener
						.onCheckPlayServiceFinished(PLAY_SERVICES_OK);
				logInfo("As a result of the check, 'GooglePlayServices' is available.");
			} else if (GooglePlayServicesUtil.isUserRecoverableError(result)) {
				checkPlayServiceFinishedListener
						.onCheckPlayServiceFinished(PLAY_SERVICES_NG);
				logError(String
						.format("As a result of the check, 'GooglePlayServices' is unavailable. The error code '%d'.",
								result));
			} else {
				checkPlayServiceFinishedListener
						.onCheckPlayServiceFinished(PLAY_SERVICES_UNSUPPORT);
				logError("As a result of the check, 'GooglePlayServices' is unavailable. Is unsupported.");
			}
		}
	}

	/**
	 * Try to register to the GCM.
	 */
	private void registerToGcm() {
		if (gcm == null) {
			gcm = GoogleCloudMessaging.getInstance(context);
		}

		// A non-null result means a current ID is cached; then no task starts and the listener is
		// not called.
		String registrationId = getRegisterIdFromPreferences();
		if (registrationId == null) {
			registerTask = new AsyncTask<Void, Void, String>() {
				@Override
				protected String doInBackground(Void... params) {
					String regId = null;
					try {
						// Blocks on the network, which is why it runs in doInBackground; an
						// IOException becomes a null ID.
						regId = gcm.register(GcmUtils.SENDER_ID);
					} catch (IOException ex) {
						ex.printStackTrace();
						regId = null;
					}
					return regId;
				}

				@Override
				protected void onPostExecute(String regId) {
					// Cleared first so destroy does not cancel a task that has already finished.
					registerTask = null;

					String status = null;
					if (regId == null) {
						status = REGISTRATION_FAILED;
						logError("Failed to get the registration ID from 'Gcm'.");
					} else {
						status = REGISTRATION_SUCCESS;
						logInfo(String
								.format("Successful to get the registration ID from 'Gcm'. Registration ID is '%s'.",
										regId));
						// Stored before the listener runs, so a listener reading
						// getRegisterIdFromPreferences already sees the new ID.
						storeRegisterIdFromPreferences(regId);
					}
					if (gcmRegistrationEventFinishedListener != null) {
						gcmRegistrationEventFinishedListener
								.onGcmRegisterFinished(status, regId);
					}
				}
			};
			registerTask.execute(null, null, null);
		}
	}

	/**
	 * Try to unregister from the GCM.
	 */
	private void unregisterToGcm() {
		if (gcm == null) {
			gcm = GoogleCloudMessaging.getInstance(context);
		}

		// Overwrites registerTask, so a register task still pending is no longer reachable from
		// destroy.
		registerTask = new AsyncTask<Void, Void, String>() {

			@Override
			protected String doInBackground(Void... params) {
				try {
					gcm.unregister();
					// The cache is cleared only if unregister did not throw. onPostExecute judges
					// success by whether an ID is still cached and no failure was returned.
					clearRegisterIdFromPreferences();
				} catch (IOException e) {
					e.printStackTrace();
					return REGISTRATION_FAILED;
				}
				// A null result signals that unregister did not throw; REGISTRATION_FAILED signals
				// it did.
				return null;
			}

			@Override
			protected void onPostExecute(String result) {
				registerTask = null;

				String status = null;
				// This read also clears the entry and returns null if the stored version differs.
				String regId = getRegisterIdFromPreferences();
				// For example, a successful unregister gives result null and an empty cache, hence
				// success; an IOException gives result REGISTRATION_FAILED and a still-cached ID,
				// hence failure.
				if (regId == null && result == null) {
					status = REGISTRATION_SUCCESS;
					logInfo("Successful unregister from 'GCM'.");
				} else {
					status = REGISTRATION_FAILED;
					logError("Failed to unregister from the 'GCM'.");
				}

				if (gcmRegistrationEventFinishedListener != null) {
					gcmRegistrationEventFinishedListener
							.onGcmUnregisterFinished(status);
				}
			}
		};
		registerTask.execute(null, null, null);
	}

	/**
	 * Get application version.
	 * 
	 * @return
	 */
	private int getAppVersion() {
		try {
			PackageInfo packageInfo = context.getPackageManager()
					.getPackageInfo(context.getPackageName(), 0);
			// versionCode is what gets stored beside the ID and compared on every read.
			return packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			// Wraps the checked exception so callers need no handling; a missing own package ends
			// the call with an unchecked exception.
			throw new RuntimeException("Package name can not be found : " + e);
		}
	}

	/**
	 * Get the 'Preferences' used by the GCM.
	 * 
	 * @return
	 */
	private SharedPreferences getGCMPreferences() {
		// One private file per app named after this class's simple name, separate from the default
		// preferences.
		return context.getSharedPreferences(GcmHelper.class.getSimpleName(),
				Context.MODE_PRIVATE);
	}

	/**
	 * Save the registration ID to 'Preferences'.
	 * 
	 * @param regId
	 */
	private void storeRegisterIdFromPreferences(String regId) {
		final SharedPreferences prefs = getGCMPreferences();
		// The version is saved with the ID so a later read can tell the ID came from an older
		// build.
		int appVersion = getAppVersion();
		logInfo("Save to a registration ID 'Preferences'. Application version of this time: %s"
				+ appVersion);

		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(PROPERTY_REG_ID, regId);
		editor.putInt(PROPERTY_APP_VERSION, appVersion);
		// commit writes synchronously; here it runs on the main thread inside onPostExecute.
		editor.commit();
	}

	/**
	 * Clear Preferences for the Gcm.
	 */
	private void clearRegisterIdFromPreferences() {
		final SharedPreferences prefs = getGCMPreferences();
		SharedPreferences.Editor editor = prefs.edit();
		editor.remove(PROPERTY_REG_ID);
		editor.remove(PROPERTY_APP_VERSION);
		// Called from the unregister background thread and from getRegisterIdFromPreferences on
		// the caller's thread.
		editor.commit();
		logInfo("Clear 'Preferences' for the GCM.");
	}

	/**
	 * Will be called from within the 'onDestroy'.
	 */
	public void destroy() {
		if (registerTask != null) {
			// Interrupts the running task; onPostExecute is then not run, so no listener callback
			// follows.
			registerTask.cancel(true);
		}
		// gcm must be non-null here, as it is after construction.
		gcm.close();
	}

	public void enableDebugLogging(boolean enable, String tagName) {
		debugLog = enable;
		// The tag applies to every later log line from the four logger methods.
		debugTag = tagName;
	}

	public void enableDebugLogging(boolean enable) {
		// Keeps the current tag, which starts as "GcmHelper".
		debugLog = enable;
	}

	// ================================================================================
	// Logger
	// ================================================================================
	private void logInfo(String msg) {
		// Each logger is silent unless enableDebugLogging turned debugLog on.
		if (debugLog) {
			Log.i(debugTag, msg);
		}
	}

	private void logDebug(String msg) {
		if (debugLog) {
			Log.d(debugTag, msg);
		}
	}

	private void logError(String msg) {
		if (debugLog) {
			Log.e(debugTag, msg);
		}
	}

	private void logWarn(String msg) {
		if (debugLog) {
			Log.w(debugTag, msg);
		}
	}

	// callback
	// ================================================================================
	// Delegate
	// ================================================================================
	public interface OnGcmRegistrationEventFinishedListener {
		// if the result is not null, and then get the registration ID
		public void onGcmRegisterFinished(String status, String registrationId);

		// Returns the result of the unregister 'REGISTRATION_SUCCESS' when
		// 'REGISTRATION_FAILED' when the failure
		public void onGcmUnregisterFinished(String status);
	}

	/**
	 * Receives exactly one of PLAY_SERVICES_OK, PLAY_SERVICES_NG or PLAY_SERVICES_UNSUPPORT per
	 * checkPlayServices call.
	 */
	public interface OnCheckPlayServiceFinishedListener {
		// Returns the status
		public void onCheckPlayServiceFinished(String status);
	}
}
