/*
 * Runs a one-to-one chat screen over XMPP, with server calls and push messages doing the
 * matchmaking. onStart restores the saved ids, status and message list from the activity's
 * preferences. It then takes push bundles through MessageMediator and calls init, which registers
 * for GCM, gets a chatter id, connects through OConnector, creates the account once and logs in,
 * all on a background task. Starting a chat calls ChatService and moves status from BUSY to
 * WAITING; a CHAT_START push sets matchId and moves it to CHATTING. Two packet listeners turn XMPP
 * traffic into list rows, typing and delivery marks, and onStop saves state and disconnects.
 */
package net.obritec.rchat.activities;

import android.app.ActionBar;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.obritec.rchat.AppLogger;
import net.obritec.rchat.AppPreferences;
import net.obritec.rchat.ChatMethods;
import net.obritec.rchat.ChatService;
import net.obritec.rchat.FileUploadResult;
import net.obritec.rchat.IMessageReceiver;
import net.obritec.rchat.MessageMediator;
import net.obritec.rchat.R;
import net.obritec.rchat.WebClient;
import net.obritec.rchat.adapters.MessageAdapter;
import net.obritec.rchat.dialogs.ChatOptionsDialog;
import net.obritec.rchat.dialogs.SettingsDialog;
import net.obritec.rchat.lib.utils.CoreUtils;
import net.obritec.rchat.lib.utils.DialogUtils;
import net.obritec.rchat.models.ChatMessage;
import net.obritec.rchat.models.ChatOptions;
import net.obritec.rchat.xmpp.OConnector;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.packet.DefaultPacketExtension;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.json.JSONObject;

/**
 * Receives push bundles through onMessage, as the IMessageReceiver registered with MessageMediator
 * in onStart. It also gets the user's choices back from ChatOptionsDialog through
 * onChatOptionsSelected.
 */
public class ChatActivity extends Activity implements IMessageReceiver, ChatOptionsDialog.Listener {
    private static final String AD_UNIT_ID = "YOUR_AD_UNIT_ID";

    /**
     * Status moves NOT_CHATTING to BUSY while a start or stop call is in flight, then to WAITING
     * once the start is accepted, and to CHATTING on a CHAT_START push. It is saved by constant
     * name, so renaming a constant breaks loading state saved earlier.
     */
    public enum ChatStatus
    {
        NOT_CHATTING,
        BUSY,
        WAITING,
        CHATTING
    }

    // App info
    private static final String DOWNLOAD_URL = "http://files.example/version2";

    // Intent constants
    private static final int GALLERY_REQUEST = 200;
    /**
     * Request codes passed to startActivityForResult and matched in onActivityResult; only the
     * gallery code is ever started here.
     */
    private static final int CAMERA_REQUEST = 100;

    // Image scale factor
    private static final int SCALE_FACTOR = 4;

    // Persistence constants
    public static final String CHAT_OPTIONS = "CHAT_OPTIONS";
    /**
     * Keys into getPreferences(MODE_PRIVATE), the activity's own preferences file; changing a key
     * means values saved under the old key are no longer found.
     */
    public static final String CHATTER_ID = "CHATTER_ID_2";
    public static final String USER_CREATED = "USER_CREATED_2";
    public static final String MATCH_ID = "MATCH_ID_2";
    public static final String MESSAGE_LIST = "MESSAGE_LIST_2";
    public static final String CHAT_ID = "CHAT_ID_2";
    public static final String CHAT_STATE = "CHAT_STATE_2";

    // Menu items
    private MenuItem mnuStartChat;
    private MenuItem mnuStopChat;
    private MenuItem mnuClear;
    private MenuItem mnuSettings;
    private MenuItem mnuFeedback;
    private MenuItem mnuShare;
    private MenuItem mnuSendPicture;
    private MenuItem mnuStatus;

    // Adapters
    private MessageAdapter messageAdapter;

    // Packet listeners
    private PacketReceivingListener packetReceivingListener =
            new PacketReceivingListener();
    /**
     * Created once per activity instance and handed to OConnector.connect by both init and
     * sendMessage, so the same pair handles incoming and outgoing packets after any reconnect.
     */
    private PacketSendingListener packetSendingListener =
            new PacketSendingListener();

    // XMPP info
    private static final String PASSWORD = "XMPP_PASSWORD";

    // Push notifications info
    private static final String PROJECT_NUM = "YOUR_GCM_PROJECT_NUMBER";

    // Web service info
    private static final String UPLOAD_URL =
            DOWNLOAD_URL + "/Upload.ashx";

    // Views
    private ListView lstMessages;
    private Button btnSend;
    private EditText edtMessage;
    private ImageView imgTyping;

    /**
     * Server-assigned id, saved under CHATTER_ID by init; it stays null until the first
     * registration succeeds.
     */
    private String chatterId;
    /**
     * Id of the other person, taken from a CHAT_START push and used to build the XMPP address that
     * every outgoing packet is sent to.
     */
    private String matchId;
    /**
     * Set from a CHAT_START push and set to -1 when a chat ends; loadState gives 0 when nothing
     * was saved.
     */
    private int chatId;
    /**
     * Never null after loadState, which saveState relies on when it calls toString.
     */
    private ChatStatus status;
    /**
     * List position of the row last long-pressed, recorded in onCreateContextMenu and read back in
     * onContextItemSelected.
     */
    private int lastSelection;
    /**
     * Stays false until onCreateOptionsMenu has found the menu items, so updateUIState does not
     * touch null items before then.
     */
    private boolean isMenuLoaded;
    /**
     * Picture picked in the gallery; init's background task sends it only after connect and login
     * succeed, then clears it.
     */
    private Uri pendingPictureUri;
    private ArrayList<ChatMessage> messageList;
    /**
     * Written on init's background thread and read inside updateUIState's UI runnable; while true,
     * most menu items are hidden.
     */
    private boolean isConnecting;
    private AdView adView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set locale
        AppPreferences prefs =
                AppPreferences.load(ChatActivity.this);
        // Applied before setContentView so the inflated layout and its strings resolve in the
        // saved language.
        setLocale(prefs.getLanguage());

