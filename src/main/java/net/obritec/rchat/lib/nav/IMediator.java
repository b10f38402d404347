/*
 * Contract for routing a sender's message, optionally broadcasting it to the attached colleagues.
 */
package net.obritec.rchat.lib.nav;

public interface IMediator {

    void sendMessage(Object sender, IMessage message, boolean broadcast);

    void attachColleague(IColleague colleague);

    void detachColleague(IColleague colleague);

}
