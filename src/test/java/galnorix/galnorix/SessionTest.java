/*
 * Tests the session menu paths: hosting, renaming, quick start, joining by address, chat, leaving
 * and stopping. Peer sockets play the other phones. Screen.host makes the app the server and lets
 * Peers join it. For the client side, accept takes the app's connection on a ServerSocket at
 * ActivityMain.PORT and answers as host Hal, so the app joins as Zed alongside Hal and Ivy. The
 * checks read the chat log, the player rows, the visible menu items and the messages each Peer
 * received.
 */
package galnorix.galnorix;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The session from the menu, with plain sockets as the other phones. */
@RunWith(RobolectricTestRunner.class)
public class SessionTest extends Screen {

    /** Accepts the app on a server of the test's own and answers its hello as the host Hal. */
    static Peer accept(ServerSocket server) throws Exception {
        // A timeout, so an app that never connects fails the test instead of hanging it.
        server.setSoTimeout(15000);
        Peer host = new Peer(server.accept());
        host.await(Command.HELLO_COMMAND + "\0Zed\0");
        // Lists Hal at badge 0 and Ivy at badge 1; the next message adds Zed as badge 2, which the
        // chat reports as joined.
        host.send("40\0" + "2\0Hal\0Hal\0peer\0socket\0" + "0\0" + "0\0" + "0\0false\0"
                + "Ivy\0peer\0socket\0" + "1\0" + "0\0" + "0\0false");
        host.send("41\0Zed\0robolectric\0robolectric\0" + "2\0" + "0\0" + "0\0false");
        waitFor("Zed joined");
        return host;
    }

    @Test
    public void hostAsksForANameThenStarts() throws Exception {
        // stop_server stays hidden until a server runs.
        assertFalse(shown(R.id.stop_server));
        host();
        Phone.run(200);
        assertTrue(sServer.isActive);
        assertTrue(row(0).startsWith("0: Ann"));
        // The chat panel has five children while online; after disconnecting it has three.
        assertEquals(5, ((ViewGroup) activity.findViewById(R.id.chat_relative_layout)).getChildCount());
        assertTrue(shown(R.id.stop_server) && shown(R.id.new_game) && shown(R.id.setup_game));
        assertFalse(shown(R.id.start_server) || shown(R.id.disconnect) || shown(R.id.finish_game));
    }

    @Test
    public void renameKeepsTheNameOfflineAndRenamesOnEveryPhoneOnline() throws Exception {
        // Offline, the name is only saved, and no server starts.
        menu(R.id.change_username, R.id.username_field, "Bob");
        assertEquals("Bob", PreferenceManager.getDefaultSharedPreferences(activity).getString("username", ""));
        assertFalse(sServer.isActive);

        Peer bo = host("Bo")[0];
        menu(R.id.change_username, R.id.username_field, "Dee");
        // Online, Bo gets the new name for badge 0, and the chat uses the name saved earlier in
        // the test.
        assertEquals("51\0" + "0\0Dee", bo.await("51\0"));
        waitFor("Bob is now Dee");
        Phone.run(100);
        assertTrue(row(0).startsWith("0: Dee"));
    }

    @Test
    public void hostingOnATakenPortFailsWithoutSpinningLeavesNoSocketOpenAndStops() throws Exception {
        // The port is already held, so hosting fails. The app's own connection reaches the held
        // socket, gets no reply and is closed.
        try (ServerSocket taken = new ServerSocket(ActivityMain.PORT)) {
            taken.setSoTimeout(15000);
            menu(R.id.start_server, R.id.username_field, "Ann");
            Peer unanswered = new Peer(taken.accept());
            waitFor("Failed to connect to 127.0.0.1");
            unanswered.await("closed");
            // The listener, sServer's first runnable, has ended instead of looping on no socket.
            for (Thread thread : Thread.getAllStackTraces().keySet())
                for (StackTraceElement frame : thread.getStackTrace())
                    assertNotEquals(sServer.class.getName() + "$1", frame.getClassName());
            // Even after that failure, stop_server still clears sServer.isActive.
            shadowOf(activity).clickMenuItem(R.id.stop_server);
            Phone.run(100);
            assertFalse(sServer.isActive);
        }
    }

    @Test
    public void quickStartFindsTheBeaconAndJoins() throws Exception {
        try (ServerSocket server = new ServerSocket(ActivityMain.PORT);
             DatagramSocket beacon = new DatagramSocket()) {
            Thread beat = new Thread(() -> {
                byte[] mlp = ActivityMain.BEACON.getBytes();
                try {
                    // Sends the beacon up to 20 times, 200 ms apart, to the datagram port over
                    // loopback. Errors end the loop quietly, since the socket closes when the try
                    // block ends.
                    for (int i = 0; i < 20; i++, Thread.sleep(200))
                        beacon.send(new DatagramPacket(mlp, mlp.length, InetAddress.getLoopbackAddress(), ActivityMain.DATAGRAM_PORT));
                } catch (Exception ignored) {
                }
            });
            beat.start();
            // Quick start asks for a name, hears the beacon and connects to the ServerSocket held
            // here.
            menu(R.id.quick_start, R.id.username_field, "Zed");
            accept(server).close();
            beat.join();
        }
        assertTrue(chat().contains("Server found at 127.0.0.1"));
        assertTrue(chat().contains("Connected to Hal's game as player 2"));
    }