        setContentView(R.layout.activity_chat);

        // Configure the action bar
        getOverflowMenu();
        // The title is set but then hidden by setDisplayShowTitleEnabled(false).
        getActionBar().setTitle(getString(R.string.app_title));
        getActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        getActionBar().setDisplayShowTitleEnabled(false);

        // Attach views to object
        attachViews();

        // Banner ad
        adView = new AdView(this);
        // The banner is added into the adContainer frame by code, and the pause, resume and
        // destroy calls below follow the activity's lifecycle.
        adView.setAdUnitId(AD_UNIT_ID);
        adView.setAdSize(AdSize.BANNER);
        FrameLayout layout = (FrameLayout)findViewById(R.id.adContainer);
        layout.addView(adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Analytics start and stop are paired with onStart and onStop.
        EasyTracker.getInstance().activityStart(this);

        // Load previous chat state
        loadState();
        // loadState assigns messageList only when saved JSON exists, so on a first run the list is
        // still null here and an empty one is made.
        if (messageList == null) {
            messageList = new ArrayList<ChatMessage>();
        }
        // The adapter is rebuilt on every start because loadState may have replaced messageList
        // with a new object.
        messageAdapter = new MessageAdapter(this, messageList);
        lstMessages.setAdapter(messageAdapter);

        // Registering the receiver comes before draining the queue. Bundles that arrived while the
        // activity was stopped are replayed here, after the adapter exists, because
        // processGCMMessage adds rows to the list.
        MessageMediator.getInstance().setReceiver(this);

        List<Bundle> pendingMessages =
                MessageMediator.getInstance().pullMessages();
        for (Bundle b : pendingMessages) {
            processGCMMessage(b);
        }

        // BUSY means a start or stop call was running when state was saved; its answer is lost
        // with the old task, so the status falls back to NOT_CHATTING.
        if (status == ChatStatus.BUSY)
        {
            status = ChatStatus.NOT_CHATTING;
        }

        // Connecting comes last, after the status is settled, because init's updateUIState reads
        // the status.
        init();
    }

    @Override
    protected void onPause() {
        // The ad view is paused before the superclass call, mirroring onResume, where it resumes
        // after.
        adView.pause();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        adView.resume();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Detaching first means pushes arriving from now on queue in MessageMediator until the
        // next onStart pulls them.
        EasyTracker.getInstance().activityStop(this);

        // Detach the receiver
        MessageMediator.getInstance().setReceiver(null);

        // Save chat state
        saveState();

        // Disconnect if connected
        try {
            if (OConnector.getConnection() != null &&
                    OConnector.getConnection().isConnected()) {
                // The connection is dropped on every stop, and init reconnects on the next start.
                OConnector.disconnect();
            }
        } catch (Exception ex) {
            Log.e("RCHAT", "Error", ex);
        }
    }

    @Override
    protected void onDestroy() {
        // Disconnect if connected
        try {
            // Runs the same guarded disconnect as onStop; the null and isConnected check keeps it
            // from acting on a connection that is already closed.
            if (OConnector.getConnection() != null &&
                    OConnector.getConnection().isConnected()) {
                OConnector.disconnect();
            }
        } catch (Exception ex) {
            Log.e("RCHAT", "Error", ex);
        }

        adView.destroy();

        super.onDestroy();


    }

