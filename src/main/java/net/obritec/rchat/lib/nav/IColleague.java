/*
 * Receiver of messages that a mediator broadcasts to its attached colleagues.
 */
package net.obritec.rchat.lib.nav;

public interface IColleague {

    void onMessage(Object sender, IMessage message);

}
