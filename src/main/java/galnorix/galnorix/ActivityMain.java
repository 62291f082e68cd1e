/*
 * Main screen of the app: it hosts the two tab fragments in a ViewPager. It turns options-menu
 * choices into server, connection and game actions, and shows the dialogs that other classes ask
 * for. Most state is static, so session, server and list code can read flags such as isOnline,
 * freezeUI and mRole and can call static helpers like buzz, updateMenu or newRound. Those helpers
 * go through mActivity, chatFragment and userFragment, so onCreate must have run first. Actions
 * that need a username first open the username dialog with a next-action string, and
 * onActivityResult dispatches on those same strings.
 */
package galnorix.galnorix;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import java.util.UUID;

public class ActivityMain extends AppCompatActivity {

    /**
     * PORT is the port that quickStart hands to tConnect.
     */
    static final int
            PORT = 8888,
            BEACON_RATE = 1000,
            DATAGRAM_PORT = 8889;
    static final String BEACON = "mlp";

    /**
     * freezeUI disables the start, quick-start and connect menu items, and isOnline switches the
     * menu between its offline and online layouts. doOnce makes sure the preferences are loaded by
     * doOnce() only once while the class stays loaded.
     */
    static boolean
            freezeUI,
            dontShow,
            isOnline,
            isDeputy,
            doBuzz = true,
            didGetPreferences,
            doOnce = true,
            doDebug;

    /**
     * The local player's role, compared against the User role constants; gameEnds resets it to
     * User.ROLE_NONE.
     */
    static int mRole;

    static String
            mId,
            mLastIp,
            mAddress,
            mUsername,
            mBroadcastAddress;

    static Handler sHandler = new Handler();

    /**
     * Held statically so that static helpers can reach the fragments; onCreate restores them from
     * the bundle under the keys that onSaveInstanceState writes.
     */
    static Fragment chatFragment, userFragment;

    static SharedPreferences prefs;

    TabLayout mTabs;

    static tConnection serverConnection;

    static Timer sTimer;

    /**
     * Set at the end of onCreate; buzz, updateMenu and newGame dereference it.
     */
    static ActivityMain mActivity;

    /**
     * Set by the new-game menu item or by ActivitySetup's start button; the finish-game item calls
     * terminate on it.
     */
    static tGame mGame;

    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // After recreation, the static references are pointed at the fragment instances that the
        // fragment manager restored.
        if (savedInstanceState != null) {
            FragmentManager fm = getSupportFragmentManager();
            chatFragment = fm.getFragment(savedInstanceState, "chatFragment");
            userFragment = fm.getFragment(savedInstanceState, "userFragment");
        }

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(null);

        mTabs = findViewById(R.id.tabs);
        ViewPager pager = findViewById(R.id.viewpager);
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Leaving the first page hides the soft keyboard; coming back to the first page
                // leaves the keyboard as it is.
                if (position != 0)
                    hideKeyboard();
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        pager.setAdapter(new CustomPagerAdapter(getSupportFragmentManager(), getApplicationContext()));
        mTabs.setupWithViewPager(pager);

