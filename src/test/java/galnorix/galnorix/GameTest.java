/*
 * Plays whole games through ActivityMain's menu under Robolectric while Peer sockets act as the
 * other players. Each test checks the chat log, the player rows, the dialogs and the messages each
 * Peer receives. The game helper builds on Screen.host and seeds tSession.rnd, so the same roles
 * are dealt on every run; the role comments in the tests rest on those seeds. The app's own player
 * votes by clicking a row, the others by Peer.send. Phone.run lets the app's threads and looper
 * move on between steps.
 */
package galnorix.galnorix;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Random;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The game from the host's menu, with plain sockets as the other phones. */
@RunWith(RobolectricTestRunner.class)
public class GameTest extends Screen {

    /** Hosts with the others, seeds the roles and starts a game at once, as after the setup. */
    static Peer[] game(long seed, String... others) throws Exception {
        Peer[] peers = host(others);
        // With a fixed seed and the same players the deal repeats; for example, seed 1 with Ann,
        // Bo and Cy always makes Bo the mafia.
        tSession.rnd = new Random(seed);
        // With the setup screen off, new_game starts a game at once instead of opening
        // ActivitySetup as in the first test.
        tSession.showSetup = false;
        // One second instead of the default of 10 that the setup's default button restores.
        tSession.gameOptions[tSession.COOLDOWN] = 1;
        shadowOf(activity).clickMenuItem(R.id.new_game);
        waitFor("Round 1: new round");
        // Gives the role dialog time to show before a test reads ShadowDialog.getLatestDialog.
        Phone.run(300);
        return peers;
    }

    static void vote(int badge) {
        // Clicks the row at this index; rows follow the join order from host, so the index equals
        // the badge.
        rows().getChildAt(badge).performClick();
    }

    static int color(int badge) {
        // The mask colour shows a row's state, which tests compare with UserList.INACTIVE, ALPHA
        // and CHECK_COLOR.
        return ((ColorDrawable) rows().getChildAt(badge).findViewById(R.id.holder_mask).getBackground()).getColor();
    }

    static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void setupChangesTheOptionsAndItsStartBeginsTheFirstGame() throws Exception {
        Peer[] peers = host("Bo", "Cy");
        shadowOf(activity).clickMenuItem(R.id.new_game);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        ActivitySetup setup = Robolectric.buildActivity(ActivitySetup.class, intent).setup().get();

        ((Switch) setup.findViewById(R.id.time_limit_sw)).setChecked(false);
        // Switching the time limit off stores 0 in the option.
        assertEquals(0, tSession.gameOptions[tSession.TIME_LIMIT]);
        ((SeekBar) setup.findViewById(R.id.seekbar)).setProgress(4);
        // Seekbar progress 4 stores 150 seconds, shown as 00:02:30.
        assertEquals(150, tSession.gameOptions[tSession.TIME_LIMIT]);
        assertEquals("00:02:30", ((TextView) setup.findViewById(R.id.seekbar_result)).getText().toString());
        ((SeekBar) setup.findViewById(R.id.seekbar_cooldown)).setProgress(2);
        // Cooldown progress 2 stores 15 seconds.
        assertEquals(15, tSession.gameOptions[tSession.COOLDOWN]);
        assertEquals("Cooldown: 15 s", ((TextView) setup.findViewById(R.id.cooldown)).getText().toString());
        ((Switch) setup.findViewById(R.id.deputy_switch)).setChecked(false);
        ((Switch) setup.findViewById(R.id.mafia_chat_switch)).setChecked(false);
        assertEquals(false, tSession.gameOptions[tSession.HAS_DEPUTY]);
        assertEquals(false, tSession.gameOptions[tSession.HAS_MAFIA_CHAT]);
        ((SeekBar) setup.findViewById(R.id.seekbar_mafia_concentration)).setProgress(6);
        // Progress 6 gives a ratio of 0.5; with three players the label reports one mafia.
        assertEquals(0.5, tSession.MAFIA_RATIO, 1e-9);
        assertEquals("Mafia ratio 0.50: 1 of 3 players",
                ((TextView) setup.findViewById(R.id.mafia_concentration)).getText().toString());

        // Opened again, the screen shows the values chosen.
        ActivitySetup again = Robolectric.buildActivity(ActivitySetup.class, intent).setup().get();
        // The second screen takes its controls from tSession, so it shows the values chosen on the
        // first.
        assertEquals(6, ((SeekBar) again.findViewById(R.id.seekbar_mafia_concentration)).getProgress());
        assertEquals(2, ((SeekBar) again.findViewById(R.id.seekbar_cooldown)).getProgress());

        // Defaults restore a cooldown of 10, the deputy switch on and a ratio of 0.4, both in the
        // options and on the controls.
        setup.findViewById(R.id.default_button).performClick();
        assertEquals(10, tSession.gameOptions[tSession.COOLDOWN]);
        assertEquals(true, tSession.gameOptions[tSession.HAS_DEPUTY]);
        assertEquals(0.4, tSession.MAFIA_RATIO, 1e-9);
        assertTrue(((Switch) setup.findViewById(R.id.deputy_switch)).isChecked());
        assertEquals("Cooldown: 10 s", ((TextView) setup.findViewById(R.id.cooldown)).getText().toString());

        ((Button) setup.findViewById(R.id.start)).performClick();
        assertTrue(setup.isFinishing());
        waitFor("Round 1: new round");
        assertTrue(tGame.isOn);
        // After the defaults, Bo's message carries the time limit 120 and the control string "125"
        // that RulesTest derives from the default switches.
        assertTrue(peers[0].await("30\0").startsWith("30\0" + "1\0" + "1\0" + "1\0" + "120\0" + "125\0"));
        // Starting from the setup screen clears showSetup, so later new games skip it.
        assertFalse(tSession.showSetup);
    }

