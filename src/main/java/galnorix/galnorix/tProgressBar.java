/*
 * Shows a temporary progress bar on the main coordinator layout from a background thread,
 * advancing it by 2 every 100 ms until it reaches 100 after about five seconds, then removing it.
 * Every view change is posted to ActivityMain.sHandler. terminate interrupts the sleep, and the
 * bar is then removed early.
 */
package galnorix.galnorix;

import android.support.design.widget.CoordinatorLayout;
import android.view.View;
import android.widget.ProgressBar;

public class tProgressBar extends Thread {

    /**
     * Progress value; it changes only inside runnables posted to the handler, while the loop here
     * reads it to decide when to stop.
     */
    private int num = 0;

    @Override
    public void run() {
        final View progress = addView();
        final ProgressBar progressBar = progress.findViewById(R.id.progress_bar);

        ActivityMain.sHandler.post(new Runnable() {
            @Override
            public void run() {
                progressBar.setProgress(num);
            }
        });

        while (num < 100) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                remove(progress);
                e.printStackTrace();
                return;
            }
            ActivityMain.sHandler.post(new Runnable() {
                @Override
                public void run() {
                    progressBar.setProgress(num += 2);
                }
            });
        }

        remove(progress);
    }

    private View addView() {
        final CoordinatorLayout layout = ActivityMain.mActivity.findViewById(R.id.main_coordinator_layout);
        // The view is inflated without being attached; the attach is posted to the handler and the
        // view is returned so that remove can later detach it.
        final View view = ActivityMain.mActivity.getLayoutInflater().inflate(R.layout.progress_bar, layout, false);

        ActivityMain.sHandler.post(new Runnable() {
            @Override
            public void run() {
                layout.addView(view);
            }
        });

        return view;
    }

    private void remove(final View v) {
        final CoordinatorLayout layout = ActivityMain.mActivity.findViewById(R.id.main_coordinator_layout);
        ActivityMain.sHandler.post(new Runnable() {
            @Override
            public void run() {
                layout.removeView(v);
            }
        });
    }

    void terminate() {
        this.interrupt();
    }
}
