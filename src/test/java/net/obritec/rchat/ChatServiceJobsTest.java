/*
 * These tests go through the chat web service. The app's chatter meets Partner objects that
 * register on their own, start chats with chosen options and read their own pushes. The service
 * keeps its state between tests, so each test ends the app's chat afterwards. Results that travel
 * over the network are awaited with Host.waitFor instead of being read straight after a click.
 */
package net.obritec.rchat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.widget.RadioButton;

import java.util.UUID;

import net.obritec.rchat.activities.ChatActivity;
import net.obritec.rchat.lib.utils.X2JParser;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The jobs that run through the chat web service and its pushes, with a partner played by the test. */
@RunWith(RobolectricTestRunner.class)
public class ChatServiceJobsTest {

    @After
    public void leaveChat() throws Exception {
        Host.leaveChat();
    }

    /** Starts as a chatter the service does not know, in the given chat state. */
    private static ChatActivity startAsUnknownChatter(ChatActivity.ChatStatus status) throws Exception {
        // A random UUID is never registered, so the service refuses calls made with it. CHAT_STATE
        // presets the state the activity restores on start.
        RuntimeEnvironment.getApplication().getSharedPreferences("activities.ChatActivity", 0).edit()
                .putString(ChatActivity.CHATTER_ID, UUID.randomUUID().toString())
                .putString(ChatActivity.CHAT_STATE, status.toString()).commit();
        return Host.start().get();
    }

    @Test
    public void startRegistersAndKeepsTheChatterId() throws Exception {
        ActivityController<ChatActivity> controller = Host.start();
        String chatterId = Host.chatterId();
        // Parsing the id and printing it back must give the same text, so the id is a canonical
        // UUID string.
        assertEquals(chatterId, UUID.fromString(chatterId).toString());
        controller.pause().stop().destroy();
        // A second start must reuse the stored id instead of registering a new one.
        Host.start();
        assertEquals(chatterId, Host.chatterId());
    }

    @Test
    public void fittingOptionsMatchAndSavedOptionsShowAgain() throws Exception {
        ActivityController<ChatActivity> controller = Host.start();
        Host.clickMenu(controller.get(), R.id.mnuStartChat);
        ((RadioButton) Host.dialog().findViewById(R.id.rdFemale)).setChecked(true);
        ((RadioButton) Host.dialog().findViewById(R.id.rdSMale)).setChecked(true);
        // The screen turns while the dialog shows: it comes back with the choice and still starts the chat.
        controller.recreate();
        // recreate rebuilds the activity together with the dialog, and settle runs the queued work
        // before the dialog is read again.
        Host.settle();
        ChatActivity activity = controller.get();
        Host.click(Host.dialog().getButton(AlertDialog.BUTTON_POSITIVE));
        assertEquals(activity.getString(R.string.waiting_for_match), Host.texts(activity).get(0));

        // The app's chatter is now a woman seeking a man. The unfitting partner is a woman (female
        // 1), so it cannot fill that wish. The fitting one is a man (female 0) from country 2
        // seeking a woman (1) from country 1, the app's country.
        Partner unfitting = new Partner();
        assertTrue(unfitting.startChat(1, 1, 0, 0));
        Partner fitting = new Partner();
        assertTrue(fitting.startChat(0, 2, 1, 1));
        // The CHAT_START push to the fitting partner names the app's chatter as its match.
        assertEquals(Host.chatterId(), fitting.push("CHAT_START").get("MATCH_ID"));
        Host.waitFor(() -> Host.texts(activity).contains(activity.getString(R.string.match_found)));
        assertTrue(Host.menuItem(activity, "mnuStopChat").isEnabled());
        // The unmatched partner would stay waiting on the service unless it is ended here.
        new ChatService().EndChat(unfitting.chatterId, 0);

        Host.clickMenu(activity, R.id.mnuStopChat);
        Host.clickMenu(activity, R.id.mnuStartChat);
        assertTrue(((RadioButton) Host.dialog().findViewById(R.id.rdFemale)).isChecked());
        assertTrue(((RadioButton) Host.dialog().findViewById(R.id.rdSMale)).isChecked());
    }

    @Test
    public void answerIsReadPastTextAroundItsResults() throws Exception {
        // Text before, between and around the Result elements is skipped, so both are found in
        // order.
        JSONArray results = X2JParser.parse("Result",
                "<Answer>two<Result><Value>1</Value></Result>and<Result><Value>2</Value></Result></Answer>");
        assertEquals(2, results.length());
        assertEquals("2", results.getJSONObject(1).getString("Value"));
    }

