/*
 * Handles incoming push messages. It logs the sender and payloads, then rebroadcasts each message
 * as an intent with BROADCAST_ACTION so app receivers can react. The notification body goes in the
 * "message" extra and a data "guid" value in "guid"; an extra is left out when its source is
 * absent.
 */
package com.rallemex;

import android.content.Intent;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class MyFirebaseMessagingService extends FirebaseMessagingService
{
	public static final String BROADCAST_ACTION = "com.rallemex.pushReceived";

	@Override
	public void onMessageReceived(RemoteMessage remoteMessage) {
		Log.d("MESSAGE_", "From: " + remoteMessage.getFrom());

		// Check if message contains a data payload.
		if (remoteMessage.getData().size() > 0) {
			Log.d("MESSAGE_", "Message data payload: " + remoteMessage.getData());
		}

		// Check if message contains a notification payload.
		if (remoteMessage.getNotification() != null) {
			Log.d("MESSAGE_", "Message Notification Body: " + remoteMessage.getNotification().getBody());
		}

		Intent i = new Intent(BROADCAST_ACTION);
		if (remoteMessage.getNotification() != null) {
			i.putExtra("message", remoteMessage.getNotification().getBody());
		}

		if(remoteMessage.getData().size() > 0 && remoteMessage.getData().get("guid") != null) {
			i.putExtra("guid", remoteMessage.getData().get("guid"));
		}
		sendBroadcast(i);
	}
}
