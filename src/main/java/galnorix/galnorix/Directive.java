/*
 * Parses and builds the text commands exchanged between game clients: fields separated by NUL
 * characters, the first a numeric command code. The constructor decodes one received message and
 * applies it directly to shared state (tSession.sUserlist, tSession.gameOptions, ActivityMain's
 * static fields and the round timer), then refreshes the UI. The static methods produce the
 * matching layouts for sending, either returning a Message or sending it to all with sendAll.
 * Sender and receiver must agree on field order, e.g. roundEnds writes killed before jailed and
 * ROUND_ENDS reads them in that order.
 */
package galnorix.galnorix;

public class Directive extends Message {
    /**
     * Codes are grouped by range: 10s for chat kinds, 30s and 40s for game flow and connection
     * setup, 50s for per-user updates; NO_COMMAND stands for any first field that isn't a number.
     */
    static final int NO_COMMAND = 0,
        ANONYMOUS_MESSAGE = 10, BROADCAST_MESSAGE = 11, WHISPER_MESSAGE = 12,
        SERVICE_MESSAGE = 13, POP_MESSAGE = 14, MAFIA_MESSAGE = 15, WHISPER_REBOUND = 16,

        NEW_GAME = 30, NEW_ROUND = 31, PAUSE_GAME = 32, ROUND_ENDS = 33, GAME_ENDS = 34, SESSION_ENDS = 35, SET_DIRECTIVE = 40, ADD_DIRECTIVE = 41, DISCONNECT_DIRECTIVE = 42,

        UPDATE_STATUS = 50,  UPDATE_USERNAME = 51,
        UPDATE_ROLE = 52, UPDATE_ACTIVE = 53,
        UPDATE_STATE = 54;