    @Test
    public void refusedStartShowsServerError() throws Exception {
        ChatActivity activity = startAsUnknownChatter(ChatActivity.ChatStatus.NOT_CHATTING);
        // The defaults are used. The refused start appears as a server error row, and the start
        // menu stays enabled so the user can retry.
        Partner.startChat(activity);
        assertEquals(activity.getString(R.string.server_error), Host.texts(activity).get(0));
        assertTrue(Host.menuItem(activity, "mnuStartChat").isEnabled());
    }

    @Test
    public void stoppingEndsTheChatOnBothSides() throws Exception {
        ChatActivity activity = Host.start().get();
        Partner partner = Partner.matchedWith(activity);
        Host.clickMenu(activity, R.id.mnuStopChat);
        assertTrue(Host.texts(activity).contains(activity.getString(R.string.chat_stopped)));
        // Waiting for the partner's CHAT_END push shows that the app's stop reached the service
        // and the other side.
        partner.push("CHAT_END");
        assertTrue(Host.menuItem(activity, "mnuStartChat").isEnabled());

        Partner second = Partner.matchedWith(activity);
        // This time the partner ends the chat. The app learns of it only by push, hence waitFor.
        assertTrue(new ChatService().EndChat(second.chatterId, 0).getBoolean("Successful"));
        Host.waitFor(() -> Host.texts(activity).contains(activity.getString(R.string.chat_ended_by_other_person)));
        assertTrue(Host.menuItem(activity, "mnuStartChat").isEnabled());
    }

    @Test
    public void refusedStopShowsServerErrorAndKeepsTheStatus() throws Exception {
        // The stored WAITING state makes stop the only enabled action, and a refused stop must
        // leave it that way.
        ChatActivity activity = startAsUnknownChatter(ChatActivity.ChatStatus.WAITING);
        Host.clickMenu(activity, R.id.mnuStopChat);
        assertEquals(activity.getString(R.string.server_error), Host.texts(activity).get(0));
        assertTrue(Host.menuItem(activity, "mnuStopChat").isEnabled());
        assertFalse(Host.menuItem(activity, "mnuStartChat").isEnabled());
    }

    @Test
    public void pushesWhileAwayNotifyAndWaitForTheStart() throws Exception {
        ActivityController<ChatActivity> controller = Host.start();
        ChatActivity activity = controller.get();
        Partner.startChat(activity);
        // Stopped but not destroyed: from here on, pushes show up as notifications instead of chat
        // rows.
        controller.pause().stop();
        NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);

        Partner partner = new Partner();
        partner.startChat(1, 2, 0, 1);
        Host.waitFor(() -> shadowOf(notifications).size() == 1);
        assertEquals(activity.getString(R.string.match_found), shadowOf(shadowOf(notifications).getAllNotifications().get(0)).getContentText());

        // Sending with the app's chatter id as matchId makes the message reach the app, whose
        // notification text then changes to it.
        new ChatService().SendMessage(Host.chatterId(), "hi there");
        Host.waitFor(() -> "hi there".equals(shadowOf(shadowOf(notifications).getAllNotifications().get(0)).getContentText()));
        Notification withSound = shadowOf(notifications).getAllNotifications().get(0);
        assertNotNull(withSound.sound);
        assertEquals(ChatActivity.class.getName(), shadowOf(withSound.contentIntent).getSavedIntent().getComponent().getClassName());

        // Turning the sound off while the activity is stopped must silence the next notification.
        AppPreferences prefs = AppPreferences.load(activity);
        prefs.setNotificationSound(false);
        prefs.save(activity);
        new ChatService().SendMessage(Host.chatterId(), "quiet");
        Host.waitFor(() -> "quiet".equals(shadowOf(shadowOf(notifications).getAllNotifications().get(0)).getContentText()));
        assertNull(shadowOf(notifications).getAllNotifications().get(0).sound);

        // While stopped, the match is only notified. The row and the send-picture menu appear once
        // the activity starts again.
        assertFalse(Host.texts(activity).contains(activity.getString(R.string.match_found)));
        controller.start();
        Host.settle();
        assertTrue(Host.texts(activity).contains(activity.getString(R.string.match_found)));
        assertTrue(Host.menuItem(activity, "mnuSendPicture").isEnabled());
    }
}
