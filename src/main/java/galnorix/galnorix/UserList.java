/*
 * Shows each player of the session as one row in a vertical container and handles the vote and
 * check clicks on those rows. Each UserHolder inflates a row, fills it from its User, and stores
 * itself on that user as mHolderView, so later calls such as newGame and roundEnds reach the rows
 * through tSession.sUserlist. The static flags canVote, canCheck and checkMode are shared by all
 * rows: newRound opens voting (and checking for a deputy), a row click either votes or checks, and
 * roundEnds closes both. Most view changes are posted to ActivityMain.sHandler, which lets a
 * background thread such as tConnect call clear.
 */
package galnorix.galnorix;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.constraint.ConstraintLayout;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.text.SpannableString;
import android.text.style.StrikethroughSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.text.MessageFormat;

public class UserList extends Fragment {

    /**
     * When true, a row click sends a check instead of a vote. It is cleared by roundEnds or once a
     * check has been sent.
     */
    static boolean checkMode = false;
    /**
     * Set by newRound only when the local role is ROLE_DEPUTY, and cleared by roundEnds or after
     * one check is sent, so a second check waits until it is set again.
     */
    static boolean canCheck = false;
    /**
     * Gates every vote and check click. It is true only between a newRound in which the local
     * player can still act and the next roundEnds.
     */
    private static boolean canVote = false;
    /**
     * These colors are read from the activity when the class is initialized, so
     * ActivityMain.mActivity must already be set before UserList is first used.
     */
    static final int CHECK_COLOR = ContextCompat.getColor(ActivityMain.mActivity, R.color.check_color1);
    static final int ALPHA = ContextCompat.getColor(ActivityMain.mActivity, R.color.alpha);
    static final int INACTIVE = ContextCompat.getColor(ActivityMain.mActivity, R.color.inactive);
    static int mColor;
    /**
     * Overwritten by each new UserHolder with its status block background, so it holds the
     * background of the most recently built row.
     */
    static Drawable mDrawable;
    LinearLayout mUserHolderParent;
    RelativeLayout mUserLayout;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {

        // Inflates without a parent, and the root is cast to RelativeLayout, so user_list must
        // have a RelativeLayout at its root.
        View view = getLayoutInflater().inflate(R.layout.user_list, null);
        mUserLayout = (RelativeLayout) view;
        mUserHolderParent = view.findViewById(R.id.user_holder_parent);

        // Rows are rebuilt from the session list each time the view is created, and each new
        // UserHolder rebinds itself to its user.
        if (tSession.sUserlist != null) {
            for (User user : tSession.sUserlist) {
                UserHolder holder = new UserHolder(user, mUserHolderParent);
                mUserHolderParent.addView(holder.mLayout);
            }

            // If a check is open while the view is rebuilt, every candidate is highlighted again:
            // a user with no role, no status and ACTIVE state.
            if(canCheck && checkMode){
                for(User user : tSession.sUserlist) {
                    if(user.mRole == User.ROLE_NONE && user.mStatus == User.STATUS_NONE && user.mState == User.ACTIVE) {
                        new Message(user.mUsername + " " + "state: " + user.mState).debug();
                        user.mHolderView.mMask.setBackgroundColor(CHECK_COLOR);
                    }
                }
                ActivityMain.mActivity.invalidateOptionsMenu();
            }
        }

        return view;
    }

    /**
     * The row is built on the calling thread, but starting the animation and attaching it to the
     * container are posted to ActivityMain.sHandler, like the other view changes here.
     */
    void addUserWithAnimation(User user){
        Animation slide = AnimationUtils.loadAnimation(ActivityMain.mActivity.getApplicationContext(), R.anim.slide_in_right);
        UserHolder holder = new UserHolder(user, mUserHolderParent);
        ConstraintLayout layout = holder.mLayout;

        ActivityMain.sHandler.post(new Runnable() {
            @Override
            public void run() {
                layout.startAnimation(slide);
                mUserHolderParent.addView(layout);
            }
        });
    }

    /**
     * Refreshes role, status and name on every existing row for a new game. Each update posts its
     * view work, so the changes apply after this method returns.
     */
    void newGame(){
        for(User user : tSession.sUserlist){
            user.mHolderView.updateRole();
            user.mHolderView.updateStatus();
            user.mHolderView.updateUsername();
        }
    }