    Directive(tConnection client, String msg) {
        int cmd;
        // String.split drops trailing empty strings, so "32\0" from pauseGame gives a one-element
        // array.
        String[] s = msg.split("\0");

        // Only plain digits count, so an empty or signed first field becomes 0 and hits the
        // default case; a digit string too large for int makes Integer.valueOf throw here, outside
        // the try.
        if(s[0].matches("\\d+")){
            cmd = Integer.valueOf(s[0]);
        } else {
            cmd = 0;
        }

        new Message("directive: " + msg).debug();
        // An exception in any case, such as a missing field, a bad number or a badge past the
        // list's end, is posted as an error message with its stack trace printed.
        try {
            switch (cmd) {
                case UPDATE_ROLE: {
                        int badge = Integer.valueOf(s[1]);
                        int role = Integer.valueOf(s[2]);
                        User user;
                        // A negative badge refers to the local player
                        if(badge < 0){
                            user = tSession.sUserlist.get(ActivityMain.serverConnection.mBadge);
                            // Only the local player's role is also kept in ActivityMain.mRole; for
                            // others just the User object changes.
                            ActivityMain.mRole = role;
                        } else {
                            user = tSession.sUserlist.get(badge);
                        }

                        // role indexes User.ROLE_STRINGS directly, so a role outside that array
                        // throws before anything is changed.
                        new Message(String.format(Strings.user_is, user.mUsername, User.ROLE_STRINGS[role])).post();
                        user.mRole = role;
                        user.mHolderView.updateRole();

                        // Each per-user update ends with ActivityMain.updateUsers after the holder
                        // view refresh, so list-wide views follow the row change.
                        ActivityMain.updateUsers();
                    }
                    break;
                case UPDATE_STATE: {
                        int badge = Integer.valueOf(s[1]);
                        int state = Integer.valueOf(s[2]);
                        User user = tSession.sUserlist.get(badge);
                        user.mState =  state;
                        user.mHolderView.updateState();

                        ActivityMain.updateUsers();
                    }
                    break;
                case UPDATE_STATUS: {
                        int badge = Integer.valueOf(s[1]);
                        int status = Integer.valueOf(s[2]);
                        User user = tSession.sUserlist.get(badge);
                        user.mStatus = status;
                        user.mHolderView.updateStatus();

                        ActivityMain.updateUsers();
                    }
                    break;
                case UPDATE_USERNAME: {
                        User user = tSession.sUserlist.get(Integer.valueOf(s[1]));
                        // The old name is read before it is overwritten so the rename notice can
                        // show both names.
                        String oldName = user.mUsername;
                        String newName = s[2];
                        user.mUsername = newName;
                        user.mHolderView.updateUsername();
                        ActivityMain.updateSpinner();

                        new Message(String.format(Strings.user_renamed, oldName, newName)).post();

                        ActivityMain.updateUsers();
                    }
                    break;
                case NEW_GAME: {
                        //Setting options
                        User mUser = tSession.sUserlist.get(client.mBadge);
                        // Fields follow newGame(): s[1..3] the three team counts, s[4] the time
                        // limit, s[5] the control string for tSession.setUp, s[6] the local role;
                        // mUser is looked up by client.mBadge before User.resetAll() and only gets
                        // the role afterwards.
                        tSession.gameOptions[tSession.TIME_LIMIT] = Integer.valueOf(s[4]);
                        new Message(String.format(Strings.game_started, s[1], s[2], s[3])).post();

                        User.resetAll();
                        tSession.setUp(s[5]);
                        int role = ActivityMain.mRole = Integer.valueOf(s[6]);
                        // popupRole receives the whole field array, not just the role.
                        ActivityMain.mActivity.popupRole(s);
                        mUser.mRole = role;

                        ActivityMain.newGame();
                    }
                    break;
                case DISCONNECT_DIRECTIVE: break;
                case ADD_DIRECTIVE: {
                        User user;
                        new Message(String.format(Strings.new_guy, s[1], s[2], s[3])).post();
                        // stringToUser takes the whole array including the command code at index
                        // 0, the same layout SET_DIRECTIVE builds with its "0" prefix.
                        user = User.stringToUser(s);
                        tSession.sUserlist.add(user);
                        ActivityMain.updateSpinner();
                        ActivityMain.addUserWithAnimation(user);
                    }
                    break;
                case SET_DIRECTIVE: {
                        ActivityMain.isOnline = true;
                        User user;
                        // s[1] is the badge assigned to this client and s[2] the host's username,
                        // matching what set() writes.
                        client.mBadge = Integer.valueOf(s[1]);
                        new Message(String.format(Strings.connected, s[2], s[1])).post();

                        // Each user is sent as seven consecutive fields
                        for (int i = 3; i < s.length; i++) {
                            new Message("DIRECTIVE: adding new user " + s[i]).debug();
                            // The six s[i++] reads plus s[i] consume s[i] to s[i+6], and the
                            // loop's own i++ moves to the next group: from i=3 it reads
                            // s[3]..s[9], then i becomes 10; a group cut short at the end throws
                            // and the outer handler stops the loop.
                            user = User.stringToUser(new String[]{"0", s[i++], s[i++], s[i++], s[i++], s[i++], s[i++], s[i]});
                            new Message("Username " + user.mUsername + ", badge: " + user.mBadge).debug();
                            tSession.sUserlist.add(user);
                            ActivityMain.addUserWithAnimation(user);
                        }
                    }
                    break;
                case GAME_ENDS:
                    // The round is closed through tGame before the end-of-game or end-of-round UI
                    // is shown.
                    tGame.endRound();
                    ActivityMain.mActivity.gameEnds(s);
                    break;
                case ROUND_ENDS:
                    tGame.endRound();
                    ActivityMain.mActivity.roundEnds(s[1], s[2]);
                    break;
                case NEW_ROUND:
                    ActivityMain.buzz();
                    // The timer length comes from TIME_LIMIT stored at NEW_GAME, and no timer is
                    // made when it is 0; s[1] only fills the new_round text.
                    if ((int) tSession.gameOptions[tSession.TIME_LIMIT] > 0) {
                        ActivityMain.sTimer = new Timer((int) tSession.gameOptions[tSession.TIME_LIMIT]);
                        ActivityMain.sTimer.start();
                    }

                    new Message(String.format(Strings.new_round, s[1])).post();
                    ActivityMain.newRound();
                    break;
                case PAUSE_GAME:
                    // The null check covers games with no time limit, where NEW_ROUND never
                    // created a timer.
                    if(ActivityMain.sTimer != null) { ActivityMain.sTimer.pause(); }
                    break;
                case MAFIA_MESSAGE:
                    // s[1] is a badge resolved to a username, s[2] the text; whisper and rebound
                    // use the same layout.
                    new Message(TYPE_MAFIA, tSession.sUserlist.get(Integer.valueOf(s[1])).mUsername, s[2]).post();
                    break;
                case POP_MESSAGE:
                    break;
                case SERVICE_MESSAGE:
                    new Message(s[1]).post();
                    break;
                case WHISPER_MESSAGE:
                    new Message(TYPE_WHISPER, tSession.sUserlist.get(Integer.valueOf(s[1])).mUsername, s[2]).post();
                    break;
                case WHISPER_REBOUND:
                    new Message(TYPE_WHISPER_REBOUND, tSession.sUserlist.get(Integer.valueOf(s[1])).mUsername, s[2]).post();
                    break;
                case BROADCAST_MESSAGE:
                    // Broadcast fields are passed in the opposite order to whispers: s[2] goes
                    // where they pass a username and s[1] where they pass the text.
                    new Message(TYPE_BROADCAST, s[2], s[1]).post();
                    break;
                case ANONYMOUS_MESSAGE:
                    // No sender is resolved; 0 is passed in the name position.
                    new Message(TYPE_ANONYMOUS, 0, s[1]).post();
                    break;
                case SESSION_ENDS:
                    // The whole field array goes to showStats, command code included.
                    ActivityMain.mActivity.showStats(s);
                    break;
                default: break;
            }
        } catch(Exception e){ new Message("ERROR: directive switch: " + e).post(); e.printStackTrace();}
    }

