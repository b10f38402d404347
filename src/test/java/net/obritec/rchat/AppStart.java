/*
 * Starts the app under Robolectric with native graphics and prints whether the XMPP connection
 * logged in. It then draws the activity's whole window into a bitmap and saves it as a PNG.
 */
package net.obritec.rchat;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;

import net.obritec.rchat.activities.ChatActivity;
import net.obritec.rchat.xmpp.OConnector;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start (README): ChatActivity as the launcher opens it, connected to the stand-ins,
 * with a screenshot in target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        ChatActivity activity = Host.start().get();
        // A refused or failed login is only printed, not asserted, so the screenshot is taken
        // either way.
        boolean connected = OConnector.getConnection() != null && OConnector.getConnection().isAuthenticated();
        System.out.println(connected ? "rchat: connected" : "rchat: connection failed");
        View screen = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size, so it covers the full window.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
