/*
 * Shared constants for the push project number, the chat server host and the log tag.
 */
package net.obritec.rchat;

public interface C {

    public static final String PROJECT_NUM = "YOUR_GCM_PROJECT_NUMBER";

    public static final String XMPP_SERVER = "xmpp-dev.example";

    public static final String TAG = "RCHAT";

}
