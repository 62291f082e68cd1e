/*
 * Tests the game's rules, mostly without the UI. players and roles build tSession.sPlayers and the
 * tGame counters by hand and open a new Poll. votes feeds voter and target pairs to Poll.vote and
 * returns Poll.countVotes. Each test then reads the kill and jail results and the counters. roles
 * counts 3 as mafia, 2 as deputy and the rest as civilians. Later tests check the options' control
 * string and how the server and Directive handle bad input.
 */
package galnorix.galnorix;

import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The rules that the game rests on: the poll, the options' control string, and the protocol's cases. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest extends Screen {

    /** A poll among players with these roles, badge equal to index, all in the game. */
    static void players(int... roles) {
        tSession.sPlayers = new ArrayList<>();
        for (int i = 0; i < roles.length; i++)
            tSession.sPlayers.add(new Player("P" + i, "b", "m", i));
        roles(roles);
    }

    /** Gives the players these roles, all in the game, and opens a poll. */
    static void roles(int... roles) {
        // Counters start from zero each time, since roles is also called on players that host
        // already made.
        tGame.mafiaLeft = tGame.civiesLeft = tGame.deputiesLeft = 0;
        for (int i = 0; i < roles.length; i++) {
            tSession.sPlayers.get(i).mRole = roles[i];
            if (roles[i] == User.ROLE_MAFIA) tGame.mafiaLeft++;
            else if (roles[i] == User.ROLE_DEPUTY) tGame.deputiesLeft++;
            else tGame.civiesLeft++;
        }
        // Every player starts active, so a poll waits for a vote from each.
        tSession.sActivePlayers = new ArrayList<>(tSession.sPlayers);
        tGame.playersCount = roles.length;
        new Poll();
    }

    /** Each pair is a voter and the one it votes against. */
    static Player[] votes(int... pairs) {
        for (int i = 0; i < pairs.length; i += 2)
            Poll.vote(pairs[i], pairs[i + 1]);
        return Poll.countVotes();
    }

    @Test
    public void aMajorityJailsAndTheMafiaKillsWhomItAgreesOn() {
        players(3, 1, 1, 1, 2);
        Poll.vote(0, 1);
        // Two votes, one from badge 9 that no player holds, still leave everybodyHasVoted false.
        Poll.vote(9, 1);
        assertFalse(Poll.everybodyHasVoted);
        // The mafia changes its vote; three of the four others make the majority.
        Player[] result = votes(0, 2, 2, 1, 3, 1, 4, 1, 1, 3);
        assertTrue(Poll.everybodyHasVoted);
        // The mafia's last vote, against badge 2, is the kill. Three votes against badge 1 jail
        // it. Two civilians go, so civilians drop from 3 to 1 and players from 5 to 3.
        assertEquals(2, result[0].mBadge);
        assertEquals(1, result[1].mBadge);
        assertEquals(1, tGame.civiesLeft);
        assertEquals(3, tGame.playersCount);
        assertEquals(1, result[1].mWasJailed);
    }

    @Test
    public void twoOfFourIsATieAndSplitMafiaVotesAMiss() {
        // The totals are static and add up across tests, so the test saves them first.
        int ties = tSession.totalTies, misses = tSession.totalMisses;
        players(3, 3, 1, 1, 1, 2);
        // The two mafia vote against 2 and 3, a miss. The four others split two and two between 2
        // and 3, a tie, so no one is removed.
        Player[] result = votes(0, 2, 1, 3, 2, 3, 3, 2, 4, 2, 5, 3);
        assertNull(result[0]);
        assertNull(result[1]);
        assertEquals(ties + 1, tSession.totalTies);
        assertEquals(misses + 1, tSession.totalMisses);
        assertEquals(6, tGame.playersCount);
    }

    @Test
    public void oneBeatenByBothIsKilledOnlyAndEveryPhoneSeesIt() throws Exception {
        Peer[] peers = host("Bo", "Cy", "Di");
        roles(3, 1, 1, 2);
        // Mafia Ann and the majority both pick Bo. Only the kill is recorded, and Cy sees Bo's
        // status as killed.
        Player[] result = votes(0, 1, 2, 1, 3, 1, 1, 2);
        assertSame(result[0], result[1]);
        assertEquals(1, result[0].mWasKilled);
        assertEquals(0, result[0].mWasJailed);
        assertEquals(1, tGame.civiesLeft);
        assertEquals("50\0" + "1\0" + Player.STATUS_KILLED, peers[1].await("50\0"));
    }

    @Test
    public void votesCastAtTheSameMomentAllCount() throws Exception {
        // 20000 civilians voted from four threads, each taking every fourth badge; a lost vote
        // would leave everybodyHasVoted false.
        int[] roles = new int[20000];
        Arrays.fill(roles, User.ROLE_CIVIL);
        players(roles);
        Thread[] voters = new Thread[4];
        for (int t = 0; t < voters.length; t++) {
            int first = t;
            voters[t] = new Thread(() -> {
                for (int voter = first; voter < roles.length; voter += voters.length)
                    Poll.vote(voter, -1);
            });
        }
        for (Thread voter : voters)
            voter.start();
        for (Thread voter : voters)
            voter.join();
        assertTrue(Poll.everybodyHasVoted);
    }

    @Test
    public void theBounceRisesToOneAndStaysWithin() {
        CustomBounce bounce = new CustomBounce();
        // Float steps need not land exactly on 1, so the end point is checked separately, with a
        // small margin for rounding.
        for (float t = 0; t <= 1; t += 0.01f) {
            float value = bounce.getInterpolation(t);
            assertTrue(t + " gives " + value, value >= 0 && value <= 1.001f);
        }
        assertEquals(1, bounce.getInterpolation(1), 0.001);
    }

    @Test
    public void theMacOfAnAddressThatNoInterfaceHoldsIsNoCrash() {
        // Under Robolectric no interface holds the address, and getMac still returns a value.
        assertNotNull(Help.getMac());
    }

    @Test
    public void theStatsNameTheMafiaThatKilledAsBestMafia() throws Exception {
        Peer bo = host("Bo", "Cy")[0];
        // Cy is the mafia and kills Bo, so the stats sent on stopping name badge 2 in their sixth
        // field.
        roles(1, 1, 3);
        Player killed = votes(2, 1)[0];
        assertEquals(1, killed.mBadge);
        shadowOf(activity).clickMenuItem(R.id.stop_server);
        assertEquals("2", bo.await("35\0").split("\0")[5]);
    }

    @Test
    public void theControlStringCarriesTheSwitchesToSetUp() {
        tSession.defaultSettings();
        Object[] sent = tSession.gameOptions.clone();
        // The default switches give "125", and setUp with that string turns the cleared switches
        // back on.
        assertEquals("125", tSession.getControlString());
        Arrays.fill(tSession.gameOptions, 2, 9, false);
        tSession.setUp("125");
        assertArrayEquals(sent, tSession.gameOptions);

        // With only the last switch on, every higher one comes back off.
        Arrays.fill(tSession.gameOptions, 2, 8, false);
        assertEquals("1", tSession.getControlString());
        Arrays.fill(tSession.gameOptions, 2, 8, true);
        tSession.setUp("1");
        assertArrayEquals(new Object[]{120, 10, false, false, false, false, false, false, true}, tSession.gameOptions);
    }

    @Test
    public void theServerSkipsGarbleAndGoesOnAfterABadCommand() throws Exception {
        Peer bo = host("Bo")[0];
        // A command without separators and a vote with a non-numeric field; the second writes the
        // error into the chat.
        bo.send("hello");
        bo.send(Command.VOTE_COMMAND + "\0x");
        waitFor("ERROR: command switch");
        // The broadcast still arrives afterwards, so one bad command does not end Bo's connection.
        bo.send(Command.BROADCAST_MESSAGE + "\0still here");
        waitFor("Bo: still here");
    }

    @Test
    public void directivesUpdateTheOwnRoleRowsAndStatus() throws Exception {
        host("Bo");
        tConnection connection = ActivityMain.serverConnection;
        // A Directive parsed on the server connection: -1 means Ann's own role, which becomes 3,
        // mafia.
        new Directive(connection, "52\0-1\0" + "3");
        assertEquals(3, ActivityMain.mRole);
        waitFor("Ann is mafia");
        // An unknown role 9 writes the error and leaves Bo's role at 0.
        new Directive(connection, "52\0" + "1\0" + "9");
        waitFor("ERROR: directive switch");
        new Directive(connection, "50\0" + "1\0" + "1");
        // A code with no case must not stop the directives that follow.
        new Directive(connection, "99");
        Phone.run(200);
        // Ann's row gains a second child in its status bar, while Bo's keeps one.
        assertEquals(2, ((ViewGroup) rows().getChildAt(0).findViewById(R.id.user_status_bar)).getChildCount());
        assertEquals(1, ((ViewGroup) rows().getChildAt(1).findViewById(R.id.user_status_bar)).getChildCount());
        assertEquals(0, tSession.sUserlist.get(1).mRole);
        assertEquals(1, tSession.sUserlist.get(1).mStatus);

        // Role 0 takes the badge away again.
        new Directive(connection, "52\0" + "0\0" + "0");
        Phone.run(200);
        assertEquals(1, ((ViewGroup) rows().getChildAt(0).findViewById(R.id.user_status_bar)).getChildCount());
    }
}
