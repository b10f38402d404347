/*
 * An Activity acting as a mediator that swaps fragments inside a single container view in response
 * to messages. A message from the active fragment is matched against the registered relations. A
 * match replaces the container's content with the destination and pushes the relation onto a
 * stack, and onBackPressed pops that stack to go back. Subclasses must set fragmentContainer and
 * initialFragment before calling init.
 */
package net.obritec.rchat.lib.nav;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.Stack;

public class FragmentBoard extends Activity implements IMediator {

    protected Set<IColleague> fragmentSet;
    protected ArrayList<BoardRelation> relations;
    /**
     * Relations followed so far, newest on top; each back press pops exactly one.
     */
    protected Stack<BoardRelation> relationStack;
    protected ViewGroup fragmentContainer;
    protected Fragment initialFragment;
    protected Fragment activeFragment;
    protected BoardMessage backMessage;

    public FragmentBoard() {
        this.fragmentSet = new HashSet<IColleague>();
        this.relations = new ArrayList<BoardRelation>();
        this.relationStack = new Stack<BoardRelation>();
    }

    /**
     * Linear scan returning the first relation, in addRelation order, whose source is the same
     * instance and whose message equals the given one. It returns null when none match. The
     * message must be non-null because equals is called on it.
     */
    protected BoardRelation findRelation(Fragment source, BoardMessage message) {
        BoardRelation relation = null;
        boolean found = false;
        int size = this.relations.size();
        boolean isSource, isMessage;
        for (int i = 0; i < size && !found; i++) {
            isSource = source == this.relations.get(i).getSource();
            isMessage = message.equals(this.relations.get(i).getMessage());
            found = isSource && isMessage;
            if (found) {
                relation = this.relations.get(i);
            }
        }

        return relation;
    }

    /**
     * Silently does nothing if the fragment or the container is null. The replace is posted with
     * runOnUiThread, so when this is called off the UI thread, activeFragment changes only once
     * the task runs.
     */
    protected void activateFragment(Fragment fragment) {
        if (fragment != null && fragmentContainer != null) {
            final Fragment f = fragment;
            Runnable task = new Runnable() {
                @Override
                public void run() {
                    FragmentTransaction trans = getFragmentManager()
                            .beginTransaction();
                    trans.replace(fragmentContainer.getId(), f);
                    trans.commit();
                    activeFragment = f;
                }
            };
            this.runOnUiThread(task);
        }
    }

    protected void init() throws Exception {
        if (initialFragment != null) {
            activateFragment(initialFragment);
            // Set at once as well as inside the posted task, so messages from the initial fragment
            // are accepted even before the transaction has run.
            activeFragment = initialFragment;
        } else {
            throw new Exception("initial fragment is null");
        }
    }

    @Override
    public void onBackPressed() {
        // With no relations followed, back falls through to the Activity's default handling.
        if (relationStack.empty()) {
            super.onBackPressed();
        } else {
            BoardRelation relation = relationStack.pop();
            if (relation.isReflective()) {
                activateFragment(relation.getSource());
            }
        }
    }

    /**
     * Handles a message from a fragment. Only messages from the active
     * fragment are processed; a matching relation activates its destination.
     *
     * @param sender
     * @param message
     * @param broadcast
     */
    @Override
    public void sendMessage(Object sender, IMessage message, boolean broadcast) {
        // The sender must be a Fragment and the message a BoardMessage, otherwise the casts throw
        // ClassCastException.
        Fragment fragment = (Fragment) sender;
        BoardMessage m = (BoardMessage) message;
        // Messages from any other fragment are ignored entirely, including their broadcast.
        if (fragment == activeFragment) {

            // send broadcast only from the active fragment
            if (broadcast) {
                // Every attached colleague is notified, including the sender itself if it is
                // attached.
                for (IColleague colleague : fragmentSet) {
                    colleague.onMessage(sender, message);
                }
            }

            // find relations with matching string message
            BoardRelation relation = findRelation(fragment, m);
            if (relation != null) {
                try {
                    activateFragment(relation.getDestination());
                    // Pushed after activation is requested, so the next back press can undo this
                    // step.
                    relationStack.push(relation);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Reflective defaults to true, so back returns to the source.
     */
    public void addRelation(Fragment source, Fragment destination, String message) {
        BoardRelation relation = new BoardRelation(source, destination,
                message);
        relations.add(relation);
    }

    public void addRelation(Fragment source, Fragment destination, String message, boolean reflective) {
        BoardRelation relation = new BoardRelation(source, destination,
                new BoardMessage(message), reflective);
        relations.add(relation);
    }


    /**
     * Afterwards the next back press goes straight to the Activity's default handling.
     */
    public void clearRelationStack() {
        relationStack.clear();
    }

    @Override
    public void attachColleague(IColleague colleague) {
        fragmentSet.add(colleague);
    }

    @Override
    public void detachColleague(IColleague colleague) {
        fragmentSet.remove(colleague);
    }


}
