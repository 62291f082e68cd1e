/*
 * Holds one participant's identity, role, status, state and score. It also provides a
 * NUL-separated text form and a parser back from it. resetAll clears roles and statuses for every
 * listed user and refreshes their rows.
 */
package galnorix.galnorix;

import android.graphics.Color;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;

class User {
    String mUsername;
    String mBrand;
    String mModel;
    int mBadge;
    int mRole = ROLE_NONE;
    int mStatus = STATUS_NONE;
    boolean isRevealed = false;
    int mScore = 0;
    int mState = ACTIVE;
    UserList.UserHolder mHolderView;

    static final int ROLE_NONE = 0;
    static final int ROLE_CIVIL = 1;
    static final int ROLE_DEPUTY = 2;
    static final int ROLE_MAFIA = 3;
    static final int ROLE_DON = 4;
    static String[] ROLE_STRINGS;
    static String[] ROLE_DESCRIPTIONS;



    static final int STATUS_NONE = 0;
    static final int STATUS_JAILED = 1;
    static final int STATUS_KILLED = 2;
    static String[] STATUS_STRINGS;

    static final int INACTIVE = 0;
    static final int SLEEPING = 1;
    static final int READY = 2;
    static final int ACTIVE = 3;

    User(String Username,String Brand, String Model,int Badge){
        mUsername = Username;
        mBrand = Brand;
        mModel = Model;
        mBadge = Badge;
    }

    /**
     * Seven fields in this order: name, brand, model, badge, role, status and revealed flag, e.g.
     * badge 3, role 0, status 0, revealed false.
     */
    public String tostring(){

        return mUsername + "\0" + mBrand + "\0" + mModel + "\0" +
                        mBadge + "\0" + mRole + "\0" + mStatus + "\0" + isRevealed;
    }

    /**
     * Every player is followed by a NUL, so the result ends in one and the player records run
     * together as one flat field list.
     */
    static String playerlistToString(){
        StringBuilder sb = new StringBuilder();
        for (Player item : tSession.sPlayers)
            sb.append(item.tostring()).append("\0");

        return sb.toString();
    }
    /**
     * usr[0] is not read; fields start at usr[1] in tostring's order. The array needs at least
     * eight entries and the numeric fields must parse, or this throws. Boolean.valueOf yields true
     * only for "true", ignoring case.
     */
    static User stringToUser(String[] usr) {
        User userToAdd = new User(usr[1],usr[2],usr[3],Integer.valueOf(usr[4]));
        userToAdd.mRole = Integer.valueOf(usr[5]);
        userToAdd.mStatus = Integer.valueOf(usr[6]);
        userToAdd.isRevealed = Boolean.valueOf(usr[7]);
        return userToAdd;
    }
    static void resetAll() {
        ActivityMain.mRole = ROLE_NONE;
        // Every user must have a holder view. Sleeping users become inactive and ready users
        // active; the state row is refreshed only when the state changes.
        for (User m:tSession.sUserlist) {
            m.mStatus = STATUS_NONE;
            m.mHolderView.updateStatus();
            m.mRole = ROLE_NONE;
            m.mHolderView.updateRole();
            if(m.mState == SLEEPING){
                m.mState = INACTIVE;
                m.mHolderView.updateState();
            }
            else
                if (m.mState == READY){
                    m.mState = ACTIVE;
                m.mHolderView.updateState();}
        }
    }
    void incScore(final int inc, final boolean doUpdate){
        // The score changes on the handler's thread, so a read from another thread right after the
        // call may see the old value.
        ActivityMain.sHandler.post(new Runnable() {
            @Override
            public void run() {
                mScore += inc;
                if (doUpdate)
                    mHolderView.mScoreboard.setText(String.valueOf(mScore));
            }
        });
    }
    SpannableString getColoredName(){
        SpannableString s = new SpannableString(mUsername);
        // Needs a server connection; the name is yellow when its badge equals that connection's
        // badge.
        if (mBadge == ActivityMain.serverConnection.mBadge) {
            s.setSpan(new ForegroundColorSpan(Color.YELLOW), 0, s.length(), 0);
        }
        return s;
    }

}