        // The window pans instead of resizing when the keyboard opens.
        getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        // doOnce runs before mActivity is assigned; the showAbout call inside it only uses this
        // instance.
        doOnce();
        mActivity = this;

    }

    protected void onActivityResult(int request, int result, Intent data) {
        // A cancelled result does nothing. An OK result must carry a NEXT_ACTION extra, because
        // switching on a null string throws NullPointerException; unknown values fall through with
        // no action.
        if (result != RESULT_OK) return;
        // The cases match the next-action strings that startServer, quickStart, connect and the
        // change-username item pass to getUsername.
        switch (data.getStringExtra("NEXT_ACTION")) {
            case "start": {
                startServer();
                break;
            }
            case "quick_start": {
                quickStart();
                break;
            }
            case "start_ip": {
                connect();
                break;
            }
            case "none": {
                break;
            }
        }
    }

    protected void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        FragmentManager fm = getSupportFragmentManager();
        // These keys must match the ones onCreate reads back.
        fm.putFragment(bundle, "chatFragment", chatFragment);
        fm.putFragment(bundle, "userFragment", userFragment);
    }

    public boolean onPrepareOptionsMenu(Menu menu) {

        // While freezeUI is set, the start items are disabled rather than hidden.
        menu.findItem(R.id.start_server).setEnabled(!freezeUI);
        menu.findItem(R.id.quick_start).setEnabled(!freezeUI);
        menu.findItem(R.id.connect_ip).setEnabled(!freezeUI);
        // Offline, every other item keeps the visibility that the menu resource gives it.
        if (!isOnline)
            return super.onPrepareOptionsMenu(menu);

        menu.findItem(R.id.start_server).setVisible(!isOnline);
        menu.findItem(R.id.quick_start).setVisible(!isOnline);
        menu.findItem(R.id.connect_ip).setVisible(!isOnline);
        // On the hosting device, stop, new game and setup show only between games, and finish
        // shows only during a game; an online client sees only disconnect. Example: a host with
        // tGame.isOn true shows finish_game and hides stop_server, new_game and setup_game.
        menu.findItem(R.id.stop_server).setVisible(sServer.isActive && !tGame.isOn);
        menu.findItem(R.id.new_game).setVisible(sServer.isActive);
        menu.findItem(R.id.setup_game).setVisible(sServer.isActive);
        menu.findItem(R.id.new_game).setVisible(sServer.isActive && !tGame.isOn);
        menu.findItem(R.id.setup_game).setVisible(sServer.isActive && !tGame.isOn);
        menu.findItem(R.id.finish_game).setVisible(sServer.isActive && tGame.isOn);
        menu.findItem(R.id.disconnect).setVisible(isOnline && !sServer.isActive);

        // Only a deputy gets the check item, and it is enabled only while UserList.canCheck holds.
        if (mRole != User.ROLE_DEPUTY) {
            return super.onPrepareOptionsMenu(menu);
        }

        menu.findItem(R.id.check).setVisible(mRole == User.ROLE_DEPUTY);
        menu.findItem(R.id.check).setEnabled(UserList.canCheck);
        return super.onPrepareOptionsMenu(menu);

    }

    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu, menu);
        return true;
    }

    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case R.id.change_username: {
                try {
                    // "none" is the next action that onActivityResult treats as a no-op.
                    getUsername("none");
                } catch (Exception e) {
                    new Message("Error: " + e).post();
                }
                return true;
            }
            case R.id.quick_start: {
                quickStart();
                return true;
            }
            case R.id.start_server: {
                try {
                    startServer();
                } catch (Exception e) {
                    new Message("Error: " + e).post();
                }
                return true;
            }
            case R.id.stop_server: {
                stopServer();
                return true;
            }
            case R.id.connect_ip: {
                connect();
                return true;
            }
            case R.id.disconnect: {
                disconnect();
                return true;
            }
            case R.id.new_game: {
                // ActivitySetup's start button clears tSession.showSetup, so after the first setup
                // every later new game starts straight away.
                if (tSession.showSetup) {
                    startActivity(new Intent(this, ActivitySetup.class));
                    overridePendingTransition(R.anim.slide_in_left, R.anim.fade_out);
                }
                else mGame = tSession.newGame();
                return true;
            }
            case R.id.finish_game: {
                mGame.terminate();
                return true;
            }
            case R.id.setup_game: {
                Intent intent = new Intent(this, ActivitySetup.class);
                startActivity(intent);
                overridePendingTransition(R.anim.slide_in_left, R.anim.fade_out);
                return true;
            }
            case R.id.check: {
                // Check mode is toggled after the first tab is selected. Turning it off, or
                // pressing while checking is not allowed, resets every user's mask to
                // UserList.ALPHA.
                TabLayout tabLayout = mActivity.findViewById(R.id.tabs);
                TabLayout.Tab tab = tabLayout.getTabAt(0);
                tab.select();
                if (UserList.checkMode || !UserList.canCheck) {
                    UserList.checkMode = false;
                    for (User user : tSession.sUserlist) {
                        user.mHolderView.mMask.setBackgroundColor(UserList.ALPHA);
                    }
                }
                else {
                    // Only users with no role, no status and an ACTIVE state get CHECK_COLOR;
                    // every other user keeps the mask it had.
                    UserList.checkMode = true;
                    for (User user : tSession.sUserlist) {
                        if (user.mRole != User.ROLE_NONE)
                            continue;
                        if (user.mStatus != User.STATUS_NONE)
                            continue;
                        if (user.mState == User.ACTIVE)
                            user.mHolderView.mMask.setBackgroundColor(UserList.CHECK_COLOR);
                    }
                }
                return true;
            }
            case R.id.about: {
                showAbout();
                return true;
            }
            case R.id.test_action: {
                return true;
            }
            default:
            return super.onOptionsItemSelected(item);
        }

    }

    /**
     * The next-action string travels to the dialog in its arguments under next_action.
     */
    private void getUsername(String next) {
        DialogGetUsername dialog = new DialogGetUsername();
        Bundle bundle = new Bundle();
        bundle.putString("next_action", next);
        dialog.setArguments(bundle);
        dialog.show(getFragmentManager(), "DialogGetUsername");
    }

    void popupRole(String[] parameters) {
        DialogPopupRole dialog = new DialogPopupRole();
        Bundle bundle = new Bundle();
        bundle.putStringArray("parameters", parameters);
        dialog.setArguments(bundle);
        dialog.show(getFragmentManager(), "DialogPopupRole");
    }

    void quickStart() {
        // With no saved username, the name dialog opens first carrying quick_start. mUsername is
        // not null here, because doOnce defaults it to "".
        if (ActivityMain.mUsername.isEmpty())
            getUsername("quick_start");
        else {
            new tConnect("", PORT).start();
        }
    }

    void startServer() {
        if (ActivityMain.mUsername.isEmpty())
            getUsername("start");
        else {
            try {
                if ("0.0.0.0".equals(ActivityMain.mAddress)) {
                    ActivityMain.mAddress = "192.168.43.1";
                    ActivityMain.mBroadcastAddress = "192.168.43.255";
                }
                else ActivityMain.mBroadcastAddress = Help.getBroadcastAddress(this);
                ActivityMain.mAddress = Help.getAddress(this);
                // The service starts before the session object is created; any failure is only
                // logged through debug.
                startService(new Intent(this, sServer.class));
                new tSession();
            } catch (Exception e) {
                new Message("ERROR: starting server: " + e).debug();
            }
        }
    }

    private void stopServer() {
        tSession.endSession();
        stopService(new Intent(ActivityMain.this, sServer.class));
        // Queued behind the stats, so that they go out first.
        Message.sSender.execute(new Runnable() {
            @Override
            public void run() {
                for (Player player : tSession.sPlayers)
                    player.mConnection.close();
            }
        });
    }

    void connect() {
        if (ActivityMain.mUsername.isEmpty())
            getUsername("start_ip");
        else {
            DialogConnect dialog = new DialogConnect();
            dialog.show(getFragmentManager(), "DialogConnect");
        }
    }

    void disconnect() {

        Command.bye();
        serverConnection.close();
        new Message(getString(R.string.disconnected)).post();
        isOnline = false;
        invalidateOptionsMenu();
        if (sTimer != null)
            sTimer.terminate();
        hideKeyboard();
        // Hiding the chat panel is posted to sHandler as a Runnable, so chatFragment must still be
        // set when it runs.
        sHandler.post(new Runnable() {
            @Override
            public void run() {
                Chat chat = ((Chat) ActivityMain.chatFragment);
                chat.hidePanel();
            }
        });

    }

    void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
        View view = getCurrentFocus();
        // With no focused view there is no window token to hide the keyboard from.
        if (view == null)
            return;
        try {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
        catch (Exception e) {
            new Message(e.toString()).debug();
        }
    }

    static void buzz() {
        if (!doBuzz) return;
        try {
            // Needs mActivity to be set. It gives a 100 ms pulse: from Android O onward at
            // amplitude 10 on the 1–255 scale, and before that at the device's default strength.
            Vibrator v = (Vibrator) mActivity.getSystemService(VIBRATOR_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                v.vibrate(VibrationEffect.createOneShot(100, 10));
            } else {
                v.vibrate(100);
            }
        }
        catch (Exception e) {
            new Message("ERROR: vibrator: " + e).post();
        }
    }

    static void newGame() {
        Chat chat = (Chat)chatFragment;
        chat.updateSpinner();
        // Only the mafia role refreshes the options menu here.
        if (mRole == User.ROLE_MAFIA)
            mActivity.invalidateOptionsMenu();
    }

    static void newRound() {
        UserList userList = (UserList) userFragment;
        userList.newRound();
    }

    void roundEnds(String killed, String jailed) {
        // The round-end dialog receives the killed and jailed strings unchanged, under those same
        // keys.
        UserList userList = (UserList) userFragment;
        userList.roundEnds();
        DialogRoundEnds dialog = new DialogRoundEnds();
        Bundle bundle = new Bundle();
        bundle.putString("killed", killed);
        bundle.putString("jailed", jailed);
        dialog.setArguments(bundle);
        dialog.show(getFragmentManager(), "DialogRoundEnds");
    }

    /**
     * Static entry point that lets non-activity code make onPrepareOptionsMenu run again.
     */
    static void updateMenu() {
        mActivity.invalidateOptionsMenu();
    }

    void showStats(String[] info) {
        try {
        DialogStats dialog = new DialogStats();
        Bundle bundle = new Bundle();
        bundle.putStringArray("stats", info);
        dialog.setArguments(bundle);
        dialog.show(getFragmentManager(), "DialogStats");
    }
    catch (Exception e) {
        new Message(e.toString()).debug();
    }
    }

    static void addUserWithAnimation(User user) {
        UserList userList = (UserList) userFragment;
        userList.addUserWithAnimation(user);
    }

    static void updateSpinner() {
        Chat chat = (Chat) chatFragment;
        chat.updateSpinner();
    }

    /**
     * Only the chat spinner is refreshed; the user list fragment is left untouched.
     */
    public static void updateUsers() {
        updateSpinner();
    }

    private void doOnce() {
        if (!doOnce) return;
        // The static doOnce flag stops later onCreate calls, such as after a rotation, from
        // reloading these settings or showing the about dialog again.
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        ActivityMain.dontShow = prefs.getBoolean("dont_show", false);
        ActivityMain.mUsername = prefs.getString("username", "");
        ActivityMain.mId = prefs.getString("user_id", "");
        if (ActivityMain.mId.isEmpty()) {
            // On first run, an id made of the first 8 characters of a random UUID is generated and
            // saved, so the same id is reused after restarts.
            ActivityMain.mId = UUID.randomUUID().toString().substring(0, 8);
            prefs.edit().putString("user_id", ActivityMain.mId).apply();
        }
        ActivityMain.mLastIp = prefs.getString("last_server_ip", "");
        if (!ActivityMain.dontShow)
            showAbout();
        // User's static label arrays for statuses, roles and role descriptions are filled from
        // resources here.
        User.STATUS_STRINGS = getResources().getStringArray(R.array.status_strings);
        User.ROLE_STRINGS = getResources().getStringArray(R.array.role_strings);
        User.ROLE_DESCRIPTIONS = getResources().getStringArray(R.array.role_descriptions);
        doOnce = false;
    }

    /**
     * results[1] is the winner code passed to the dialog, results[2] onward are indexes into
     * tSession.sUserlist of the winners, and results[0] is not read. Example: {x, "1", "3", "5"}
     * gives winner 1 and winnersCount 2; users 3 and 5 each get incScore(1, true), and the dialog
     * lists "name3, name5".
     */
    public void gameEnds(String[] results) {
        int winner, winnersCount;
        ActivityMain.mRole = User.ROLE_NONE;
        winner = Integer.valueOf(results[1]);
        winnersCount = results.length - 2;
        StringBuilder builder = new StringBuilder();
        if (winnersCount > 0) {
            // i advances inside the comma test, so a separator goes between names but not after
            // the last one. A non-numeric entry throws NumberFormatException.
            for (int i = 0; i < winnersCount;) {
                int user = Integer.valueOf(results[i + 2]);
                tSession.sUserlist.get(user).incScore(1, true);
                builder.append(tSession.sUserlist.get(user).mUsername);
                if (++i != winnersCount)
                    builder.append(", ");
            }
        }
        DialogGameEnds dialog = new DialogGameEnds();
        Bundle bundle = new Bundle();
        bundle.putInt("result", winner);
        bundle.putString("winners", builder.toString());
        dialog.setArguments(bundle);
        dialog.show(getSupportFragmentManager(), "DialogGameEnds");
        // The user list gets the same roundEnds call it gets at the end of a round.
        UserList userList = (UserList) userFragment;
        userList.roundEnds();
    }

    /**
     * Any error while showing the dialog is only logged through debug.
     */
    void showAbout() {
        try {
            DialogAbout dialog = new DialogAbout();
            dialog.show(getFragmentManager(), "DialogAbout");
        } catch (Exception e) {
            new Message(e.toString()).debug();
        }
    }

}