    @Test
    public void quickStartWithNoServerSaysNoneFound() throws Exception {
        // The name is set directly, so quick start asks for none.
        ActivityMain.mUsername = "Zed";
        shadowOf(activity).clickMenuItem(R.id.quick_start);
        // With no beacon, the search ends with a message both in the chat and in a toast.
        waitFor("No server found");
        Phone.run(100);
        assertEquals("No server found", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void joinByAddressRemembersItOrFails() throws Exception {
        // The first dialog asks for the name Zed, the second for the address; the connection
        // fails, but the address is kept.
        menu(R.id.connect_ip, R.id.username_field, "Zed", R.id.address_field, "127.0.0.1");
        waitFor("Failed to connect to 127.0.0.1");
        assertEquals("127.0.0.1", PreferenceManager.getDefaultSharedPreferences(activity).getString("last_server_ip", ""));

        try (ServerSocket server = new ServerSocket(ActivityMain.PORT)) {
            // This time no name dialog comes, and the address field opens with the saved address.
            shadowOf(activity).clickMenuItem(R.id.connect_ip);
            Phone.run(50);
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            assertEquals("127.0.0.1", ((EditText) dialog.findViewById(R.id.address_field)).getText().toString());
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            Phone.run(50);
            Peer host = accept(server);
            assertTrue(chat().contains("Connected to Hal's game as player 2"));
            Phone.run(100);
            // Rows follow the badges in the host's list.
            assertTrue(row(0).startsWith("0: Hal") && row(1).startsWith("1: Ivy") && row(2).startsWith("2: Zed"));

            // Disconnecting says goodbye, hides the panel and brings back the offline menu.
            Phone.run(200);
            shadowOf(activity).clickMenuItem(R.id.disconnect);
            // Disconnecting closes the socket, which the host-side Peer sees as "closed".
            host.await("closed");
            Phone.run(200);
            assertEquals(3, ((ViewGroup) activity.findViewById(R.id.chat_relative_layout)).getChildCount());
            assertTrue(shown(R.id.start_server) && !shown(R.id.disconnect));
        }
    }

    @Test
    public void chatReachesAllAnonymouslyOneOrTheMafia() throws Exception {
        Peer[] peers = host("Bo", "Cy");
        Phone.run(200);
        Spinner spinner = activity.findViewById(R.id.spinner);
        EditText field = activity.findViewById(R.id.message_field);
        ViewGroup panel = activity.findViewById(R.id.chat_relative_layout);
        String[] texts = {"hello", "psst", "hi Bo"};
        // Spinner choice 0 sends to everyone with Ann's badge 0, choice 1 sends without a sender,
        // and choice 2 whispers to Bo. Child 4 of the panel is clicked to send.
        for (int i = 0; i < 3; i++) {
            spinner.setSelection(i);
            Phone.run(50);
            field.setText(texts[i]);
            panel.getChildAt(4).performClick();
            Phone.run(50);
        }
        assertEquals("11\0hello\0" + "0", peers[1].await("11\0"));
        assertEquals("10\0psst", peers[1].await("10\0"));
        assertEquals("12\0" + "0\0hi Bo", peers[0].await("12\0"));
        waitFor("Ann: hello");
        waitFor("You whisper to Bo: hi Bo");

        // Cy whispers to Ann; Cy never received the whisper meant for Bo.
        peers[1].send("12\0" + "0\0yo");
        waitFor("Cy whispers: yo");
        assertFalse(peers[1].received.toString().contains("hi Bo"));

        // With badges 0 and 2 as mafia, Cy's mafia message reaches Ann and comes back to Cy with
        // badge 2, while Bo gets nothing.
        tGame.mMafiaBadges = new int[]{0, 2};
        peers[1].send("15\0kill Bo");
        waitFor("Cy: kill Bo");
        assertEquals("15\0" + "2\0kill Bo", peers[1].await("15\0"));
        assertFalse(peers[0].received.toString().contains("kill Bo"));

        // A mafia player whose connection is gone does not keep the others from the mafia chat.
        peers[0].close();
        peers[1].await("54\0" + "1\0" + "1");
        // Bo's badge stays in the mafia list after his socket closes, and Cy's message still comes
        // back.
        tGame.mMafiaBadges = new int[]{1, 2};
        peers[1].send("15\0again");
        peers[1].await("15\0" + "2\0again");
    }

    @Test
    public void aPlayerWhoLeavesChangesStateAndGetsItsBadgeBackOnRejoining() throws Exception {
        Peer[] peers = host("Bo", "Cy");
        // Bo says goodbye; Cy is told Bo's state changed to 1, and the spinner drops to three
        // entries.
        peers[0].send(Command.BYE_COMMAND + "\0");
        assertEquals("54\0" + "1\0" + "1", peers[1].await("54\0" + "1\0"));
        Phone.run(200);
        assertTrue(row(1).endsWith("state 1"));
        Spinner spinner = activity.findViewById(R.id.spinner);
        assertEquals(3, spinner.getCount());

        // Rejoining with the same id gives Bo the badge 1 row again, with state 3: still three
        // rows, and four spinner entries.
        Peer again = new Peer("Bo", "id-Bo");
        assertTrue(again.await("40\0").startsWith("40\0" + "1\0Ann\0"));
        waitFor("Bo reconnected");
        Phone.run(200);
        assertTrue(row(1).endsWith("state 3"));
        assertEquals(3, rows().getChildCount());
        assertEquals(4, spinner.getCount());
    }

    @Test
    public void stopServerSendsTheStatsToEveryPlayerAndCloses() throws Exception {
        Peer[] peers = host("Bo", "Cy");
        shadowOf(activity).clickMenuItem(R.id.stop_server);
        // Each Peer gets its stats before its socket closes.
        for (Peer peer : peers) {
            assertTrue(peer.await("35\0").startsWith("35\0" + "0\0"));
            peer.await("closed");
        }
        Phone.run(500);
        // The host shows its own stats dialog.
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.personal_stats));
        assertFalse(sServer.isActive);
    }
}
