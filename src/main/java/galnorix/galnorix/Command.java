/*
 * Handles a NUL-separated command string received from a player's connection and relays or applies
 * it against the players in tSession; the static helpers build the same strings on the sending
 * side and send them through Message. The constructor splits the text, reads the leading number as
 * the command code (non-numeric text gives 0, which matches no case) and dispatches on it. Any
 * exception inside a case, such as a missing field or an unknown badge, is posted as an error
 * message and the command is dropped.
 */
package galnorix.galnorix;

public class Command extends Message {

    static final int ANONYMOUS_MESSAGE = 10;
    static final int BROADCAST_MESSAGE = 11;
    static final int WHISPER_MESSAGE = 12;
    static final int SERVICE_MESSAGE = 13;
    static final int POP_MESSAGE = 14;
    static final int MAFIA_MESSAGE = 15;
    static final int VOTE_COMMAND = 20;
    static final int RENAME_COMMAND = 21;
    static final int HELLO_COMMAND = 25;
    static final int BYE_COMMAND = 26;
    static final int CHECK_COMMAND = 27;

    Command(tConnection tConnection, int badge, String command) {
        String[] c = command.split("\0");
        int intCommand = c[0].matches("\\d+") ? Integer.valueOf(c[0]) : 0;
        new Message("command: " + command).debug();
        try {
        switch (intCommand) {
                case MAFIA_MESSAGE:
                    // The sender's badge is inserted before the text so mafia members see who
                    // wrote it.
                    new Message(MAFIA_MESSAGE + "\0" + badge + "\0" + c[1])
                            .sendMafia();
                    break;
                case BROADCAST_MESSAGE:            //BroadcastChatMessageCommand
                    // The sender's badge is appended after the text.
                    new Message(command + "\0" + badge).sendAll();
                    break;
                case ANONYMOUS_MESSAGE:
                    // Forwarded unchanged, so no sender badge reaches the other players.
                    new Message(command).sendAll();
                    break;
                case SERVICE_MESSAGE:
                    new Message(command).sendAll();
                    break;
                case WHISPER_MESSAGE:
                    // c[1] is the target badge and c[2] the text; the target receives the sender's
                    // badge, and the sender gets back a rebound naming the target.
                    new Message(WHISPER_MESSAGE + "\0" + badge + "\0" + c[2]).send(
                            tSession.sPlayers.get(Integer.valueOf(c[1])).mConnection.mOutputStream);
                    // confirmation of the sent whisper back to the sender
                    new Message(Directive.WHISPER_REBOUND + "\0" + c[1] + "\0" + c[2]).send(tConnection.mOutputStream);
                    break;
                case VOTE_COMMAND:
                    // The voter is taken from the connection's badge, not from the badge argument.
                    Poll.vote(tConnection.mBadge, Integer.valueOf(c[1]));
                    new Message(tSession.sPlayers.get(tConnection.mBadge).mUsername + " voted for " +
                            tSession.sPlayers.get(Integer.valueOf(c[1])).mUsername).debug();
                    break;
                case RENAME_COMMAND:
                    tSession.sPlayers.get(badge).mUsername = c[1];
                    Directive.updateUsername(badge, c[1]);
                    // Rebuilt after the rename so the cached player list string carries the new
                    // name.
                    tSession.sPlayersString = User.playerlistToString();
                    break;
                case CHECK_COMMAND:
                    Player player = tSession.sPlayers.get(badge);
                    // The flag is cleared before the reveal, so each grant allows one check; the
                    // checked player's role is sent only to the checker.
                    if (player.canCheck) {
                        player.canCheck = false;
                        int chosen = Integer.valueOf(c[1]);
                        if (tSession.sPlayers.get(chosen).mRole == User.ROLE_MAFIA) {
                            tSession.sPlayers.get(badge).mMafiaDiscovered++;
                            tSession.sPlayers.get(chosen).mWasMade++;
                        }
                        Directive.updateRole(chosen, tSession.sPlayers.get(chosen).mRole).send(player.mConnection.mOutputStream);
                    }
                    break;
                case BYE_COMMAND:
                    tConnection.close();
                    break;
                case HELLO_COMMAND:
                    // Fields follow hello(): c[1] username, c[2] id, c[3] brand, c[4] model. A
                    // known id reattaches the existing player to this connection; otherwise a new
                    // player is added.
                    int playerBadge = checkExistence(c[2]);
                    if (playerBadge != -1) {
                        tConnection.mBadge = playerBadge;
                        player = tSession.sPlayers.get(playerBadge);
                        player.mConnection = tConnection;
                        Directive.set(playerBadge).send(player);
                        // A reconnecting player with a role in a running game becomes active, one
                        // returning outside a game becomes active, and one without a role during a
                        // game is set ready.
                        if (tGame.isOn && player.mRole != User.ROLE_NONE) {
                            new Message("TYPE 1").debug();
                            player.mState = User.ACTIVE;
                            Directive.updateState(playerBadge, User.ACTIVE).sendAll();
                            if (player.mStatus == User.STATUS_NONE)
                                Directive.updateRole(-1, player.mRole).send(player);
                        } else if (!tGame.isOn) {
                            new Message("TYPE 2").debug();
                            player.mState = User.ACTIVE;
                            Directive.updateState(playerBadge, User.ACTIVE).sendAll();
                        } else {
                            new Message("TYPE 3").debug();
                            player.mState = User.READY;
                            Directive.updateState(playerBadge, User.READY).sendAll();
                        }
                        new Message(SERVICE_MESSAGE + "\0" + String.format(Strings.user_reconnected, player.mUsername))
                                .sendAll();
                    } else {
                        tConnection.mBadge = tSession.addPlayer(c[1], c[2], c[3], c[4], tConnection);
                        if (tGame.isOn) Directive.updateState(tConnection.mBadge, User.READY).sendAll();
                    }
                    break;
        }
        } catch (Exception e) {
            new Message("ERROR: command switch: " + e).post();
            e.printStackTrace();
        }
    }

    static void vote(int badge) {
        new Message(VOTE_COMMAND + "\0" + badge).send();
    }
    static void rename(String username) {
        new Message(RENAME_COMMAND + "\0" + username).send();
    }
    static void hello(String username, String id, String brand, String model) {
        new Message(HELLO_COMMAND + "\0" + username + "\0" + id + "\0" + brand + "\0" + model).send();
    }
    static void bye() {
        // The trailing separator leaves split with just the code, since String.split drops
        // trailing empty strings.
        new Message(BYE_COMMAND + "\0").send();
    }

    public static void check(int badge) {
        new Message(CHECK_COMMAND + "\0" + badge).send();
    }


    /**
     * Linear scan returning the badge of the first player with this id, or -1 when none matches.
     */
    private static int checkExistence(String id) {
        for (Player player :
                tSession.sPlayers)
            if (player.mId.equals(id))
                return player.mBadge;
        return -1;
    }
}