    @Test
    public void newGameShowsEachPlayerItsRoleAndTheMafiaEachOther() throws Exception {
        // Seed 58 with five players makes Ann mafia alongside Eve.
        Peer[] peers = game(58, "Bo", "Cy", "Di", "Eve");
        Dialog role = ShadowDialog.getLatestDialog();
        assertEquals("mafia", text(role, R.id.popup_role_role));
        assertTrue(text(role, R.id.game_desc).contains("5 players: 2 mafia, 1 deputy, 2 civilians"));
        assertTrue(text(role, R.id.mafia_info).contains("Eve"));
        assertTrue(peers[3].await("30\0").matches("30\0" + "2\0" + "1\0" + "2\0" + "120\0" + "125\0" + "3\0.*"));
        assertTrue(peers[0].await("30\0").endsWith("\0" + "1"));
        assertTrue(peers[1].await("30\0").endsWith("\0" + "2"));
    }

    @Test
    public void underThreePlayersANewGameWarns() throws Exception {
        // Only Ann and Bo: new_game refuses and writes the warning into the chat.
        host("Bo");
        tSession.showSetup = false;
        shadowOf(activity).clickMenuItem(R.id.new_game);
        waitFor("A game needs at least three players");
    }

    @Test
    public void aRoundBuzzesTimesAndEndsWithTheVotes() throws Exception {
        // Ann and Bo are civilians, Cy the deputy and Di the mafia.
        Peer[] peers = game(4, "Bo", "Cy", "Di");
        Vibrator vibrator = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
        // By the time this runs, the 100 ms buzz may still be on or already over, so either case
        // passes.
        assertTrue(shadowOf(vibrator).isVibrating() || shadowOf(vibrator).getMilliseconds() == 100);
        Phone.run(1200);
        assertTrue(activity.findViewById(R.id.timer_tv).isShown());

        // Ann votes against Di's row, and Bo, Cy and Di send theirs. Bo is killed, and no one gets
        // a jail majority, so the round ends in a tie.
        vote(3);
        peers[0].send("20\0" + "2");
        peers[1].send("20\0" + "0");
        peers[2].send("20\0" + "1");
        waitFor("Bo was killed");
        waitFor("The vote was a tie");
        Phone.run(300);
        Dialog ends = ShadowDialog.getLatestDialog();
        assertTrue(text(ends, R.id.results).contains("tie") && text(ends, R.id.results).contains("Bo was killed"));
        // Bo's row dims to INACTIVE, while Cy's returns to ALPHA.
        assertEquals(UserList.INACTIVE, color(1));
        assertEquals(UserList.ALPHA, color(2));
        waitFor("Round 2: new round");
    }

    @Test
    public void tappingTheTimerPausesEveryTimerAndTheNextTapGoesOn() throws Exception {
        Peer[] peers = game(4, "Bo", "Cy", "Di");
        Phone.run(1200);
        View timer = activity.findViewById(R.id.timer_tv);
        tap(timer);
        assertTrue(tGame.isPaused);
        // Bo's phone also receives a message, as the pause reaches every timer.
        peers[0].await("32\0");
        // The text is read after 1.5 s and again 2.2 s later; a running timer would have changed
        // in between.
        Phone.run(1500);
        String paused = ((TextView) timer).getText().toString();
        Phone.run(2200);
        assertEquals(paused, ((TextView) timer).getText().toString());

        tap(timer);
        assertFalse(tGame.isPaused);
        Phone.run(2200);
        assertNotEquals(paused, ((TextView) timer).getText().toString());
    }

