/*
 * Checks the lib/nav board rules on a TitledBoard subclass. The subclass builds its own title view
 * and fragment container in code, registers three Page fragments and their NEXT relations, then
 * calls init. Tests drive the board through sendMessage and onBackPressed. They read the outcome
 * with shown, which idles the main looper so that fragment transactions commit, then checks that
 * the fragment in the container is activeFragment. Each Page records the ids it hears, which shows
 * who a message or broadcast reached.
 */
package net.obritec.rchat.lib.nav;

import static java.util.Arrays.asList;
import static java.util.Collections.emptyList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The rules of lib/nav, on a small TitledBoard host with three fragments. */
@RunWith(RobolectricTestRunner.class)
public class FragmentBoardTest {

    /**
     * Taken from the factory, so the relations match the id that getNextMessage produces.
     */
    static final String NEXT = MessageFactory.getNextMessage(false).getId();

    public static class Page extends Fragment implements IColleague {
        final List<String> heard = new ArrayList<>();

        @Override
        public void onMessage(Object sender, IMessage message) {
            // Records only the id, in arrival order, for the broadcast assertions.
            heard.add(message.getId());
        }
    }

    public static class Board extends TitledBoard {
        final Page a = new Page(), b = new Page(), c = new Page();
        final int containerId = View.generateViewId();

        @Override
        protected void onCreate(Bundle state) {
            super.onCreate(state);
            LinearLayout root = new LinearLayout(this);
            root.setOrientation(LinearLayout.VERTICAL);
            // Fills the inherited title and container fields that the board uses. The SET_TITLE
            // test reads titleTextView back.
            root.addView(titleTextView = new TextView(this));
            root.addView(fragmentContainer = new FrameLayout(this));
            // The container needs an id so that fragments can be placed in it and found again by
            // findFragmentById in shown.
            fragmentContainer.setId(containerId);
            setContentView(root);
            initialFragment = a;
            addRelation(a, b, NEXT);        // reflective
            addRelation(a, c, NEXT);        // same source and message: never fires
            // The fourth argument false makes the b to c step non-reflective, so back from c does
            // not return to b (see the first test).
            addRelation(b, c, NEXT, false);
            // Only attached colleagues receive broadcasts; the second test detaches c to show
            // this.
            for (Page page : new Page[] {a, b, c}) attachColleague(page);
            try {
                // init declares a checked exception, which onCreate cannot pass on, so it is
                // wrapped.
                init();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
    }

    private static Board start() {
        // setup runs create, start and resume, so onCreate and init have already run when the
        // board is returned.
        return Robolectric.buildActivity(Board.class).setup().get();
    }

    /** The fragment in the container once the main looper idles; it must be the active one. */
    private static Fragment shown(Board board) {
        shadowOf(Looper.getMainLooper()).idle();
        Fragment fragment = board.getFragmentManager().findFragmentById(board.containerId);
        assertSame(board.activeFragment, fragment);
        return fragment;
    }

    private static void send(Board board, Fragment sender, String id, boolean broadcast) {
        board.sendMessage(sender, new BoardMessage(id), broadcast);
    }

    @Test
    public void relationsNavigateAndBackRetracesOnlyReflectiveOnes() {
        Board board = start();
        assertSame(board.a, shown(board));
        board.sendMessage(board.a, MessageFactory.getNextMessage(false), false);
        assertSame(board.b, shown(board)); // the first (a, NEXT) relation wins
        board.sendMessage(board.b, MessageFactory.getNextMessage(false), false);
        assertSame(board.c, shown(board));
        board.onBackPressed(); // b -> c is not reflective: popped and consumed, c stays
        assertSame(board.c, shown(board));
        assertFalse(board.isFinishing());
        board.onBackPressed(); // a -> b is reflective: back to a
        assertSame(board.a, shown(board));
        board.onBackPressed(); // empty stack: the activity's own back press
        assertTrue(board.isFinishing());
    }

    @Test
    public void onlyTheActiveFragmentIsHeardAndBroadcastsReachAttachedColleagues() {
        Board board = start();
        send(board, board.b, NEXT, true); // b is not active: no navigation, no broadcast
        assertSame(board.a, shown(board));
        board.detachColleague(board.c);
        send(board, board.a, "HELLO", true); // no relation for (a, HELLO)
        assertSame(board.a, shown(board));
        // a, the sender, hears its own broadcast, and so does b.
        assertEquals(asList("HELLO"), board.a.heard);
        assertEquals(asList("HELLO"), board.b.heard);
        assertEquals(emptyList(), board.c.heard);
    }

    @Test
    public void initWithoutInitialFragmentThrows() {
        // A bare FragmentBoard never had initialFragment set, so init must fail.
        assertThrows(Exception.class, () -> new FragmentBoard().init());
    }

    /**
     * Sends each id from the active fragment a, idles the looper, then reports whether the most
     * recently created dialog is showing.
     */
    private static boolean progressShowingAfter(Board board, String... ids) {
        for (String id : ids) send(board, board.a, id, false);
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowDialog.getLatestDialog().isShowing();
    }

    @Test
    public void titledBoardSetsTitleAndShowsProgressWhileBusy() {
        Board board = start();
        BoardMessage title = new BoardMessage("SET_TITLE");
        title.getExtra().putString("TITLE", "Inbox");
        board.sendMessage(board.a, title, false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Inbox", board.titleTextView.getText().toString());
        // The board keeps its busy count between calls. BUSY, BUSY, READY leaves 1, so progress
        // shows; one more READY gives 0 and hides it. READY then BUSY stays at 0, then goes to 1.
        assertTrue(progressShowingAfter(board, "BUSY", "BUSY", "READY"));
        assertFalse(progressShowingAfter(board, "READY"));
        assertTrue(progressShowingAfter(board, "READY", "BUSY")); // the extra READY is clamped
    }

    @Test
    public void messageFactoryPutsAnimationExtrasAndMessagesAreEqualById() {
        BoardMessage next = MessageFactory.getNextMessage(true);
        assertEquals("NEXT", next.getId());
        assertTrue(next.getExtra().getBoolean("_ANIMATED"));
        // The -1 default makes a missing key fail the comparison instead of reading as 0.
        assertEquals(MessageFactory.getDefaultNextEnterAnimation(), next.getExtra().getInt("_ENTER_ANIMATION", -1));
        assertEquals(MessageFactory.getDefaultNextExitAnimation(), next.getExtra().getInt("_EXIT_ANIMATION", -1));
        Bundle back = MessageFactory.getMessage("BACK", true, 7, 9).getExtra();
        assertTrue(back.getBoolean("_ANIMATED"));
        assertEquals(7, back.getInt("_ENTER_ANIMATION"));
        assertEquals(9, back.getInt("_EXIT_ANIMATION"));
        assertTrue(MessageFactory.getNextMessage(false).getExtra().isEmpty());
        // Equal despite different extras, because messages compare by id only.
        assertEquals(next, MessageFactory.getNextMessage(false));
        assertEquals(new BoardMessage("BACK"), MessageFactory.getBackMessage(true));
        assertNotEquals(next, MessageFactory.getBackMessage(false));
    }
}
