/*
 * Handles incoming push messages on the IntentService worker thread. The "ID" extra selects the
 * kind. A new chat message takes its text from "CONTENT", while chat start and chat end use fixed
 * strings and also forward the whole extras bundle through MessageMediator. A notification is
 * posted only when the mediator has no receiver and the text is non-empty.
 */
package net.obritec.rchat.gcm;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import net.obritec.rchat.AppPreferences;
import net.obritec.rchat.MessageMediator;
import net.obritec.rchat.R;
import net.obritec.rchat.activities.ChatActivity;

public class GcmService extends IntentService {

	public static final int NOTIFICATION_ID = 1;

	private NotificationManager notificationManager;

	public GcmService() {
		super("GcmService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Log.i("RCHAT", "New GCM ChatMessage Received (Service)");

		Bundle extras = intent.getExtras();
		// Intents without an "ID" extra are ignored; extras itself must be non-null.
		if(extras.containsKey("ID")) {
			String id = extras.getString("ID");
			// An unrecognised id keeps this empty text, so it never produces a notification.
			String message = "";

			if(id.equals("CHAT_NEW_MESSAGE")) {
				message = extras.getString("CONTENT");
			} else if(id.equals("CHAT_START")) {
				message = getString(R.string.match_found);

				// pass this info on via the mediator
				MessageMediator.getInstance().sendMessage(extras);
			} else if(id.equals("CHAT_END")) {
				message = getString(R.string.chat_ended_by_other_person);

				// pass this info on via the mediator
				MessageMediator.getInstance().sendMessage(extras);
			}

			// Only when no receiver is registered with the mediator does the user get a
			// notification.
			if(MessageMediator.getInstance().getReceiver() == null && !message.equals("")) {
				sendNotification(message);
			}
		}
	}

	// Put the message into a notification and post it.
	private void sendNotification(String message) {
		notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
		// Tapping the notification opens ChatActivity.
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, new Intent(this, ChatActivity.class), 0);
		Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

		if(!message.equals("")) {
			// Build the notification
			NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
				.setSmallIcon(R.drawable.icon)
				.setContentTitle("Arab Find Match")
				.setStyle(new NotificationCompat.BigTextStyle().bigText(message))
				.setContentText(message)
				.setAutoCancel(true);

			// The sound preference is read again for every notification, so a change made in
			// settings applies to the next one.
			if(AppPreferences.load(this).isNotificationSound()) {
				builder.setSound(alarmSound);
			}
			// Each post reuses NOTIFICATION_ID, so a new notification replaces the previous one
			// instead of stacking.
			builder.setContentIntent(contentIntent);

			// Send the notification
			notificationManager.notify(NOTIFICATION_ID, builder.build());
		}
	}

}
