package net.obritec.rchat;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.MenuItem;

import java.lang.reflect.Field;

import java.util.concurrent.Callable;

import net.obritec.rchat.activities.ChatActivity;
import net.obritec.rchat.gcm.GcmService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The host's part that Android does on a device: starting ChatActivity, running the main looper
 * while it works, and running GcmService for each push the GCM stand-in hands to startService.
 */
public class Host {

    public static ActivityController<ChatActivity> start() throws Exception {
        ActivityController<ChatActivity> controller = Robolectric.buildActivity(ChatActivity.class).setup();
        waitFor(() -> !isConnecting(controller.get()));
        return controller;
    }

    /** Whether the status item still shows "Connecting". */
    public static boolean isConnecting(ChatActivity activity) throws Exception {
        MenuItem status = menuItem(activity, "mnuStatus");
        return status == null || status.isVisible();
    }

    /** A menu item as ChatActivity holds it (it does not hand its menu to Activity). */
    public static MenuItem menuItem(ChatActivity activity, String name) throws Exception {
        Field field = ChatActivity.class.getDeclaredField(name);
        field.setAccessible(true);
        return (MenuItem) field.get(activity);
    }

    /** Runs the main looper and the pushes until the condition holds; fails after 20 s. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long deadline = System.currentTimeMillis() + 20000;
        while (true) {
            deliverPushes();
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(50);
        }
    }

    public static void deliverPushes() {
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            Robolectric.buildService(GcmService.class, intent).create().startCommand(0, 1);
        }
    }
}
