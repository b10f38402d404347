/*
 * Extends the fragment board with a title view and a shared progress dialog, both driven by
 * messages. After normal routing, SET_TITLE copies the TITLE extra into the title view. BUSY and
 * READY raise and lower a counter; the dialog is shown while the counter is positive and dismissed
 * when it returns to zero.
 */
package net.obritec.rchat.lib.nav;

import android.app.Fragment;
import android.app.ProgressDialog;
import android.widget.TextView;

public class TitledBoard extends FragmentBoard {

    protected TextView titleTextView;
    protected String progressMessage = "Please wait...";
    /**
     * Number of outstanding BUSY messages not yet matched by READY; it is clamped so it never
     * stays below zero.
     */
    private int loadingSemaphore;
    private ProgressDialog progressDialog;

    @Override
    public void sendMessage(Object sender, IMessage message, boolean broadcast) {
        // Routing runs first, so one message can both navigate and change the title or progress.
        // Unlike routing, the id checks below apply to messages from any sender.
        super.sendMessage(sender, message, broadcast);

        Fragment fragment = (Fragment) sender;
        BoardMessage m = (BoardMessage) message;

        if (message.getId().equals("SET_TITLE")) {
            // Captured in a final local so the UI-thread task can read it after this method
            // returns.
            final String newTitle = m.getExtra().getString("TITLE");

            Runnable task = new Runnable() {

                @Override
                public void run() {
                    // If no title view has been assigned, the update is a no-op.
                    if (titleTextView != null) {
                        titleTextView.setText(newTitle);
                    }

                }
            };

            this.runOnUiThread(task);
        } else if (message.getId().equals("BUSY")) {
            loadingSemaphore++;
            updateProgress();
        } else if (message.getId().equals("READY")) {
            loadingSemaphore--;
            updateProgress();
        }
    }

    /**
     * Clamping means a READY with no pending BUSY leaves the count at 0, not -1. The posted task
     * reads the counter when it runs, so several quick BUSY/READY messages collapse into the
     * latest state.
     */
    private void updateProgress() {
        if (loadingSemaphore < 0) {
            loadingSemaphore = 0;
        }
        Runnable task = new Runnable() {
            @Override
            public void run() {
                if (progressDialog != null && loadingSemaphore == 0) {
                    progressDialog.dismiss();
                } else if (loadingSemaphore > 0 && (progressDialog == null || !progressDialog.isShowing())) {
                    progressDialog = ProgressDialog.show(TitledBoard.this, null, progressMessage);
                }
            }
        };
        runOnUiThread(task);
    }

}
