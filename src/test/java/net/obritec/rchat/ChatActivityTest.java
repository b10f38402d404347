/*
 * Each test starts ChatActivity through Host, which settles the looper and AsyncTasks after every
 * click. Assertions can therefore read the list, the menus and the latest dialog right away. Chat
 * rows are compared by their text through Host.texts.
 */
package net.obritec.rchat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.RadioButton;

import net.obritec.rchat.activities.ChatActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** ChatActivity's own jobs, driven through its menus and dialogs as a user does. */
@RunWith(RobolectricTestRunner.class)
public class ChatActivityTest {

    /**
     * Runs after every test, failed ones included, so no chat or wait outlives the test on the
     * service.
     */
    @After
    public void leaveChat() throws Exception {
        Host.leaveChat();
    }

    /**
     * Accepts the start dialog with its defaults. The first row must then be the waiting text,
     * which the copy and restart tests rely on.
     */
    private static void startChat(ChatActivity activity) throws Exception {
        Host.clickMenu(activity, R.id.mnuStartChat);
        Host.click(Host.dialog().getButton(AlertDialog.BUTTON_POSITIVE));
        assertEquals(activity.getString(R.string.waiting_for_match), Host.texts(activity).get(0));
    }

    @Test
    public void failedConnectionShowsError() throws Exception {
        // A chatter whose XMPP account was never made: the login is refused.
        RuntimeEnvironment.getApplication().getSharedPreferences("activities.ChatActivity", 0).edit()
                .putString(ChatActivity.CHATTER_ID, "no-such-chatter").putBoolean(ChatActivity.USER_CREATED, true)
                .commit();
        // Host.start settles until the login has failed, so the error dialog is already the latest
        // one.
        ChatActivity activity = Host.start().get();
        assertEquals(activity.getString(R.string.connection_failed), shadowOf(Host.dialog()).getMessage());
    }

    @Test
    public void settingsHoldFromTheNextStart() throws Exception {
        ActivityController<ChatActivity> controller = Host.start();
        ChatActivity activity = controller.get();
        // The first start uses Arabic, and the settings dialog shows Arabic checked.
        assertEquals("ابدأ الدردشة", activity.getString(R.string.start_chat));
        Host.clickMenu(activity, R.id.mnuSettings);
        AlertDialog dialog = Host.dialog();
        assertTrue(((RadioButton) dialog.findViewById(R.id.rdArabic)).isChecked());
        ((RadioButton) dialog.findViewById(R.id.rdEnglish)).setChecked(true);
        ((CheckBox) dialog.findViewById(R.id.chkNotificationSound)).setChecked(false);
        Host.click(dialog.getButton(AlertDialog.BUTTON_POSITIVE));
        // The sound choice is saved as soon as OK is pressed, before any restart.
        assertFalse(AppPreferences.load(activity).isNotificationSound());
        controller.pause().stop().destroy();

        // The new language shows only after a fresh Host.start builds the activity anew.
        assertEquals("Start chat", Host.start().get().getString(R.string.start_chat));
    }

    @Test
    public void clearEmptiesTheChat() throws Exception {
        ChatActivity activity = Host.start().get();
        startChat(activity);
        Host.clickMenu(activity, R.id.mnuClear);
        // Clearing removes the waiting row too, leaving no rows at all.
        assertTrue(Host.texts(activity).isEmpty());
    }

    @Test
    public void longPressCopiesAMessage() throws Exception {
        ChatActivity activity = Host.start().get();
        startChat(activity);
        ListView list = activity.findViewById(R.id.lstMessages);
        // ListView makes child rows only during layout, so without a size getChildAt(0) would be
        // null.
        list.layout(0, 0, 480, 800);
        list.getChildAt(0).performLongClick();
        Host.settle();
        // Item 0 of the long-press dialog copies the row; the clipboard then holds the waiting
        // row's text.
        shadowOf(Host.dialog()).clickOnItem(0);
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(activity.getString(R.string.waiting_for_match),
                clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(activity.getString(R.string.copied), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shareAndFeedbackHandOnToOtherApps() throws Exception {
        ChatActivity activity = Host.start().get();
        Host.clickMenu(activity, R.id.mnuShare);
        // Share starts a chooser, so the send intent is read from the chooser's EXTRA_INTENT.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(activity.getString(R.string.share_content), share.getStringExtra(Intent.EXTRA_TEXT));

        Host.clickMenu(activity, R.id.mnuFeedback);
        Intent email = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, email.getAction());
        // Feedback addresses the support mailbox through the mailto URI's scheme-specific part.
        assertEquals("support@chat-app.example", email.getData().getSchemeSpecificPart());
    }

    @Test
    public void chatSurvivesStopAndStart() throws Exception {
        ActivityController<ChatActivity> controller = Host.start();
        startChat(controller.get());
        // The activity is destroyed, not just stopped, so the restored row and menu state must
        // come from what was saved.
        controller.pause().stop().destroy();

        ChatActivity activity = Host.start().get();
        assertEquals(activity.getString(R.string.waiting_for_match), Host.texts(activity).get(0));
        assertTrue(Host.menuItem(activity, "mnuStopChat").isEnabled());
        assertFalse(Host.menuItem(activity, "mnuStartChat").isEnabled());
    }
}
