package net.obritec.rchat.xmpp;

import android.content.Context;

import net.obritec.rchat.C;

import java.util.Iterator;

import org.jivesoftware.smack.AccountManager;
import org.jivesoftware.smack.AndroidConnectionConfiguration;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.RosterListener;
import org.jivesoftware.smack.SmackAndroid;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smackx.Form;
import org.jivesoftware.smackx.ReportedData;
import org.jivesoftware.smackx.search.UserSearchManager;

/**
 * Central point for connecting/disconnecting to the XMPP server.
 * 
 *         TODO make the sever selected from a list of servers based on better
 *         criteria,
 */
public class OConnector {

    private static final String TAG = "XMPP_CONNECTOR";

    // The port used by the XMPP server by default.
    private static final int PORT = 5223;

    // The XMPP server currently used.
    private static final String SERVER = C.XMPP_SERVER;

    // The XMPP connection shared by all callers of this class.
    private static XMPPConnection connection;
    
    private static OConnector instance;

    static {
        // TODO: Factor these out into a central place that gets called to setup
        // the configurations, we may not start being strict :) about the
        // configs over all and that would add complexity, maybe.

        // Keeping this high, to give the connector enough time for slow
        // connections.
        SmackConfiguration.setPacketReplyTimeout(40 * 1000);
        // These global Smack settings are applied once, when the class first loads, so they hold
        // before any connection is built.
        SmackConfiguration.setLocalSocks5ProxyEnabled(true);
        SmackConfiguration.setLocalSocks5ProxyPort(-7777);
    }

    /**
     * Setup a connection to the XMPP server.
     * 
     * @param context
     *            the context to use for the SMACK library.
     * @param packetListener
     *            a listener to incoming XMPP packets.
     * @param packetSendingListener
     *            a listener to outgoing XMPP packets.
     * @throws XMPPException
     */
    public static void connect(Context context, PacketListener packetListener,
            PacketListener packetSendingListener)
            throws XMPPException {

        // init the Smack Android wrapper
        SmackAndroid.init(context);

        AndroidConnectionConfiguration config = new AndroidConnectionConfiguration(SERVER, PORT);
        config.setReconnectionAllowed(false);
        config.setSendPresence(true);
        config.setCompressionEnabled(false);

        // Certificates come from the device's CA key store, so no truststore path or password is
        // given.
        config.setTruststoreType("AndroidCAStore");
        config.setTruststorePassword(null);
        config.setTruststorePath(null);

        config.setReconnectionAllowed(false);

        // Each call replaces the shared connection, and all other static methods act on the newest
        // one.
        connection = new XMPPConnection(config);
        // Listeners are attached before connect() so packets from the start of the stream are not
        // missed.
        connection.addPacketListener(packetListener, new AllowAllPacketFilter());
        connection.addPacketSendingListener(packetSendingListener, new AllowAllPacketFilter());

        // TODO: Worry about exception handling here.
        connection.connect();
    }

    /**
     * Needs a prior connect(), because connection stays null until then.
     */
    public static void disconnect() {
        connection.disconnect();
    }

    /**
     * Login to xmpp server, connect to the provided peer to have a two way
     * presence, which will acts as a local connection when both peers are
     * online and looking to connect.
     * 
     * @param user
     *            the name of user (without tail) to sign in as,
     * @param password
     *            the password for the given user name.
     * @param otherUser
     *            the other guy in the conversation.
     * @param rosterListener
     *            a listener to when soemthing in the roster changes but, the
     *            important thing we are after is the availability of the other
     *            guy.
     * @throws XMPPException
     */
    public static void login(String user, String password, String otherUser,
            RosterListener rosterListener) throws XMPPException {
        // Needs a successful connect() first; login fails on a closed or absent connection.
        connection.login(user, password);
        Roster roster = connection.getRoster();
        // Incoming subscription requests are approved automatically, so the peer's subscribe
        // completes the two-way presence.
        roster.setSubscriptionMode(Roster.SubscriptionMode.accept_all);
        roster.addRosterListener(rosterListener);

        Presence presence = new Presence(Presence.Type.available);
        // Being available before subscribing lets the peer see this user as online.
        connection.sendPacket(presence);

        // TODO instead of directly doing this, we could try an in between,
        // based on the searching list.
        Presence subscribe = new Presence(Presence.Type.subscribe);
        subscribe.setTo(otherUser);
        connection.sendPacket(subscribe);
    }

    /**
     * Create an account on the currently connected server.
     * 
     * @param userName
     *            account name.
     * @param password
     *            account password.
     * @throws XMPPException
     */
    public static void createAccount(String userName, String password) throws XMPPException {
        // Works on a connected but not logged-in connection.
        AccountManager accountManger = connection.getAccountManager();
        accountManger.createAccount(userName, password);
    }

    // TODO use this method to first tell of a user existens befor assuming and
    // maybe just tell him that the user he has picked doesn't exist.
    public static boolean userExists(String user) throws XMPPException {
        boolean exist = false;
        UserSearchManager search = new UserSearchManager(connection);
        // The search service is taken to be at "search." plus the service name, e.g. service
        // "example.org" gives "search.example.org".
        Form searchForm = search.getSearchForm("search." + connection.getServiceName());
        Form answerForm = searchForm.createAnswerForm();
        // Only the Username field is matched, with "search" holding the term.
        answerForm.setAnswer("Username", true);
        answerForm.setAnswer("search", user);
        ReportedData data = search.getSearchResults(answerForm,
                "search." + connection.getServiceName());

        // A null row iterator counts as no match, so the result stays false.
        if (data.getRows() != null)
        {
            Iterator<ReportedData.Row> it = data.getRows();
            exist = it.hasNext();
        }
        return exist;
    }

    public static XMPPConnection getConnection() {
        return connection;
    }
}
