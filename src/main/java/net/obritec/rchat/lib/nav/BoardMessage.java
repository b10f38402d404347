package net.obritec.rchat.lib.nav;

import android.os.Bundle;

/**
 * A board's message: an id, which alone makes two messages equal, and a Bundle of extras.
 */
public class BoardMessage implements IMessage {

    private String id;
    private Bundle extra = new Bundle();

    public BoardMessage(String id) {
        this.id = id;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public void setId(String id) {
        this.id = id;
    }

    public Bundle getExtra() {
        return extra;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof BoardMessage && id.equals(((BoardMessage) other).id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }
}
