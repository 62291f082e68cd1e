package galnorix.galnorix;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** What the tests share: the app launched on the phone stand-in, and how to work it. */
abstract class Screen {
    static ActivityMain activity;

    @Before
    public void launch() throws Exception {
        // The app's state lives in static fields: each test starts as a new process would.
        ActivityMain.doOnce = true;
        ActivityMain.isOnline = false;
        ActivityMain.mRole = 0;
        tSession.showSetup = true;
        tGame.isPaused = false;
        activity = Phone.launch();
        ((Chat) ActivityMain.chatFragment).clear();
        ShadowDialog.getLatestDialog().dismiss();
    }

    @After
    public void stop() throws Exception {
        if (tGame.isOn)
            shadowOf(activity).clickMenuItem(R.id.finish_game);
        if (sServer.isActive)
            shadowOf(activity).clickMenuItem(R.id.stop_server);
        if (ActivityMain.mGame != null)
            ActivityMain.mGame.join(5000);
        ActivityMain.mGame = null;
        Phone.run(1500);
    }

    static String chat() {
        return Chat.sChat.toString();
    }

    static void waitFor(String text) throws Exception {
        for (int i = 0; i < 500 && !chat().contains(text); i++)
            Phone.run(20);
        assertTrue("chat lacks " + text + ": " + chat(), chat().contains(text));
    }

    /** Picks the menu item, then types into the field of each dialog that follows and presses OK. */
    static void menu(int item, Object... fieldsAndTexts) throws Exception {
        shadowOf(activity).clickMenuItem(item);
        for (int i = 0; i < fieldsAndTexts.length; i += 2) {
            Phone.run(50);
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            ((EditText) dialog.findViewById((int) fieldsAndTexts[i])).setText((String) fieldsAndTexts[i + 1]);
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }
        Phone.run(50);
    }

    static boolean shown(int item) {
        Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        return menu.findItem(item).isVisible();
    }

    static ViewGroup rows() {
        return activity.findViewById(R.id.user_holder_parent);
    }

    static String row(int badge) {
        return ((TextView) rows().getChildAt(badge).findViewById(R.id.user_name)).getText() + " state "
                + ((TextView) rows().getChildAt(badge).findViewById(R.id.state_box)).getText();
    }

    /** The app hosts, as Ann if it has no name yet, and the other phones join it. */
    static Peer[] host(String... others) throws Exception {
        if (ActivityMain.mUsername.isEmpty())
            menu(R.id.start_server, R.id.username_field, "Ann");
        else
            menu(R.id.start_server);
        waitFor(ActivityMain.mUsername + " joined");
        Peer[] peers = new Peer[others.length];
        for (int i = 0; i < others.length; i++) {
            peers[i] = new Peer(others[i], "id-" + others[i]);
            waitFor(others[i] + " joined");
        }
        return peers;
    }
}
