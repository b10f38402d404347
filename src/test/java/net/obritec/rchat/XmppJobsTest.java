/*
 * Drives ChatActivity against a real XMPP server and the HTTP file store, with Partner playing the
 * matched chatter on a second connection. Each test starts the activity through Host and reads its
 * list rows, views and menu. Outgoing behaviour is checked by waiting in Partner.received for a
 * stanza that satisfies a predicate. Incoming behaviour is checked by having Partner send stanzas,
 * then polling with Host.waitFor. Chat state and delivery receipts travel as a "state" extension
 * in the "jabber:state:event" namespace, built and read by the two helpers below.
 */
package net.obritec.rchat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.Collection;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import net.obritec.rchat.activities.ChatActivity;
import net.obritec.rchat.models.ChatMessage;
import net.obritec.rchat.xmpp.OConnector;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.RosterListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.DefaultPacketExtension;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

/** The jobs that run over XMPP, with a partner played by the test on its own connection. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class XmppJobsTest {

    @After
    public void leaveChat() throws Exception {
        // JUnit runs this after every test, passed or failed, so the chat a test opened through
        // Host is left before the next test starts.
        Host.leaveChat();
    }

    /**
     * Reads one field of the state extension. A stanza without that extension gives null, so
     * predicates such as "true".equals(state(m, "composing")) simply reject it.
     */
    private static String state(Message message, String name) {
        DefaultPacketExtension state = (DefaultPacketExtension) message.getExtension("state", "jabber:state:event");
        return state == null ? null : state.getValue(name);
    }

    /**
     * Builds a bare Message holding only a state extension with one field. Callers that need more
     * fields, such as message_id on a receipt, fetch the extension back and set them.
     */
    private static Message stateMessage(String name, String value) {
        DefaultPacketExtension state = new DefaultPacketExtension("state", "jabber:state:event");
        state.setValue(name, value);
        Message message = new Message();
        message.addExtension(state);
        return message;
    }

    /**
     * The newest row of the chat list. An empty list makes get(-1) throw, so call this only once a
     * row is expected.
     */
    private static ChatMessage last(ChatActivity activity) {
        List<ChatMessage> messages = Host.messages(activity);
        return messages.get(messages.size() - 1);
    }

    /**
     * Produces a real PNG of a solid 40x30 bitmap, then appends padding zero bytes. png(0) is a
     * small valid picture; png(5 * 1024 * 1024) is over 5 MB, past the file store's 4 MB upload
     * limit.
     */
    private static byte[] png(int padding) {
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xff3366cc);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Real PNG encoding here relies on the class's GraphicsMode NATIVE. The quality argument
        // is ignored for PNG, which is lossless.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        // The zeros go after the image data, so the file still starts as a PNG and only its size
        // grows.
        out.write(new byte[padding], 0, padding);
        return out.toByteArray();
    }

    /** Picks a picture in the gallery: the gallery covers ChatActivity, which restarts with the result. */
    private static void pickPicture(ActivityController<ChatActivity> controller, byte[] picture) throws Exception {
        Host.clickMenu(controller.get(), R.id.mnuSendPicture);
        // The menu item must have started an activity for a result. The captured intent is
        // replayed below as the request that the result answers.
        Intent pick = shadowOf(controller.get()).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        // The gallery's answer is the file Uri of a temporary copy of the picture.
        File file = File.createTempFile("picture", ".png");
        Files.write(file.toPath(), picture);
        // Pause, stop and restart mimic the gallery covering the activity. As on a device, the
        // result arrives after the restart and before onResume.
        controller.pause().stop().restart();
        shadowOf(controller.get()).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        controller.resume();
        Host.settle();
    }

    @Test
    public void startCreatesTheAccountAndLogsIn() throws Exception {
        ChatActivity activity = Host.start().get();
        assertTrue(OConnector.getConnection().isAuthenticated());
        // The username is "u" plus the chatter id without hyphens. The full JID has a resource
        // after the slash, hence startsWith rather than equals.
        assertTrue(OConnector.getConnection().getUser().startsWith("u" + Host.chatterId().replace("-", "") + "@vps/"));
        // While unmatched, the status item is hidden and starting a chat is enabled.
        assertTrue(!Host.menuItem(activity, "mnuStatus").isVisible() && Host.menuItem(activity, "mnuStartChat").isEnabled());

        // The password is this installation's own: the one every copy of the app once shared opens nothing.
        XMPPConnection other = new XMPPConnection(new ConnectionConfiguration(C.XMPP_SERVER, 5223));
        other.connect();
        try {
            // login throws XMPPException when the server refuses it. If it returns instead, fail()
            // ends the test.
            other.login("u" + Host.chatterId().replace("-", ""), "XMPP_PASSWORD_PLACEHOLDER");
            fail();
        } catch (XMPPException refused) {
            // as it must be
        }
    }

    @Test
    public void sendingTextGoesOverXmppAndAsAPush() throws Exception {
        ChatActivity activity = Host.start().get();
        Partner partner = Partner.matchedWith(activity);
        partner.connect();
        // Pressing send with an empty field must add no row, so the row count is compared before
        // and after.
        int rows = Host.messages(activity).size();
        Host.click(activity.findViewById(R.id.btnSend));
        assertEquals(rows, Host.messages(activity).size());

        ((EditText) activity.findViewById(R.id.edtMessage)).setText("hello");
        // Text in the field alone must make the app send composing=true before anything is sent.
        partner.received(m -> "true".equals(state(m, "composing")));
        Host.click(activity.findViewById(R.id.btnSend));
        Message text = partner.received(m -> "hello".equals(m.getBody()));
        // The content-type property separates plain text from the "image" stanzas of the picture
        // tests.
        assertEquals("text", text.getProperty("content-type"));
        ChatMessage row = last(activity);
        assertEquals(ChatMessage.Source.FROM_ME, row.getSource());
        assertEquals(activity.getString(R.string.sent), row.getDeliveryStatus());
        // Once the text is sent, composing goes back to false.
        partner.received(m -> "false".equals(state(m, "composing")));
        // Besides the XMPP stanza, the text must go as a CHAT_NEW_MESSAGE push whose CONTENT is
        // the text, the shape ChatServer's SendMessage queues.
        assertEquals("hello", partner.push("CHAT_NEW_MESSAGE").get("CONTENT"));

        // A receipt names the delivered message by its packet id in message_id. The row captured
        // above must then turn from sent to delivered.
        Message receipt = stateMessage("delivered", "true");
        ((DefaultPacketExtension) receipt.getExtension("state", "jabber:state:event")).setValue("message_id", text.getPacketID());
        partner.send(receipt);
        Host.waitFor(() -> activity.getString(R.string.delivered).equals(row.getDeliveryStatus()));
    }

    @Test
    public void receivedTextShowsOnTheLeftWithAReceiptAndTyping() throws Exception {
        ChatActivity activity = Host.start().get();
        Partner partner = Partner.matchedWith(activity);
        partner.connect();
        View typing = activity.findViewById(R.id.imgTyping);
        partner.send(stateMessage("composing", "true"));
        // Composing true must show the typing image, and false must hide it with GONE rather than
        // INVISIBLE.
        Host.waitFor(() -> typing.getVisibility() == View.VISIBLE);
        partner.send(stateMessage("composing", "false"));
        Host.waitFor(() -> typing.getVisibility() == View.GONE);

        Message text = new Message();
        text.setBody("hi");
        text.setProperty("content-type", "text");
        partner.send(text);
        Host.waitFor(() -> "hi".equals(last(activity).getText()));
        // FROM_ANO is the partner's side of the list.
        assertEquals(ChatMessage.Source.FROM_ANO, last(activity).getSource());
        // The app must answer with a receipt whose message_id is the packet id of the stanza it
        // received.
        partner.received(m -> text.getPacketID().equals(state(m, "message_id")));
    }

    @Test
    public void pickedPictureIsUploadedAndSent() throws Exception {
        ActivityController<ChatActivity> controller = Host.start();
        ChatActivity activity = controller.get();
        Partner partner = Partner.matchedWith(activity);
        partner.connect();
        byte[] picture = png(0);
        pickPicture(controller, picture);
        // One stanza carries a picture: the raw bytes, plus the URL of the copy uploaded to the
        // file store.
        Message message = partner.received(m -> "image".equals(m.getProperty("content-type")));
        assertNotNull(message.getProperty("image-bytes"));
        String url = (String) message.getProperty("image-url");
        assertTrue(url.startsWith("http://files.example/version2/uploaded_files/"));
        // Fetching the URL back must give exactly the picked bytes.
        assertArrayEquals(picture, new URL(url).openStream().readAllBytes());
        Host.waitFor(() -> activity.getString(R.string.sent).equals(last(activity).getDeliveryStatus()));
        assertNotNull(last(activity).getBitmap());

        // The padded picture exceeds the store's 4 MB limit, so the upload is refused and the new
        // row must end as failed.
        pickPicture(controller, png(5 * 1024 * 1024));
        Host.waitFor(() -> activity.getString(R.string.failed).equals(last(activity).getDeliveryStatus()));
    }

    @Test
    public void receivedPictureIsDownloadedAndOpens() throws Exception {
        // With external storage mounted, the app can save the downloaded picture.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ChatActivity activity = Host.start().get();
        Partner partner = Partner.matchedWith(activity);
        partner.connect();
        byte[] picture = png(0);
        // The picture is put in the file store directly; data is the stored name that the upload
        // answers with.
        String name = WebClient.uploadFile("http://files.example/version2/Upload.ashx?ext=png", new ByteArrayInputStream(picture)).data;
        Message message = new Message();
        message.setProperty("content-type", "image");
        message.setProperty("image-bytes", picture);
        message.setProperty("image-url", "http://files.example/version2/uploaded_files/" + name);
        partner.send(message);
        Host.waitFor(() -> activity.getString(R.string.received).equals(last(activity).getDeliveryStatus()));
        File file = new File(Environment.getExternalStorageDirectory(), "arab_find_match/" + name);
        // The saved file must hold exactly the bytes that were uploaded.
        assertArrayEquals(picture, Files.readAllBytes(file.toPath()));

        ListView list = activity.findViewById(R.id.lstMessages);
        // Lays the list out so that its rows exist as child views that can be clicked.
        list.layout(0, 0, 480, 2000);
        // The last child is the newest row. Clicking its picture must open the saved file with
        // ACTION_VIEW.
        list.getChildAt(list.getChildCount() - 1).findViewById(R.id.imgPicture).performClick();
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.fromFile(file), view.getData());

        // Outside uploaded_files the store answers 404, so the download fails and the new row must
        // end as failed.
        message.setProperty("image-url", "http://files.example/version2/other/" + name);
        partner.send(message);
        Host.waitFor(() -> activity.getString(R.string.failed).equals(last(activity).getDeliveryStatus()));
    }

    /** Records the contacts it has seen online. */
    private static class Seen implements RosterListener {
        /**
         * A thread-safe list, because presence callbacks come from Smack's threads while waitFor
         * reads from the test thread.
         */
        final List<String> online = new CopyOnWriteArrayList<String>();

        public void entriesAdded(Collection<String> addresses) { }
        public void entriesUpdated(Collection<String> addresses) { }
        public void entriesDeleted(Collection<String> addresses) { }

        public void presenceChanged(Presence presence) {
            if (presence.isAvailable()) {
                // Keeps only the bare JID before the slash, so entries compare with names like b +
                // "@vps".
                online.add(presence.getFrom().split("/")[0]);
            }
        }
    }

    @Test
    public void loginMakesBothPeersSeeEachOtherOnline() throws Exception {
        // Random names make each run register new accounts.
        String a = "a" + UUID.randomUUID().toString().replace("-", "");
        String b = "b" + UUID.randomUUID().toString().replace("-", "");
        Seen seenByA = new Seen();
        Seen seenByB = new Seen();
        OConnector.connect(RuntimeEnvironment.getApplication(), p -> { }, p -> { });
        OConnector.createAccount(a, "pw");
        OConnector.createAccount(b, "pw");
        // Each peer logs in naming the other's JID. The test passes once each listener has seen
        // the other peer available.
        OConnector.login(a, "pw", b + "@vps", seenByA);
        OConnector.connect(RuntimeEnvironment.getApplication(), p -> { }, p -> { });
        OConnector.login(b, "pw", a + "@vps", seenByB);
        Host.waitFor(() -> seenByA.online.contains(b + "@vps") && seenByB.online.contains(a + "@vps"));
    }

    @Test
    public void userExistsOnlyForRegisteredUsers() throws Exception {
        Host.start();
        Partner partner = new Partner();
        partner.connect();
        // The partner's JID without its domain suffix is the username that must be found.
        assertTrue(OConnector.userExists(partner.jid().replace("@vps", "")));
        assertTrue(!OConnector.userExists("nobody" + UUID.randomUUID().toString().replace("-", "")));
    }
}