    /**
     * The local player is found by using the server connection's badge as an index into sUserlist.
     * Voting opens only if that player has no status and is neither INACTIVE nor READY. For
     * example, a player whose status is set stays locked out for the round.
     */
    public void newRound(){
        User serverUser = tSession.sUserlist.get(ActivityMain.serverConnection.mBadge);
        if(serverUser.mStatus != User.STATUS_NONE || serverUser.mState == User.INACTIVE || serverUser.mState == User.READY) return;

        canVote = true;

        // Only the deputy also gets a check, and the menu is rebuilt so it can reflect canCheck.
        if (ActivityMain.mRole == User.ROLE_DEPUTY) {
            canCheck = true;
            ActivityMain.mActivity.invalidateOptionsMenu();
        }
    }

    /**
     * Clears both flags. If check mode was on, every row's mask is repainted for its status and
     * check mode ends.
     */
    public void roundEnds(){
        canVote = false;
        canCheck = false;

        if(checkMode) {
            for (User user : tSession.sUserlist) {
                user.mHolderView.updateStatus();
            }
            checkMode = false;
        }
        // The menu is rebuilt even when check mode was off, because canCheck may have just
        // changed.
        ActivityMain.mActivity.invalidateOptionsMenu();
     }

    /**
     * Removal of all rows is posted to the handler, so callers on other threads such as
     * tConnect.run can use it.
     */
    void clear() {
        ActivityMain.sHandler.post(new Runnable() {
            @Override
            public void run() {
                mUserHolderParent.removeAllViews();
            }
        });
    }

    /**
     * One player row. It keeps references to the parts of its inflated layout and rewrites them
     * from mUser whenever an update method is called. The constructor registers the holder as the
     * user's mHolderView, which other code uses to reach the row.
     */
    class UserHolder {
        View view;
        ConstraintLayout mLayout;
        ConstraintLayout mStatusBlock;
        TextView mScoreboard;
        private TextView mStatus;
        private TextView mUsernameField;
        LinearLayout mStatusBar;
        private User mUser;
        View mMask;


        private UserHolder(final User user, View parent) {
            mUser = user;
            // Inflated against the parent for its layout params but not attached; the caller adds
            // mLayout to the container.
            view = getLayoutInflater().inflate(R.layout.user_holder_1, (LinearLayout) parent, false);
            mLayout = (ConstraintLayout) view;
            mStatusBlock = view.findViewById(R.id.user_holder);
            mDrawable = mStatusBlock.getBackground();
            mStatusBar = view.findViewById(R.id.user_status_bar);
            mUsernameField = view.findViewById(R.id.user_name);
            mStatus = view.findViewById(R.id.user_status);
            mScoreboard = view.findViewById(R.id.scoreboard);
            mMask = view.findViewById(R.id.holder_mask);

            // An exception in any update is only logged, so the row can end up partly filled but
            // is still registered and added.
            try {
                updateUsername();
                updateStatus();
                updateRole();
                updateState();
                mScoreboard.setText(String.valueOf(mUser.mScore));
            } catch (Exception e) {
                new Message(e.toString()).debug();
            }
            // This lookup treats the badge as the user's index in sUserlist.
            tSession.sUserlist.get(user.mBadge).mHolderView = this;
        }