    static void tap(View view) {
        // A press and then a release, delivered straight to the view's touch handling rather than
        // as a click.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
    }

    @Test
    public void theDeputyChecksAPlayerAndAloneLearnsItsRole() throws Exception {
        // Ann is the deputy and Di the mafia.
        Peer[] peers = game(4096, "Bo", "Cy", "Di");
        // As the deputy, Ann sees the check item.
        assertTrue(shown(R.id.check));
        shadowOf(activity).clickMenuItem(R.id.check);
        Phone.run(100);
        // In check mode Di's row takes CHECK_COLOR, and a click on it checks her instead of
        // voting.
        assertEquals(UserList.CHECK_COLOR, color(3));
        vote(3);
        waitFor("Di is mafia");
        Phone.run(500);
        // The result stays local: no Peer gets a message starting 52, the form that carries a role
        // elsewhere.
        for (Peer peer : peers)
            assertFalse(peer.received.toString().contains("52\0"));
    }

    @Test
    public void theDecidingVoteEndsTheGameAndTheWinnersScore() throws Exception {
        // Ann is the deputy, Bo the mafia and Cy a civilian.
        Peer[] peers = game(1, "Bo", "Cy");
        // Ann and Cy vote against Bo, two of three players, and jailing the only mafia ends the
        // game.
        vote(1);
        peers[0].send("20\0" + "2");
        peers[1].send("20\0" + "1");
        waitFor("The civilians won: Ann, Cy");
        Phone.run(300);
        assertEquals("The civilians won: Ann, Cy", text(ShadowDialog.getLatestDialog(), R.id.results));
        // Ann, a winner, scores 1; Bo stays at 0.
        assertEquals("1", ((TextView) rows().getChildAt(0).findViewById(R.id.scoreboard)).getText().toString());
        assertEquals("0", ((TextView) rows().getChildAt(1).findViewById(R.id.scoreboard)).getText().toString());
        assertTrue(peers[1].await("34\0").startsWith("34\0" + "0\0"));
        assertFalse(tGame.isOn);

        // A later game starts at once; without the deputy its counts hold none.
        tSession.gameOptions[tSession.HAS_DEPUTY] = false;
        shadowOf(activity).clickMenuItem(R.id.new_game);
        waitFor("Game started: 1 mafia, 0 deputy, 2 civilians");
    }

    @Test
    public void theMafiaWinsWhenOnlyOneCivilianIsLeft() throws Exception {
        // Ann is the deputy, Bo the mafia and Cy a civilian: Bo kills Ann, and the jail vote ties.
        Peer[] peers = game(1, "Bo", "Cy");
        // Ann votes against Cy, Bo sends his vote against Ann and Cy his against Bo, one vote
        // each, so the jail vote ties. Bo's kill of Ann leaves one civilian, and the mafia wins.
        vote(2);
        Phone.run(200);
        // Ann is still choosing whom to check when the game ends.
        shadowOf(activity).clickMenuItem(R.id.check);
        assertEquals(UserList.CHECK_COLOR, color(2));
        peers[0].send("20\0" + "0");
        peers[1].send("20\0" + "1");
        waitFor("The mafia won: Bo");
        assertEquals("34\0" + "1\0" + "1", peers[1].await("34\0"));
        Phone.run(300);
        // The game's end clears the check colour from Cy's row.
        assertEquals(UserList.ALPHA, color(2));
    }

    @Test
    public void aPlayerWhoRejoinsTheGameGetsItsRoleBack() throws Exception {
        // Bo is the mafia.
        Peer[] peers = game(1, "Bo", "Cy");
        // Bo's socket closes mid-game; a new Peer with the same id id-Bo rejoins.
        peers[0].close();
        waitFor("Round 1");
        Peer again = new Peer("Bo", "id-Bo");
        // The -1 and 3 fields are the form that directivesUpdateTheOwnRoleRowsAndStatus shows
        // setting one's own role to mafia.
        assertEquals("52\0-1\0" + "3", again.await("52\0"));
        waitFor("Bo reconnected");
    }

    @Test
    public void finishGameEndsItForEveryone() throws Exception {
        Peer[] peers = game(4, "Bo", "Cy");
        assertTrue(shown(R.id.finish_game));
        shadowOf(activity).clickMenuItem(R.id.finish_game);
        waitFor("The game was terminated");
        // The same message that ends a won game, here with -1 as its result.
        assertEquals("34\0-1", peers[0].await("34\0"));
        Phone.run(200);
        // Once the game is over, new_game returns and finish_game hides.
        assertTrue(shown(R.id.new_game) && !shown(R.id.finish_game));
    }
}
