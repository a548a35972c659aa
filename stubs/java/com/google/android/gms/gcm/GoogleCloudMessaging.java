/*
 * Stand-in for Google Play services' push messaging (com.google.android.gms.gcm.GoogleCloudMessaging),
 * which can't be had here. register() makes a registration id and keeps it for this app until
 * unregister(); both fail with SERVICE_NOT_AVAILABLE while no network is connected. Messages reach
 * the app as intents to its GCM receiver.
 */
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {
	public static final String MESSAGE_TYPE_MESSAGE = "gcm";
	public static final String MESSAGE_TYPE_DELETED = "deleted_messages";
	public static final String MESSAGE_TYPE_SEND_ERROR = "send_error";
	private static final String KEY_REGISTRATION_ID = "registration_id";

	private final SharedPreferences store;
	private final Context context;

	private GoogleCloudMessaging(Context context) {
		this.context = context.getApplicationContext();
		store = context.getApplicationContext().getSharedPreferences("GoogleCloudMessaging", Context.MODE_PRIVATE);
	}

	public static GoogleCloudMessaging getInstance(Context context) {
		return new GoogleCloudMessaging(context);
	}

	public String register(String... senderIds) throws IOException {
		if (senderIds == null || senderIds.length == 0) {
			throw new IOException("MISSING_SENDER");
		}
		online();
		String id = store.getString(KEY_REGISTRATION_ID, null);
		if (id == null) {
			id = senderIds[0] + ":" + UUID.randomUUID().toString().replace("-", "");
			store.edit().putString(KEY_REGISTRATION_ID, id).commit();
		}
		return id;
	}

	public void unregister() throws IOException {
		online();
		store.edit().remove(KEY_REGISTRATION_ID).commit();
	}

	/** The type a message intent carries in "message_type"; a plain message carries none. */
	public String getMessageType(Intent intent) {
		String type = intent.getStringExtra("message_type");
		return type == null ? MESSAGE_TYPE_MESSAGE : type;
	}

	private void online() throws IOException {
		NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		if (info == null || !info.isConnected()) throw new IOException("SERVICE_NOT_AVAILABLE");
	}

	public void close() {
	}
}