    /*
     * Find views inside the layout
     */
    private void attachViews() {

        // Find list items
        lstMessages = (ListView) findViewById(R.id.lstMessages);

        // Removing the divider lets message rows sit flush against each other.
        lstMessages.setDivider(null);
        lstMessages.setDividerHeight(0);

        // Register item context menu
        registerForContextMenu(lstMessages);

        // Send button
        btnSend = (Button) findViewById(R.id.btnSend);

        // Sending is wired to the button only; the text field has no send action of its own.
        btnSend.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                sendMessage();
            }

        });
        edtMessage = (EditText) findViewById(R.id.edtMessage);
        // Both stay disabled until updateUIState enables them for CHATTING.
        btnSend.setEnabled(false);
        edtMessage.setEnabled(false);
        imgTyping = (ImageView) findViewById(R.id.imgTyping);
        // Hidden until the other side reports that it is composing.
        imgTyping.setVisibility(View.GONE);
        // Every text change sends a chat packet carrying a state extension in the namespace
        // PacketReceivingListener reads. Composing is true while the field has text and false once
        // it is empty, which includes the setText("") after a send. Failures such as a missing
        // connection are only logged.
        edtMessage.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(
                    CharSequence s, int start, int before, int count) {
                try {
                    DefaultPacketExtension extension =
                            new DefaultPacketExtension(
                                    "state", "jabber:state:event");
                    if (s.length() > 0) {
                        extension.setValue("composing", "true");
                    } else {
                        extension.setValue("composing", "false");
                    }
                    Message message = new Message();
                    message.setType(Message.Type.chat);
                    message.addExtension(extension);
                    message.setFrom(getMyGID());
                    message.setTo(getMatchGID());
                    // The typing packet has no body, so on the other side it takes the extension
                    // branch and never becomes a message row.
                    OConnector.getConnection().sendPacket(message);
                } catch (Exception ex) {
                    Log.e("RCHAT", "Error", ex);
                }
            }

            @Override
            public void beforeTextChanged(
                    CharSequence s, int start, int count, int after) { }

            @Override
            public void afterTextChanged(Editable s) { }

        });


    }

    /*
     * Connect to chat server
     */
    private void init() {
        // The steps run in a fixed order: GCM registration first because register needs regId,
        // then the chatter id because the account id comes from it, then connect before
        // createAccount and login. Any exception skips the rest and makes the result false.
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                Boolean result = false;
                try {
                    // Set on the background thread; updateUIState posts the menu change to the UI
                    // thread.
                    isConnecting = true;

                    updateUIState();

                    // Initialize GCM
                    Context context = ChatActivity.this;
                    String regId = null;
                    regId = ChatMethods.initGCM(context, PROJECT_NUM);

                    // Retrieve previously assigned chatterId
                    chatterId = ChatActivity.this
                            .getPreferences(MODE_PRIVATE)
                            .getString(CHATTER_ID, null);
                    // First run only: the server returns a chatter id for this GCM registration,
                    // and saving it means later launches skip registration.
                    if (chatterId == null) {
                        chatterId = "";

                        // Register with GCM
                        chatterId = ChatMethods.register(
                                context, chatterId, regId);
                        ChatActivity.this
                                .getPreferences(MODE_PRIVATE)
                                .edit()
                                .putString(CHATTER_ID, chatterId)
                                .commit();
                    }

                    // Connect
                    boolean isConnected =
                            OConnector.getConnection() != null &&
                                    OConnector.getConnection().isConnected();
                    // Connect only when there is no live connection, so a connection that survived
                    // is reused.
                    if (!isConnected) {
                        OConnector.connect(context,
                                packetReceivingListener, packetSendingListener);
                    }

                    // Ensure a user exists on chat server
                    boolean userCreated = ChatActivity.this
                            .getPreferences(MODE_PRIVATE)
                            .getBoolean(USER_CREATED, false);

                    // Create user
                    String id = getUserId(chatterId);
                    // The USER_CREATED flag is set only after createAccount returns, so a failed
                    // creation is retried on the next init.
                    if (!userCreated) {
                        OConnector.createAccount(id, getPassword());
                        ChatActivity.this
                                .getPreferences(MODE_PRIVATE)
                                .edit()
                                .putBoolean(USER_CREATED, true).commit();
                    }

                    // Login
                    boolean isParentAuthenticated =
                            OConnector.getConnection() != null &&
                                    OConnector.getConnection().isAuthenticated();
                    boolean isAuthenticated = isParentAuthenticated;
                    // Login is skipped when the connection is already authenticated.
                    if (!isAuthenticated) {
                        OConnector.getConnection().login(id, getPassword());
                    }
                    // Success is recorded before the pending picture is handled; sendPicture runs
                    // its own task and reports its failures on the picture's row.
                    result = true;

                    if (pendingPictureUri != null) {
                        sendPicture(pendingPictureUri);
                        pendingPictureUri = null;
                    }
                } catch (Exception ex) {
                    Log.e("RCHAT", "ERROR", ex);
                }
                return result;
            }

            @Override
            protected void onPostExecute(Boolean checked) {
                try
                {
                    // onPostExecute runs on the UI thread, so the connecting state is cleared and
                    // the menu restored whether or not the connection worked.
                    isConnecting = false;
                    updateUIState();

                    // False covers any exception in the background steps, from GCM registration
                    // through login.
                    if (!checked) {
                        DialogUtils.showErrorMessage(
                                ChatActivity.this,
                                getString(R.string.connection_failed));
                    }
                }
                catch (Exception ex)
                {
                    Log.e("RCHAT", "Error", ex);
                }
            }
        }.execute(null, null, null);
    }

    /**
     * Drops hyphens and prefixes "u"; for example "ab-12-cd" becomes "uab12cd", and null stays
     * null.
     */
    private String getUserId(String chatterId) {
        return (chatterId == null) ? null :
                "u" + chatterId.replace("-", "");
    }

    /*
     * The chat account's password, made once for this installation
     */
    private String getPassword() {
        // Made once per installation as a random UUID and stored, so createAccount and every later
        // login use the same value.
        String password = getPreferences(MODE_PRIVATE).getString(PASSWORD, null);
        if (password == null) {
            password = UUID.randomUUID().toString();
            getPreferences(MODE_PRIVATE).edit().putString(PASSWORD, password).commit();
        }
        return password;
    }

    private String getMyGID() {
        return getUserId(chatterId) + "@vps";
    }

    /**
     * Built the same way from matchId, which a CHAT_START push sets.
     */
    private String getMatchGID() {
        return getUserId(matchId) + "@vps";
    }

    /*
     * Sets the locale for this activity context
     */
    public void setLocale(String lang) {

        // Sets both the JVM default locale and the base context's resource configuration, so later
        // getString calls use the chosen language.
        Locale myLocale = new Locale(lang);
        Locale.setDefault(myLocale);
        Configuration config = new Configuration();
        config.locale = myLocale;
        getBaseContext().getResources()
                .updateConfiguration(
                        config,
                        getBaseContext().getResources().getDisplayMetrics());

    }

    /*
     * Forces the overflow menu
     */
    private void getOverflowMenu() {
        try {
            // Sets the private static sHasPermanentMenuKey flag to false through reflection, so
            // the action bar shows its overflow menu on devices with a hardware menu key.
            ViewConfiguration config = ViewConfiguration.get(this);
            Field menuKeyField = ViewConfiguration.class
                    .getDeclaredField("sHasPermanentMenuKey");
            // getDeclaredField throws instead of returning null when the field is absent, so that
            // case ends in the catch below.
            if (menuKeyField != null) {
                menuKeyField.setAccessible(true);
                menuKeyField.setBoolean(config, false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /*
     * Save chat state to preferences
     */
    private void saveState() {
        // Chat id, match id, status and message list go out in one commit; chatterId is not
        // written here because init saves it as soon as it is assigned.
        SharedPreferences.Editor editor =
                getPreferences(MODE_PRIVATE).edit();

        editor.putInt(CHAT_ID, chatId);
        editor.putString(MATCH_ID, matchId);
        // toString yields the constant name, which ChatStatus.valueOf in loadState parses back.
        editor.putString(CHAT_STATE, status.toString());

        Gson gson = new Gson();
        // The whole list is stored as a single JSON string and read back by loadState through Gson
        // with a matching TypeToken.
        String json = gson.toJson(messageList);
        editor.putString(MESSAGE_LIST, json);

        editor.commit();
    }

    /*
     * Load chat state from preferences
     */
    private void loadState() {
        chatterId =
                getPreferences(MODE_PRIVATE).getString(CHATTER_ID, null);
        matchId =
                getPreferences(MODE_PRIVATE).getString(MATCH_ID, null);
        chatId =
                getPreferences(MODE_PRIVATE).getInt(CHAT_ID, 0);
        // Defaults to NOT_CHATTING when nothing is saved; a stored name that matches no constant
        // makes valueOf throw IllegalArgumentException.
        status = ChatStatus.valueOf(
                getPreferences(MODE_PRIVATE).getString(
                        CHAT_STATE, ChatStatus.NOT_CHATTING.toString()));

        Gson gson = new Gson();
        String json = getPreferences(MODE_PRIVATE).getString(MESSAGE_LIST, null);
        // With no saved list, messageList keeps whatever it held, and onStart replaces a null with
        // an empty list.
        if (json != null) {
            // The TypeToken keeps the generic element type so Gson builds ChatMessage objects
            // rather than plain maps.
            Type type = new TypeToken<ArrayList<ChatMessage>>() {
            }.getType();
            messageList = gson.fromJson(json, type);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.mnu_chat, menu);
        mnuStartChat = menu.findItem(R.id.mnuStartChat);
        mnuStopChat = menu.findItem(R.id.mnuStopChat);
        mnuClear = menu.findItem(R.id.mnuClear);
        mnuSettings = menu.findItem(R.id.mnuSettings);
        mnuFeedback = menu.findItem(R.id.mnuFeedback);
        mnuShare = menu.findItem(R.id.mnuShare);
        mnuSendPicture = menu.findItem(R.id.mnuSendPicture);
        mnuStatus = menu.findItem(R.id.mnuStatus);
        // The status item is hidden until setStatus(String, boolean) is given a text.
        mnuStatus.setVisible(false);
        // The flag is set before updateUIState so the current status is applied to the items just
        // found.
        isMenuLoaded = true;
        updateUIState();
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Start chat
        int id = item.getItemId();
        if (id == R.id.mnuStartChat) {
            showChatOptions();
        } else if (id == R.id.mnuStopChat) {
            // Stop chat
            stopChat();
        } else if (id == R.id.mnuClear) {
            // Clear chat
            messageList.clear();
            // Only the list in memory is emptied; the stored copy changes when saveState runs in
            // onStop.
            messageAdapter.notifyDataSetChanged();
        } else if (id == R.id.mnuSettings) {
            // Show settings dialog
            showSettingsDialog();
        } else if (item.getItemId() == R.id.mnuFeedback) {
            // Email feedback
            CoreUtils.email(this, "support@chat-app.example", "FM (Support)");
        } else if (item.getItemId() == R.id.mnuShare) {
            // Share
            CoreUtils.share(this,
                    getString(R.string.share_title),
                    getString(R.string.share_subject),
                    getString(R.string.share_content));
        } else if (item.getItemId() == R.id.mnuSendPicture) {
            // Send picture
            startGallery();
        }
        // Every item is reported as handled, including ids not matched above.
        return true;
    }

    /*
     * Process GCM message
     */
    @Override
    public void onMessage(final Bundle message) {
        // Posted to the UI thread because processGCMMessage changes the status, the menu and the
        // message list.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                processGCMMessage(message);
            }
        });
    }

    private void showSettingsDialog() {
        SettingsDialog settingsDialog = new SettingsDialog();
        settingsDialog.show(getFragmentManager(), null);
    }

    /**
     * Public overload that changes the chat status; the private overload below only sets the text
     * of the status item in the action bar.
     */
    public void setStatus(ChatStatus stat) {
        status = stat;
        updateUIState();
    }

    private void setStatus(String text, boolean showProgress) {
        // mnuStatus is null until the menu is created, and the call is then ignored; a null text
        // hides the item.
        if (mnuStatus != null) {
            if (text == null) {
                mnuStatus.setVisible(false);
            } else {
                mnuStatus.setVisible(true);

                // The item's action view holds the txtStatus label and the progressBar spinner
                // that are filled in below.
                View v = mnuStatus.getActionView();

                TextView txtStatus =
                        (TextView) v.findViewById(R.id.txtStatus);
                ProgressBar progressBar =
                        (ProgressBar) v.findViewById(R.id.progressBar);

                txtStatus.setText(text);
                if (showProgress) {
                    progressBar.setVisibility(View.VISIBLE);
                } else {
                    progressBar.setVisibility(View.GONE);
                }
            }
        }

    }

    private void updateUIState()
    {
        // Does nothing before the menu exists; the menu's own call to updateUIState applies the
        // state later.
        if (isMenuLoaded) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // While connecting, every item but the status is hidden and "Connecting" shows
                    // with a spinner.
                    if (isConnecting) {
                        setStatus("Connecting", true);

                        mnuStartChat.setVisible(false);
                        mnuStopChat.setVisible(false);
                        mnuClear.setVisible(false);
                        mnuSettings.setVisible(false);
                        mnuFeedback.setVisible(false);
                        mnuShare.setVisible(false);
                        mnuSendPicture.setVisible(false);
                    }
                    else {
                        setStatus(null, false);

                        mnuStartChat.setVisible(true);
                        mnuStopChat.setVisible(true);
                        mnuClear.setVisible(true);
                        mnuSettings.setVisible(true);
                        mnuFeedback.setVisible(true);
                        mnuShare.setVisible(true);
                        mnuSendPicture.setVisible(true);
                    }

                    // These enable rules follow the status alone. For example, WAITING disables
                    // send, the text field, start and pictures but keeps stop enabled; BUSY
                    // disables all five.
                    btnSend.setEnabled(status == ChatStatus.CHATTING);
                    edtMessage.setEnabled(status == ChatStatus.CHATTING);
                    mnuStartChat.setEnabled(status == ChatStatus.NOT_CHATTING);
                    mnuStopChat.setEnabled(status == ChatStatus.CHATTING || status == ChatStatus.WAITING);
                    mnuSendPicture.setEnabled(status == ChatStatus.CHATTING);
                }
            });
        }
    }


    /*
     * Send message
     */
    private void sendMessage() {

        String body = edtMessage.getText().toString();
        // Empty input is ignored, so no row is added and no packet goes out.
        if (body.length() == 0) {
            return;
        }

        try {
            // Connect if disconnected
            boolean isConnected =
                    OConnector.getConnection() != null &&
                            OConnector.getConnection().isConnected();
            // Reconnects on the calling thread with the same steps as init, without GCM
            // registration. Here login always follows a fresh connect.
            if (!isConnected) {
                OConnector.connect(
                        ChatActivity.this,
                        packetReceivingListener,
                        packetSendingListener
                );

                // Ensure a user exists on chat server
                boolean userCreated = getPreferences(MODE_PRIVATE)
                        .getBoolean(USER_CREATED, false);

                // Create user
                String id = getUserId(chatterId);
                if (!userCreated) {
                    OConnector.createAccount(id, getPassword());
                    getPreferences(MODE_PRIVATE)
                            .edit()
                            .putBoolean(USER_CREATED, true).commit();
                }

                OConnector.getConnection().login(id, getPassword());
            }

            // The receiver treats any content-type other than "image" as text.
            Message message = new Message();
            message.setProperty("content-type", "text");
            message.setBody(body);
            message.setType(Message.Type.chat);
            message.setFrom(getMyGID());
            message.setTo(getMatchGID());
            final ChatMessage vm = new ChatMessage();
            // The row takes the packet id so PacketSendingListener and incoming delivery receipts
            // can find it through findMessageById.
            vm.setId(message.getPacketID());
            vm.setText(body);
            vm.setDeliveryStatus(getString(R.string.sending));
            vm.setSource(ChatMessage.Source.FROM_ME);
            // Called on the UI thread, runOnUiThread runs the add at once, so the row is in the
            // list before sendPacket returns.
            addMessage(vm);
            OConnector.getConnection().sendPacket(message);
            // The row shows "sending" only until sendPacket returns.
            vm.setDeliveryStatus(getString(R.string.sent));
            messageAdapter.notifyDataSetChanged();
            edtMessage.setText("");
            // The same text is also sent for matchId through ChatService on a background task,
            // apart from the XMPP packet.
            sendGCMMessage(body);
        } catch (Exception ex) {
            Log.e("RCHAT", "Error", ex);
        }
    }

    private void sendGCMMessage(final String body) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                try {
                    // Prepare service
                    ChatService chatService = new ChatService();

                    // Call service
                    JSONObject jo =
                            chatService.SendMessage(matchId, body);

                    jo.toString();
                } catch (Exception ex) {
                    Log.e("RCHAT", "ERROR", ex);
                }
                return null;
            }

        }.execute(null, null, null);
    }

    /*
     * Add message to the UI
     */
    private void addMessage(final ChatMessage message) {
        // Adds on the UI thread, refreshes, then posts the scroll so it runs after the list has
        // taken in the new row; with 5 rows it selects position 4.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                messageList.add(message);
                messageAdapter.notifyDataSetChanged();
                lstMessages.post(new Runnable() {
                    @Override
                    public void run() {
                        lstMessages.setSelection(
                                messageAdapter.getCount() - 1);
                    }
                });
            }
        });
    }

    /*
     * Gallery & camera for sending a new picture
     */
    private void startGallery() {
        // Picks any image through ACTION_GET_CONTENT; the result comes back to onActivityResult
        // under GALLERY_REQUEST.
        Intent i = new Intent(Intent.ACTION_GET_CONTENT);
        i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        i.setType("image/*");
        startActivityForResult(i, GALLERY_REQUEST);
    }

    @Override
    public void onActivityResult(
        int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The camera code is matched but its result is ignored.
        switch (requestCode) {
            case CAMERA_REQUEST:
                break;
            case GALLERY_REQUEST:
                if (resultCode == Activity.RESULT_OK) {
                    try {
                        // Only the URI is stored here; init's background task sends it after
                        // reconnecting.
                        pendingPictureUri = data.getData();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
                break;
        }
    }

    private byte[] getBytes(Bitmap bitmap) {
        ByteArrayOutputStream bstream = new ByteArrayOutputStream();
        // JPEG at quality 10 keeps the byte array small enough to travel inside an XMPP packet
        // property.
        bitmap.compress(
                Bitmap.CompressFormat.JPEG, 10, bstream);
        byte[] byteArray = bstream.toByteArray();
        return byteArray;
    }

    /**
     * Scales so the longer side becomes 100 pixels and the shorter keeps the aspect ratio. For
     * 400x300 the ratio is 1.333 and the height is (int)(100/1.333)=75, giving 100x75; for 300x600
     * the ratio is 2, giving 50x100.
     */
    private Bitmap createThumb(Bitmap bitmap) {
        final int maxSize = 100;
        float fwidth = bitmap.getWidth();
        float fheight = bitmap.getHeight();
        float ratio = Math.max(fwidth, fheight) / Math.min(fwidth, fheight);
        Bitmap sbitmap;
        // Square images take the else branch with ratio 1 and become 100x100.
        if (fwidth > fheight) {
            int h = (int)((float)maxSize / ratio);
            sbitmap = Bitmap.createScaledBitmap(bitmap, maxSize, h, false);
        }
        else {
            int w = (int)((float)maxSize / ratio);
            sbitmap = Bitmap.createScaledBitmap(bitmap, w, maxSize, false);
        }
        return sbitmap;
    }

    /**
     * Decodes the picked image into a thumbnail, shows it as a sending row and uploads the
     * original file. On success it sends an XMPP packet with the thumbnail bytes and the download
     * URL; any exception, a failed upload included, marks the row failed.
     */
    private void sendPicture(final Uri uri) throws FileNotFoundException {
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                Boolean result = false;
                final ChatMessage chatMessage = new ChatMessage();
                try {
                    InputStream stream1 = getContentResolver().openInputStream(uri);
                    Bitmap bitmap = BitmapFactory.decodeStream(stream1);
                    // The first stream is used up by decoding, so the upload below opens a second
                    // one.
                    stream1.close();

                    Bitmap thumbBitmap = createThumb(bitmap);
                    // The full bitmap is freed as soon as the thumbnail exists; the thumbnail is
                    // kept until its bytes go into the packet.
                    bitmap.recycle();

                    chatMessage.setBitmap(getBytes(thumbBitmap));
                    chatMessage.setType(ChatMessage.Type.IMAGE);
                    chatMessage.setDeliveryStatus(getString(R.string.sending));
                    chatMessage.setSource(ChatMessage.Source.FROM_ME);
                    String uriString = uri.toString();
                    chatMessage.setFileUrl(uriString);
                    // The row is shown before the upload starts, so the sender sees the thumbnail
                    // while it is sending.
                    addMessage(chatMessage);

                    InputStream stream2 = getContentResolver().openInputStream(uri);
                    FileUploadResult fileUploadResult =
                            WebClient.uploadFile(UPLOAD_URL + "?ext=png", stream2);
                    if (fileUploadResult.isSuccess) {
                        String body = getString(R.string.picture_message_please_update);
                        Message message = new Message();
                        message.setBody(body);
                        message.setProperty("content-type", "image");
                        // fileUploadResult.data is put after the uploaded_files path; the
                        // receiver's downloadPicture accepts only URLs with this prefix.
                        String url = DOWNLOAD_URL + "/uploaded_files/" + fileUploadResult.data;
                        // The thumbnail is compressed again for the packet property and then
                        // freed.
                        message.setProperty("image-bytes", getBytes(thumbBitmap));
                        thumbBitmap.recycle();
                        message.setProperty("image-url", url);

                        message.setType(Message.Type.chat);
                        message.setFrom(getMyGID());
                        message.setTo(getMatchGID());

                        OConnector.getConnection().sendPacket(message);
                        // The row takes the packet id only after sending, since the id is read
                        // from the packet once sendPacket returns.
                        chatMessage.setId(message.getPacketID());
                        chatMessage.setDeliveryStatus(getString(R.string.sent));
                        // The row was changed on the background thread, so the refresh is posted
                        // to the UI thread.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                messageAdapter.notifyDataSetChanged();
                            }
                        });
                        sendGCMMessage(getString(R.string.new_picture_received));
                    } else {
                        // A failed upload is thrown so it takes the same failure path as any other
                        // exception.
                        throw new Exception("upload failed");
                    }
                } catch (Exception ex) {
                    Log.e("RCHAT", "ERROR", ex);
                    chatMessage.setDeliveryStatus(getString(R.string.failed));
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            messageAdapter.notifyDataSetChanged();
                        }
                    });
                }
                return result;
            }
        }.execute(null, null, null);

    }



    /**
     * Divides each side by SCALE_FACTOR; 800x600 becomes 200x150.
     */
    private Bitmap scaleBitmap(Bitmap bitmap) {
        int width = bitmap.getWidth() / SCALE_FACTOR;
        int height = bitmap.getHeight() / SCALE_FACTOR;
        Bitmap sbitmap = Bitmap.createScaledBitmap(bitmap, width, height, false);
        return sbitmap;
    }

    /*
     * Ask user for options before creating chat room
     */
    private void showChatOptions() {
        // The last options chosen are read back from JSON to prefill the dialog; it gets null when
        // none were ever saved.
        String json = getPreferences(MODE_PRIVATE).getString(CHAT_OPTIONS, null);
        ChatOptions savedOptions = null;
        if (json != null) {
            savedOptions = (new Gson()).fromJson(json, ChatOptions.class);
        }
        ChatOptionsDialog chatOptionsDialog = new ChatOptionsDialog(savedOptions, this);
        chatOptionsDialog.show(getFragmentManager(), null);
    }

    @Override
    public void onChatOptionsSelected(final ChatOptions options) {

        // Options are saved before the chat starts, so the next dialog opens with them.
        String json = (new Gson()).toJson(options);
        getPreferences(MODE_PRIVATE).edit().putString(CHAT_OPTIONS, json).commit();

        startChat(options);
    }

    private void startChat(final ChatOptions options) {
        // BUSY disables start, stop and sending while the server call runs.
        setStatus(ChatStatus.BUSY);
        // The same info row is later given its outcome text in onPostExecute rather than adding a
        // new row.
        final ChatMessage message = ChatMessage.createInfoMessage(getString(R.string.starting_chat));
        addMessage(message);
        new AsyncTask<Void, Void, JSONObject>() {
            @Override
            protected JSONObject doInBackground(Void... params) {
                JSONObject result = null;
                try {
                    // Prepare service
                    ChatService chatService = new ChatService();

                    // chatterId is null until init finishes registering, and the start then fails
                    // as a server error.
                    if (chatterId == null) {
                        throw new Exception("No chatter id");
                    }

                    // Call service
                    result = chatService.StartChat(
                            chatterId,
                            options.country,
                            options.female,
                            options.seekingCountry,
                            options.seekingFemale);

                } catch (Exception ex) {
                    Log.e("RCHAT", "ERROR", ex);
                }
                return result;
            }

            @Override
            protected void onPostExecute(JSONObject jo) {
                try {
                    // The CHAT_START push may arrive before this response; in that case CHATTING
                    // is kept and not lowered to WAITING.
                    if (jo != null && jo.getBoolean("Successful")) {
                        if (status != ChatStatus.CHATTING) {
                            setStatus(ChatStatus.WAITING);
                        }
                        message.setText(getString(R.string.waiting_for_match));
                        messageAdapter.notifyDataSetChanged();
                    } else {
                        setStatus(ChatStatus.NOT_CHATTING);
                        message.setText(getString(R.string.server_error));
                        messageAdapter.notifyDataSetChanged();
                    }
                } catch (Exception ex) {
                    Log.e("RCHAT", "Error", ex);
                }
            }

        }.execute(null, null, null);
    }

    private void stopChat() {
        // Kept so a failed stop can put the status back as it was.
        ChatStatus oldStatus = status;
        setStatus(ChatStatus.BUSY);
        final ChatMessage message = ChatMessage.createInfoMessage(getString(R.string.stopping_chat));
        addMessage(message);
        new AsyncTask<Void, Void, JSONObject>() {
            @Override
            protected JSONObject doInBackground(Void... params) {
                JSONObject result = null;
                try {
                    // Prepare service
                    ChatService chatService = new ChatService();

                    // Call service
                    result = chatService.EndChat(chatterId, 0);

                } catch (Exception ex) {
                    Log.e("RCHAT", "ERROR", ex);
                }
                return result;
            }

            @Override
            protected void onPostExecute(JSONObject jo) {
                try {
                    if (jo != null && jo.getBoolean("Successful")) {
                        // -1 marks that no chat is active.
                        chatId = -1;
                        setStatus(ChatStatus.NOT_CHATTING);
                        message.setText(getString(R.string.chat_stopped));
                        messageAdapter.notifyDataSetChanged();
                        imgTyping.setVisibility(View.GONE);
                    } else {
                        // On failure the earlier status comes back, so stop stays enabled if the
                        // chat was running.
                        setStatus(oldStatus);
                        message.setText(getString(R.string.server_error));
                        messageAdapter.notifyDataSetChanged();
                    }
                } catch (Exception ex) {
                    Log.e("RCHAT", "Error", ex);
                }
            }
        }.execute(null, null, null);
    }

    /*
     * Process a push notification
     */
    private void processGCMMessage(Bundle bundle) {
        // CHAT_START must carry CHAT_ID as a decimal integer string, since parseInt throws
        // otherwise, and a MATCH_ID; any ID other than the two handled here is ignored.
        String id = bundle.getString("ID");
        if (id.equals("CHAT_START")) {
            chatId = Integer.parseInt(bundle.getString("CHAT_ID"));
            matchId = bundle.getString("MATCH_ID");
            // The status changes before the info rows are added, so sending is enabled as the
            // match notice appears.
            setStatus(ChatStatus.CHATTING);
            addMessage(ChatMessage.createInfoMessage(getString(R.string.match_found)));
            addMessage(ChatMessage.createInfoMessage(getString(R.string.start_conversation)));
        } else if (id.equals("CHAT_END")) {
            // The other side ended the chat; this mirrors a successful local stopChat.
            chatId = -1;
            setStatus(ChatStatus.NOT_CHATTING);
            ChatMessage message = ChatMessage.createInfoMessage(getString(R.string.chat_ended_by_other_person));
            addMessage(message);
        }
    }

    /**
     * Linear search that returns the first row whose id equals the given one, or null; the id must
     * not be null because equals is called on it.
     */
    private ChatMessage findMessageById(String id) {
        for (int i = 0; i < messageList.size(); i++) {
            ChatMessage message = messageList.get(i);
            if (id.equals(message.getId())) {
                return message;
            }
        }
        return null;
    }

    /**
     * Sends a receipt with delivered=true and the message id, which the sender's
     * PacketReceivingListener uses to mark that row as delivered.
     */
    private void sendDeliveryPacket(String id) {
        try {
            DefaultPacketExtension extension =
                    new DefaultPacketExtension(
                            "state", "jabber:state:event");
            extension.setValue("delivered", "true");
            extension.setValue("message_id", id);

            org.jivesoftware.smack.packet.Message message =
                    new org.jivesoftware.smack.packet.Message();
            message.setType(org.jivesoftware.smack.packet.Message.Type.chat);
            message.addExtension(extension);
            message.setFrom(getMyGID());
            message.setTo(getMatchGID());
            OConnector.getConnection().sendPacket(message);
        } catch (Exception ex) {
            Log.e("RCHAT", "Error", ex);
        }
    }





        /**
         * Watches outgoing packets. Only chat messages without a state extension are real
         * messages, and the matching row is marked "Sent"; typing and receipt packets are skipped.
         */
        public class PacketSendingListener implements PacketListener {
        @Override
        public void processPacket(Packet packet) {

            if (packet instanceof org.jivesoftware.smack.packet.Message) {
                Message m = (Message) packet;
                if (m.getType() == Message.Type.chat) {
                    org.jivesoftware.smack.packet.PacketExtension packetExtension = m
                            .getExtension("state", "jabber:state:event");
                    // Ids are matched against row ids, which sendMessage sets from the packet id.
                    if (packetExtension == null) {
                        final ChatMessage vm = findMessageById(m.getPacketID());
                        if (vm != null) {
                            vm.setDeliveryStatus("Sent");
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    messageAdapter.notifyDataSetChanged();
                                }
                            });
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles incoming chat packets: those with a state extension carry typing and delivery
     * signals, and any other becomes a new row followed by a receipt.
     */
    public class PacketReceivingListener implements PacketListener {

        @Override
        public void processPacket(final Packet packet) {
            if (packet instanceof org.jivesoftware.smack.packet.Message) {
                Message m = (Message) packet;
                if (m.getType() == Message.Type.chat) {
                    org.jivesoftware.smack.packet.PacketExtension packetExtension = m
                            .getExtension("state", "jabber:state:event");
                    if (packetExtension != null) {
                        DefaultPacketExtension pe = (DefaultPacketExtension) packetExtension;

                        // Typing indicator
                        String composingValue = pe.getValue("composing");
                        // Any value other than "true", an absent one included, hides the
                        // indicator; so a receipt, which has no composing value, also hides it.
                        if ("true".equals(composingValue)) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    imgTyping.setVisibility(View.VISIBLE);
                                }
                            });
                        } else {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    imgTyping.setVisibility(View.GONE);
                                }
                            });
                        }

                        // Delivery indicator
                        String deliveryValue = pe.getValue("delivered");
                        // The receipt's message_id is the id of one of this side's rows, which is
                        // then marked delivered.
                        if ("true".equals(deliveryValue)) {
                            String id = pe.getValue("message_id");
                            ChatMessage vm = findMessageById(id);
                            if (vm != null) {
                                vm.setDeliveryStatus(getString(R.string.delivered));
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        messageAdapter.notifyDataSetChanged();
                                    }
                                });
                            }
                        }
                    } else {
                        String body = m.getBody();
                        final ChatMessage cm = new ChatMessage();
                        cm.setSource(ChatMessage.Source.FROM_ANO);
                        // Image packets need an image-url; the thumbnail bytes are optional.
                        if ("image".equals(m.getProperty("content-type"))) {
                            try {
                                // Without a URL the packet is dropped: no row is added and no
                                // receipt is sent.
                                if (m.getProperty("image-url") == null) {
                                    return;
                                }
                                final String url = (String)m.getProperty("image-url");
                                if (m.getProperty("image-bytes") != null) {
                                    byte[] bytes = (byte[])(byte[])m.getProperty("image-bytes");
                                    cm.setBitmap(bytes);
                                }
                                cm.setId(packet.getPacketID());
                                cm.setText(null);
                                cm.setDeliveryStatus(getString(R.string.receiving));
                                // The download runs on its own thread, while the row is added
                                // below at once with the receiving status.
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        final String filePath =
                                                downloadPicture(url, cm);
                                        // A null path means the download was refused or failed,
                                        // and the row is marked failed.
                                        if (filePath != null) {
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    File file = new File(filePath);
                                                    Uri uri = Uri.fromFile(file);
                                                    cm.setFileUrl(uri.toString());
                                                    cm.setDeliveryStatus(getString(R.string.received));
                                                    messageAdapter.notifyDataSetChanged();
                                                }
                                            });
                                        } else {
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    cm.setDeliveryStatus(getString(R.string.failed));
                                                    messageAdapter.notifyDataSetChanged();
                                                }
                                            });
                                        }
                                    }
                                }).start();
                            } catch (Exception e) {
                                AppLogger.log(e);
                            }
                        } else {
                            // Text rows carry no delivery status.
                            cm.setId(packet.getPacketID());
                            cm.setDeliveryStatus(null);
                            cm.setText(body);
                        }
                        // The receipt uses the incoming packet id, which the sender set as its own
                        // row id.
                        addMessage(cm);
                        sendDeliveryPacket(packet.getPacketID());
                    }
                }
            }
        }
    }

    /**
     * Needs mounted external storage and saves the picture under a fixed folder, named by the part
     * of the URL after its last slash; for ".../uploaded_files/abc.png" that is "abc.png". It
     * returns the local path on success and null otherwise.
     */
    private String downloadPicture(String url, final ChatMessage message) {
        String result = null;
        String state = Environment.getExternalStorageState();
        // With no storage the row is marked failed here, and the null result makes the caller mark
        // it failed as well.
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    message.setDeliveryStatus(getString(R.string.failed));
                    messageAdapter.notifyDataSetChanged();
                }
            });
        } else {
            try {

                String extDirPath = Environment.getExternalStorageDirectory().getAbsolutePath();
                // dirPath ends in a slash and the format adds another, which the canonical paths
                // in isInsideDir even out.
                String dirPath = String.format(Locale.US, "%s/arab_find_match/", extDirPath);
                File dir = new File(dirPath);
                dir.mkdirs();

                String fileName = url.substring(url.lastIndexOf('/') + 1, url.length());
                String filePath = String.format(Locale.US, "%s/%s", dirPath, fileName);

                boolean success = false;
                // Downloads only URLs under the upload folder whose saved path stays directly
                // inside dir, so a name such as ".." is refused.
                if (url.startsWith(DOWNLOAD_URL + "/uploaded_files/")
                        && isInsideDir(dir, new File(filePath))) {
                    success = WebClient.downloadFile(url, 300000, filePath);
                }
                if (success) {
                    // A saved file is also added to the device's media store.
                    MediaStore.Images.Media.insertImage(
                            getContentResolver(), filePath, "", "");
                }

                if (success) {
                    result = filePath;
                } else {
                    result = null;
                }
            } catch (Exception ex) {
                AppLogger.log(ex);
            }
        }
        return result;
    }

    /**
     * Canonical paths resolve ".." and symbolic links, and only a file whose direct parent is dir
     * passes; for "dir/../x" the parent is dir's parent, so it returns false.
     */
    private boolean isInsideDir(File dir, File file) throws java.io.IOException {
        File parent = file.getCanonicalFile().getParentFile();
        return parent != null && parent.equals(dir.getCanonicalFile());
    }

    @Override
    public void onCreateContextMenu(
            ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // Only the message list gets this menu; the pressed position is stored for
        // onContextItemSelected.
        if (v == lstMessages) {
            getMenuInflater().inflate(R.menu.mnu_message, menu);
            menu.setHeaderTitle(getString(R.string.options));
            lastSelection = ((AdapterView.AdapterContextMenuInfo) menuInfo).position;
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Copies the text of the stored row; received image rows have null text because their text
        // is set to null.
        if (item.getItemId() == R.id.mnuCopy) {
            ChatMessage cm = (ChatMessage) lstMessages.getAdapter().getItem(lastSelection);
            String copyText = cm.getText();
            ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText("FM", copyText);
            clipboard.setPrimaryClip(clip);
            Toast.makeText(this, getString(R.string.copied), Toast.LENGTH_SHORT).show();
            return true;
        }
        return false;
    }

}