    static Message newGame(int mafiaCount, int deputiesCount, int civiesCount, int timer, int role, String players) {
        // role and players are joined with no separator, so players must be empty or start with
        // "\0" for the receiver's s[6] to hold only the role.
        return new Message(NEW_GAME + "\0" + mafiaCount + "\0" + deputiesCount + "\0" + civiesCount + "\0" + timer + "\0" + tSession.getControlString() + "\0" + role + players);
    }

    static void newRound(int timer) {
        new Message(NEW_ROUND + "\0" + timer ).sendAll();
    }

    static void pauseGame() {
        new Message(PAUSE_GAME + "\0").sendAll();
    }

    static void roundEnds(Player pKilled, Player pJailed) {
        // A null player becomes -1, the value DialogRoundEnds reads as nobody killed or nobody
        // jailed.
        int killed = pKilled == null ? -1 : pKilled.mBadge;
        int jailed = pJailed == null ? -1 : pJailed.mBadge;

        new Message(ROUND_ENDS + "\0" + killed + "\0" + jailed).sendAll();
    }

    static void gameEnds(int winner, String stats) {
        // stats is appended straight after winner, so it must start with "\0" to arrive as
        // separate fields.
        new Message(GAME_ENDS + "\0" + winner + stats).sendAll();
    }

    static void gameEnds() {
        // GAME_ABORTED takes the winner's place, and no stats fields follow.
        new Message(GAME_ENDS + "\0" + tGame.GAME_ABORTED).sendAll();
    }

    static Message set(int i) {
        // After the assigned badge and the host's name comes sPlayersString, which SET_DIRECTIVE
        // reads in groups of seven fields.
        return new Message(SET_DIRECTIVE + "\0" + i + "\0" + ActivityMain.mUsername + "\0" + tSession.sPlayersString);
    }

    static Message add(Player player) {
        // player.tostring() must supply the fields in the order User.stringToUser reads from index
        // 1.
        return new Message(ADD_DIRECTIVE + "\0" + player.tostring());
    }

    static Message disconnect() {
        return new Message(DISCONNECT_DIRECTIVE + "\0");
    }

    static Message updateStatus(int badge, int status) {
        // These builders only return the Message; the caller decides whether and to whom it is
        // sent.
        return new Message(UPDATE_STATUS + "\0" + badge + "\0" + status);
    }

    static void updateUsername(int badge, String username) {
        new Message(UPDATE_USERNAME + "\0" + badge + "\0" + username).sendAll();
    }

    static Message updateRole(int badge, int role) {
        return new Message(UPDATE_ROLE + "\0" + badge + "\0" + role);
    }

    static Message updateState(int badge, int state) {
        return new Message(UPDATE_STATE + "\0" + badge + "\0" + state);
    }
}
