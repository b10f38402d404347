/*
 * Holds one navigation rule for the fragment board. When the source fragment sends a message equal
 * to the stored one, the destination fragment is shown. The reflective flag decides whether
 * pressing back later returns to the source. The board matches the source by identity and the
 * message by equals.
 */
package net.obritec.rchat.lib.nav;

import android.app.Fragment;

public class BoardRelation {

    private Fragment source;
    private Fragment destination;
    private BoardMessage message;
    /**
     * When true, popping this relation on back re-activates the source. When false, the back press
     * is consumed and the shown fragment is left as it is.
     */
    private boolean reflective;

    /**
     * Init a new Relation instance with values
     * @param source
     * @param destination
     * @param message
     * @param reflective
     */
    public BoardRelation(Fragment source, Fragment destination, BoardMessage message, boolean reflective) {
        this.source = source;
        this.destination = destination;
        this.message = message;
        this.reflective = reflective;
    }

    /**
     * All references start null and reflective defaults to true, so the setters must fill them
     * before the relation can match anything.
     */
    public BoardRelation(){
        this(null, null, null, true);
    }

    public BoardRelation(Fragment source, Fragment destination, BoardMessage message){
        this(source, destination, message, true);
    }

    /**
     * Wraps the plain string in a new BoardMessage, so matching depends on BoardMessage.equals
     * rather than on string identity.
     */
    public BoardRelation(Fragment source, Fragment destination, String message) {
        this(source, destination, new BoardMessage(message), true);
    }

    public boolean isReflective() {
        return reflective;
    }

    public void setReflective(boolean reflective) {
        this.reflective = reflective;
    }

    public Fragment getSource() {
        return source;
    }

    public void setSource(Fragment source) {
        this.source = source;
    }

    public Fragment getDestination() {
        return destination;
    }

    public void setDestination(Fragment destination) {
        this.destination = destination;
    }

    public BoardMessage getMessage() {
        return message;
    }

    public void setMessage(BoardMessage message) {
        this.message = message;
    }

}
