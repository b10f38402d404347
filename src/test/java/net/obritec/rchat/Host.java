package net.obritec.rchat;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import net.obritec.rchat.activities.ChatActivity;
import net.obritec.rchat.gcm.GcmService;
import net.obritec.rchat.models.ChatMessage;
import net.obritec.rchat.xmpp.OConnector;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * The host's part that Android does on a device: starting ChatActivity, running its main looper
 * and AsyncTasks while it works, and running GcmService for each push the GCM stand-in hands to
 * startService.
 */
public class Host {

    private static PausedExecutorService background = new PausedExecutorService();

    /** Opens ChatActivity as its launcher does and runs it until it has connected or failed. */
    public static ActivityController<ChatActivity> start() throws Exception {
        // The connection is the process's: one left by an earlier test's activity goes first.
        if (OConnector.getConnection() != null && OConnector.getConnection().isConnected()) {
            OConnector.disconnect();
        }
        background = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(background);
        ActivityController<ChatActivity> controller = Robolectric.buildActivity(ChatActivity.class).setup();
        settle();
        return controller;
    }

    /** Ends the app chatter's chat or wait on the shared service, so no later test's partner meets it. */
    public static void leaveChat() throws Exception {
        String chatterId = chatterId();
        if (chatterId != null) {
            new ChatService().EndChat(chatterId, 0);
        }
    }

    /** The app's chatter id, as ChatActivity keeps it. */
    public static String chatterId() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("activities.ChatActivity", 0)
                .getString(ChatActivity.CHATTER_ID, null);
    }

    /** Runs pushes, the main looper and the AsyncTasks until none has more to do. */
    public static void settle() {
        do {
            Intent intent;
            while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
                Robolectric.buildService(GcmService.class, intent).create().startCommand(0, 1);
            }
            shadowOf(Looper.getMainLooper()).idle();
        } while (background.runAll() > 0);
    }

    /** Settles until the condition holds, for what comes over the network; fails after 20 s. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long deadline = System.currentTimeMillis() + 20000;
        for (settle(); !condition.call(); settle()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(50);
        }
    }

    public static void click(View view) {
        view.performClick();
        settle();
    }

    public static void clickMenu(ChatActivity activity, int id) {
        shadowOf(activity).clickMenuItem(id);
        settle();
    }

    /** The dialog on top. */
    public static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** A menu item as ChatActivity holds it (it does not hand its menu to Activity). */
    public static MenuItem menuItem(ChatActivity activity, String name) throws Exception {
        Field field = ChatActivity.class.getDeclaredField(name);
        field.setAccessible(true);
        return (MenuItem) field.get(activity);
    }

    /** The chat's rows, as the list shows them. */
    public static List<ChatMessage> messages(ChatActivity activity) {
        ListView list = activity.findViewById(R.id.lstMessages);
        List<ChatMessage> messages = new ArrayList<ChatMessage>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            messages.add((ChatMessage) list.getAdapter().getItem(i));
        }
        return messages;
    }

    public static List<String> texts(ChatActivity activity) {
        List<String> texts = new ArrayList<String>();
        for (ChatMessage message : messages(activity)) {
            texts.add(message.getText());
        }
        return texts;
    }
}
