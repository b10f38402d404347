package net.obritec.rchat.models;

import android.os.Bundle;

/**
 * Callers must handle a null result, which means the bundle carried no information.
 */
public class MessageFactory {

    /**
     * Creates a ChatMessage from the given bundle.
     * 
     * @param bundle
     *            source parameters.
     * @return message constructed from the bundle or null if the bundle didn't
     *         carry any info.
     */
    public ChatMessage createFromBundle(Bundle bundle) {
        return null;
    }

}
