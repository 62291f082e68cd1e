/*
 * Counts down a number of seconds on its own thread while showing an m:ss overlay in the main
 * coordinator layout. All view work is posted to ActivityMain.sHandler. The thread itself only
 * sleeps, decrements mTime and inflates the overlay again if the layout has been replaced. pause
 * toggles a hold that keeps it sleeping without counting and shakes the overlay. terminate
 * interrupts it so the overlay is removed early.
 */
package galnorix.galnorix;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.support.design.widget.CoordinatorLayout;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

public class Timer extends Thread {
    private int mTime;
    /**
     * At or below this many seconds the text turns red and stays red.
     */
    private int mRedThreshold = 15;
    private String mSec;
    private boolean isActive;
    private boolean isDone;
    private  boolean mPaused = false;
    Animation tremor = AnimationUtils.loadAnimation(ActivityMain.mActivity.getApplicationContext(), R.anim.tremor);
    Timer(int time){
        mTime = time;
    }
    @Override
    public void run() {

        CoordinatorLayout mainLayout = ActivityMain.mActivity.findViewById(R.id.main_coordinator_layout);
        View v = addView();
        TextView tv = v.findViewById(R.id.timer_tv);


        // Post-decrement: Timer(60) first shows 1:00 from addView, then 0:59 on the first pass. It
        // ends after the pass showing 0:00, about 60 one-second sleeps in all.
        while (mTime-- >0){

            //Re-attach the timer if the main layout has been recreated
            if (mainLayout != ActivityMain.mActivity.findViewById(R.id.main_coordinator_layout)){
                new Message("Adding timer").debug();
                v = addView();
                mainLayout = ActivityMain.mActivity.findViewById(R.id.main_coordinator_layout);
                tv = v.findViewById(R.id.timer_tv);
            }

            // Seconds are zero-padded, so 65 shows as 1:05.
            int sec = mTime%60;
            mSec = String.valueOf(mTime%60);
            if(sec < 10)mSec = "0"+mSec;
            // updateView reads mTime and mSec when it runs on the handler, not when it is posted.
            ActivityMain.sHandler.post(new updateView(tv));
            try {
                // One sleep per tick. While paused, the loop keeps sleeping a second at a time
                // without decrementing, checking each time whether the layout needs the overlay
                // again.
                do{
                    if (mainLayout != ActivityMain.mActivity.findViewById(R.id.main_coordinator_layout)){
                        v = addView();
                        mainLayout = ActivityMain.mActivity.findViewById(R.id.main_coordinator_layout);
                        tv = v.findViewById(R.id.timer_tv);
                    }
                    sleep(1000);
                    if (mPaused)
                        togglePauseAnimation(v);
                    else{
                        stopAnimation(v);
                    }
                } while(mPaused);
            } catch (Exception e) {
                e.printStackTrace();
                removeView(v);
                isActive = false;
                new Message("Timer exception").debug();
                return;
            }
        }
        isDone = true;
        removeView(v);
        isActive = false;
    }

    @SuppressLint("ClickableViewAccessibility")
    private View addView(){

        // Inflated without attaching and added later on the handler, so the returned view may not
        // be in the layout yet.
        final CoordinatorLayout mainLayout = ActivityMain.mActivity.findViewById(R.id.main_coordinator_layout);
        LayoutInflater layoutInflater = ActivityMain.mActivity.getLayoutInflater();
        final View v = layoutInflater.inflate(R.layout.timer,mainLayout,false);
        final TextView tv = v.findViewById(R.id.timer_tv);

        // The pause gesture is wired only if a game is running when the overlay is inflated.
        if (tGame.isOn)
            tv.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    switch (motionEvent.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            // Consuming the down event is what lets the view receive the matching
                            // up event.
                            return true;
                        case MotionEvent.ACTION_UP:
                            // Flips the shared game pause flag before Directive.pauseGame is
                            // called.
                            tGame.isPaused ^= true;
                            Directive.pauseGame();
                            return true;

                    }
                    return false;
                }
            });
        int sec = mTime%60;
        mSec = String.valueOf(mTime%60);
        if(sec < 10)mSec = "0"+mSec;

        ActivityMain.sHandler.post(new Runnable() {
            @Override
            public void run() {
                v.startAnimation(AnimationUtils.loadAnimation(ActivityMain.mActivity.getApplicationContext(), R.anim.fade_in));
                mainLayout.addView(v);

                if(mTime<=mRedThreshold)
                    tv.setTextColor(Color.RED);
                tv.setText(mTime/60 + ":" + mSec);
            }

        });
        return v;
    }

    private void removeView(final View v){
        final CoordinatorLayout mainLayout = ActivityMain.mActivity.findViewById(R.id.main_coordinator_layout);
        ActivityMain.sHandler.post(new Runnable() {
            @Override
            public void run() {
                v.startAnimation(AnimationUtils.loadAnimation(ActivityMain.mActivity.getApplicationContext(), R.anim.fade_out));
                mainLayout.removeView(v);
            }
        });
    }

    public void pause(){
        // Takes effect after the current one-second sleep, when run next checks mPaused.
        mPaused = !mPaused;
    }
    void togglePauseAnimation(final View v){
        ActivityMain.sHandler.post(new Runnable() {
            @Override
            public void run() {
                // Starts the tremor only when no animation is set, so repeated paused ticks don't
                // restart it.
                if (v.getAnimation() == null)
                    v.startAnimation(tremor);
            }
        });

    }
    void stopAnimation(final View v){
        ActivityMain.sHandler.post(new Runnable() {
            @Override
            public void run() {
                if (v.getAnimation() != null)
                    v.clearAnimation();
            }
        });


    }

    public void terminate(){
        // The interrupt is posted, so it runs after view updates already queued on the handler;
        // the sleeping thread then throws and exits through the catch.
        ActivityMain.sHandler.post(new Runnable() {
            @Override
            public void run() {
                interrupt();
            }
        });
    }

    class updateView implements Runnable{
        TextView mTv;

        updateView(TextView tv) {
            mTv = tv;
        }

        @Override
        public void run() {
            if(mTime<=mRedThreshold)
                mTv.setTextColor(Color.RED);

            mTv.setText(mTime/60 + ":" + mSec);

        }
    }
}