        @SuppressLint("ClickableViewAccessibility")
        void updateStatus() {
            // A status above STATUS_NONE shows the name struck through on an INACTIVE-colored
            // mask; any other status resets the mask to ALPHA. roundEnds relies on this to clear
            // check highlights.
            if (mUser.mStatus > User.STATUS_NONE) {
                SpannableString username = new SpannableString(MessageFormat.format("{0}: {1} ({2} {3})", mUser.mBadge, mUser.mUsername, mUser.mBrand, mUser.mModel));
                username.setSpan(new StrikethroughSpan(), 0, username.length(), 0);
                ActivityMain.sHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mUsernameField.setText(username);
                        mMask.setBackgroundColor(INACTIVE);
                    }
                });
            } else {
                ActivityMain.sHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        mMask.setBackgroundColor(ALPHA);
                    }
                });
            }

            // The local player's own row never gets a click listener, so a player cannot vote for
            // themselves from this list.
            if (mUser.mBadge == ActivityMain.serverConnection.mBadge) return;
            // Each call replaces any earlier listener. The checks inside read mUser and the static
            // flags at click time, not at registration.
            mLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // A click does nothing unless the target has no status, is neither INACTIVE
                    // nor READY, and canVote is true.
                    if(mUser.mStatus != User.STATUS_NONE) return;
                    if(mUser.mState == User.INACTIVE || mUser.mState == User.READY) return;
                    if(!canVote) return;

                    // Outside check mode the click is a vote: it is sent to the server, and the
                    // mask flashes light gray for 100 ms as feedback.
                    if (!checkMode) {
                        Toast.makeText(ActivityMain.mActivity, getString(R.string.you_voted, mUser.mUsername), Toast.LENGTH_SHORT).show();
                        Command.vote(mUser.mBadge);
                        mMask.setBackgroundColor(Color.LTGRAY);
                        ActivityMain.sHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                mMask.setBackgroundColor(ALPHA);
                            }
                        }, 100);
                    } else if (mUser.mRole == User.ROLE_NONE && canCheck) {
                        for(User user : tSession.sUserlist){
                            user.mHolderView.mMask.setBackgroundColor(ALPHA);
                        }
                        Command.check(mUser.mBadge);
                        canCheck = false;
                        checkMode = false;
                        ActivityMain.mActivity.invalidateOptionsMenu();
                    }
                }
            });
        }

        /**
         * Rewriting the plain text also removes the strikethrough that updateStatus applies. The
         * local player's name is shown in bold.
         */
        void updateUsername() {
            ActivityMain.sHandler.post(new Runnable() {
                @Override
                public void run() {
                    mUsernameField.setText(MessageFormat.format("{0}: {1} ({2} {3})", mUser.mBadge, mUser.mUsername, mUser.mBrand, mUser.mModel));
                    if (mUser.mBadge == ActivityMain.serverConnection.mBadge) {
                        mUsernameField.setTypeface(Typeface.DEFAULT_BOLD);
                    }
                }
            });
        }

        /**
         * A new badge view is built on the calling thread and inserted on the handler thread at
         * index 1 of the status bar. Index 0 is left to whatever the layout puts there.
         */
        void updateRole() {
            final int role = mUser.mRole;
            final TextView mRoleField = new TextView(ActivityMain.mActivity);
            mRoleField.setPadding(4, 4, 4, 4);
            mRoleField.setTextSize(12);
            mRoleField.setTypeface(mRoleField.getTypeface(), Typeface.BOLD);
            mRoleField.setAllCaps(true);
            final Animation fadeIn = AnimationUtils.loadAnimation(ActivityMain.mActivity.getApplicationContext(), R.anim.fade_in);

            ActivityMain.sHandler.post(new Runnable() {
                @Override
                public void run() {
                    // ROLE_NONE only removes an existing badge and returns before the add. A role
                    // that matches no case still gets an empty badge added.
                    switch (role) {
                        case User.ROLE_NONE:
                            if (mStatusBar.getChildCount() > 1) {
                                mStatusBar.removeViewAt(1);
                            }
                            return;
                        case User.ROLE_CIVIL:
                            mRoleField.setTextColor(Color.WHITE);
                            mRoleField.setBackgroundColor(Color.DKGRAY);
                            mRoleField.setText(User.ROLE_STRINGS[role]);
                            break;
                        case User.ROLE_DEPUTY:
                            mRoleField.setTextColor(Color.BLACK);
                            mRoleField.setBackgroundColor(Color.YELLOW);
                            mRoleField.setText(User.ROLE_STRINGS[role]);
                            break;
                        case User.ROLE_MAFIA:
                            mRoleField.setTextColor(Color.RED);
                            mRoleField.setBackgroundColor(Color.BLACK);
                            mRoleField.setText(User.ROLE_STRINGS[role]);
                            break;
                    }

                    // Removing and then adding keeps a single badge at index 1 when the role
                    // changes; for example, CIVIL followed by MAFIA leaves only the MAFIA badge.
                    try {
                        if (mStatusBar.getChildCount() > 1) {
                            mStatusBar.removeViewAt(1);
                        }
                        mStatusBar.startAnimation(fadeIn);
                        mStatusBar.addView(mRoleField);
                    } catch (Exception e) {
                        new Message(e.toString()).post();
                    }
                }
            });
        }

        /**
         * The state icon is shown for any state other than ACTIVE, and the raw state number is
         * written into state_box.
         */
        void updateState() {
            final ImageView stateImage = mStatusBlock.findViewById(R.id.state);

            ActivityMain.sHandler.post(new Runnable() {
                @Override
                public void run() {
                    if(mUser.mState != User.ACTIVE)
                        stateImage.setVisibility(View.VISIBLE);
                    else
                        stateImage.setVisibility(View.INVISIBLE);
                    TextView box = mLayout.findViewById(R.id.state_box);
                    // Concatenating with an empty string turns the int into its decimal text, so a
                    // state of 2 is shown as "2".
                    box.setText("" + mUser.mState);
                }
            });
        }
    }
}
