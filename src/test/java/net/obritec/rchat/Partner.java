package net.obritec.rchat;

import android.app.AlertDialog;

import java.io.ByteArrayInputStream;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import net.obritec.rchat.activities.ChatActivity;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;

/**
 * The other chatter, played by a test: registered with the chat service under a GCM id of its
 * own, reading its pushes, and once connected chatting over its own XMPP connection.
 */
public class Partner {
    public final String chatterId;
    private final String regId;
    private final List<Map<String, String>> pushes = new ArrayList<Map<String, String>>();
    public final List<Message> messages = Collections.synchronizedList(new ArrayList<Message>());
    public XMPPConnection xmpp;

    public Partner() throws Exception {
        regId = WebClient.post("http://gcm.example/gcm/register", "text/plain", new ByteArrayInputStream(new byte[0])).data.trim();
        chatterId = new ChatService().Register("", "partner", regId, "model", "os", "1").getString("Value");
    }

    /** The app's chatter, with the chat options dialog's defaults: a man seeking a woman of any country. */
    public static void startChat(ChatActivity activity) {
        Host.clickMenu(activity, R.id.mnuStartChat);
        Host.click(Host.dialog().getButton(AlertDialog.BUTTON_POSITIVE));
    }

    /** A woman from country 2 seeking a man from the app's country 1. */
    public static Partner matchedWith(ChatActivity activity) throws Exception {
        startChat(activity);
        Partner partner = new Partner();
        partner.startChat(1, 2, 0, 1);
        Host.waitFor(() -> Host.menuItem(activity, "mnuSendPicture").isEnabled());
        return partner;
    }

    public boolean startChat(int female, int country, int seekingFemale, int seekingCountry) throws Exception {
        return new ChatService().StartChat(chatterId, country, female, seekingCountry, seekingFemale).getBoolean("Successful");
    }

    /** The first push with this ID, once it has come; fails after 20 s. */
    public Map<String, String> push(String id) throws Exception {
        Map<String, String>[] found = new Map[1];
        Host.waitFor(() -> {
            String answer = new String(new URL("http://gcm.example/gcm/receive?regId=" + regId)
                    .openStream().readAllBytes(), "UTF-8");
            for (String line : answer.split("\n")) {
                Map<String, String> push = new HashMap<String, String>();
                for (String pair : line.split("&")) {
                    String[] keyValue = pair.split("=", 2);
                    push.put(keyValue[0], keyValue.length > 1 ? URLDecoder.decode(keyValue[1], "UTF-8") : "");
                }
                pushes.add(push);
            }
            for (Map<String, String> push : pushes) {
                found[0] = id.equals(push.get("ID")) ? push : found[0];
            }
            return found[0] != null;
        });
        return found[0];
    }

    public String jid() {
        return "u" + chatterId.replace("-", "") + "@vps";
    }

    /** Sends a chat message to the app's chatter. */
    public Message send(Message message) {
        message.setType(Message.Type.chat);
        message.setTo("u" + Host.chatterId().replace("-", "") + "@vps");
        xmpp.sendPacket(message);
        return message;
    }

    public void connect() throws Exception {
        xmpp = new XMPPConnection(new ConnectionConfiguration(C.XMPP_SERVER, 5223));
        xmpp.connect();
        xmpp.getAccountManager().createAccount(jid().replace("@vps", ""), "partner");
        xmpp.login(jid().replace("@vps", ""), "partner");
        xmpp.addPacketListener((Packet packet) -> messages.add((Message) packet), new PacketTypeFilter(Message.class));
    }

    /** The first message that came whose property or extension value matches; fails after 20 s. */
    public Message received(Predicate<Message> match) throws Exception {
        Message[] found = new Message[1];
        Host.waitFor(() -> {
            synchronized (messages) {
                for (Message message : messages) {
                    found[0] = found[0] == null && match.test(message) ? message : found[0];
                }
            }
            return found[0] != null;
        });
        return found[0];
    }
}
