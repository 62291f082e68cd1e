/*
 * Holds the shared state of a game session in static fields: the player lists, the numbered game
 * options, the random source and the running statistics. A session begins with one of two
 * constructors, players join through addPlayer, each game starts with newGame, and endSession
 * sends the final statistics to every player. getControlString and setUp turn the boolean options
 * into one decimal number and back.
 */
package galnorix.galnorix;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Random;

public class tSession {

    /**
     * sPlayers holds everyone who joined, sActivePlayers those in the current game, and
     * sOriginalPlayers a copy of that game's starting roster.
     */
    static ArrayList<Player> sPlayers, sOriginalPlayers, sActivePlayers;
    static ArrayList<User> sUserlist;
    static String sPlayersString;
    static tSession sSession;
    static Random rnd;
    static long startedAt, finishedAt;

    static double MAFIA_RATIO = 0.4;

    /**
     * Next badge to hand out; addPlayer returns it and then increments it.
     */
    static int mLastBadge = 0;
    /**
     * Indexes into gameOptions; TIME_LIMIT and COOLDOWN hold seconds as Integer and the rest hold
     * Boolean flags, each read back with a cast.
     */
    static final int TIME_LIMIT  = 0;
	static final int COOLDOWN	 = 1;
	static final int HAS_CHAT 	 = 2;
	static final int HAS_ANON_CHAT = 3;
    static final int HAS_MAFIA_CHAT  = 4;
    static final int HAS_PRIVATE_CHAT= 5;
	static final int HAS_DEPUTY  = 6;
    static final int HAS_DON     = 7;
    static final int RESERVED1	 = 8;

    /**
     * Slot order matters to setUp, which maps binary digits to slots counting down from RESERVED1.
     */
    static Object[] gameOptions =
            { 120, 10, true, true, true, true, true, false, true };
    static boolean showSetup = true;

    // statistics
    static int fastestGameByRounds = 999;
    /**
     * Sentinels: 999 rounds and 999999999 ms mean that no game has finished, and endSession sends
     * an empty field while the time still equals its sentinel.
     */
    static long fastestGameByTime = 999999999L;
    static int longestGameByRounds;
    static long longestGameByTime;
    static int mBestDeputy, mBestMafia, mJailedTheMostTimes, mKilledTheMostTimes,
            mLeastVoted, mMaxScore, mMostVoted, mNeverJailed, mNeverKilled, mNeverVotedFor;
    static int totalCivilsJailed, totalCivilsKilled, totalDeputiesJailed, totalDeputiesKilled,
            totalJailed, totalKilled, totalMafiaJailed, totalMafiaKilled, totalMisses,
            totalNumOfGames, totalNumOfRounds, totalNumOfVotes, totalTies;

    // CONSTRUCTORS ***************************************************

    tSession () {
        // A fresh session restarts badges at 0, so each badge equals its player's index in
        // sPlayers, and the options go back to their defaults.
        mLastBadge = 0;
        sPlayers =  new ArrayList<Player>();
        sPlayersString = "";
        sSession = this;
        startedAt = System.currentTimeMillis();
        defaultSettings();
        rnd = new Random(System.currentTimeMillis());
    }

     static void defaultSettings() {
        gameOptions[TIME_LIMIT] = 120;
        gameOptions[COOLDOWN] = 10;
        gameOptions[HAS_CHAT] = true;
        gameOptions[HAS_ANON_CHAT] = true;
        gameOptions[HAS_MAFIA_CHAT] = true;
        gameOptions[HAS_PRIVATE_CHAT] = true;
        gameOptions[HAS_DEPUTY] = true;
        gameOptions[HAS_DON] = false;
        gameOptions[RESERVED1] = true;
		MAFIA_RATIO = 0.4;
	}

    tSession (ArrayList<Player> list) {
        // Continuing badges from the list size makes the next badge the index the next player will
        // have in sPlayers.
        mLastBadge = list.size();
        sPlayers = list;
        sPlayersString = User.playerlistToString();
        sSession = this;
        startedAt = System.currentTimeMillis();
    }


	// other methods

    /**
     * creates a new Player object from parameters fed into it, adds it to sPlayers and announces it to all connected users
     */
    static synchronized int addPlayer (String username, String secretID, String brand, String model, tConnection connection) {
        new Message("adding new player").debug();

        Player player = new Player(username, brand, model, mLastBadge);
        player.mId = secretID;
        player.mConnection = connection;
        player.mBadge = mLastBadge;
        player.mConnection.mBadge = player.mBadge;
        // The joining connection is told its own badge before the new player is broadcast to
        // everyone.
        Directive.set(player.mBadge).send(connection.mOutputStream);

        sPlayers.add(player);
        Directive.add(player).sendAll();
        sPlayersString = User.playerlistToString();

        // Returns the badge just given, then advances the counter; synchronized keeps two joins
        // from getting the same badge.
        return mLastBadge++;
    }


    static tGame newGame() {
        sActivePlayers = new ArrayList<Player>();

        for (Player u : sPlayers) {
			// Roles are reset to ROLE_NONE, which assignRoles relies on; players below READY sit
			// this game out as INACTIVE.
			u.mRole = User.ROLE_NONE;
			if (u.mState < User.READY)
				u.mState = User.INACTIVE;
			else {
				u.mState = User.ACTIVE;
				sActivePlayers.add(u);
			}
		}
		// Fewer than three active players only posts a notice; the game below still starts.
		if (sActivePlayers.size() < 3) new Message(Strings.minimum).post();
		// A separate copy, so later changes to sActivePlayers leave intact the starting roster
		// that endGame scores.
		sOriginalPlayers = new ArrayList<Player>(sActivePlayers);

        tGame game = new tGame();
        // Set before the menu is refreshed, which may happen before the game's thread runs.
        tGame.isOn = true;
        ActivityMain.mActivity.invalidateOptionsMenu();
        game.start();
        totalNumOfGames++;
        sServer.doDiscovery = false;

        return game;
    }


    static void resetVoters() {
        for (Player p : sPlayers) {
        	// Clears per-round tallies; -1 marks that no vote was cast, and each deputy may check
        	// again.
        	p.mWasVotedToBeKilled = 0;
			p.mWasVotedToBeJailed = 0;
			p.mVotedAgainstWho = -1;
			p.didVote = false;
			if (p.mRole == User.ROLE_DEPUTY)
				p.canCheck = true;
		}
	}

	/**
	 * collects statistics for this game session and sends them to connected clients
	 */
	static void endSession() {
		// Thresholds start at 0, so in a category where nobody scores above 0 the static m field
		// keeps its earlier value; leastVotes starts at 999, so any player below that sets it.
		int bestMafia = 0, jailedTimes = 0, mostVotes = 0, leastVotes = 999, killedTimes = 0, highScore = 0;
		int bestDeputy = 0;
		for (Player p : sPlayers) {
			if (p.mCiviesKilled + p.mDeputiesKilled > bestMafia) { bestMafia = p.mCiviesKilled + p.mDeputiesKilled; mBestMafia = p.mBadge; }
			// Comparisons are strict, so ties keep the earlier player.
			if (p.mWasJailed > jailedTimes) { jailedTimes = p.mWasJailed; mJailedTheMostTimes = p.mBadge; }
			if (p.mWasVotedTotally > mostVotes) { mostVotes = p.mWasVotedTotally; mMostVoted = p.mBadge; }
			if (p.mWasVotedTotally < leastVotes) { leastVotes = p.mWasVotedTotally; mLeastVoted = p.mBadge; }
            if (p.mMafiaDiscovered > bestDeputy) { bestDeputy = p.mMafiaDiscovered; mBestDeputy = p.mBadge; }
            if (p.mWasKilled > killedTimes) { killedTimes = p.mWasKilled; mKilledTheMostTimes = p.mBadge; }
            if (p.mScore > highScore) { highScore = p.mScore; mMaxScore = p.mBadge; }
		}
        String fastestGameTimeString = fastestGameByTime == 999999999L ? "" : Help.timeToStr(fastestGameByTime);
        String longestGameTimeString = longestGameByTime == 0L ? "" : Help.timeToStr(longestGameByTime);

        // Layout: SESSION_ENDS, then 13 session fields each after a NUL, then a trailing NUL,
        // after which each player's own nine fields are appended, so all players share the first
        // part and each gets only their own details.
        String social = Directive.SESSION_ENDS +
                "\0" + totalNumOfGames +
                "\0" + Help.timeToStr(System.currentTimeMillis() - startedAt) +
                "\0" + fastestGameTimeString +
                "\0" + longestGameTimeString +
                "\0" + mBestMafia +
                "\0" + mBestDeputy +
                "\0" + mKilledTheMostTimes +
                "\0" + mJailedTheMostTimes +
                "\0" + mMostVoted +
                "\0" + mLeastVoted +
                "\0" + totalMisses +
                "\0" + totalTies +
                "\0" + mMaxScore +
                "\0";
		for (Player p : sPlayers) {
			String details =
                  p.mMafiaJailed +
			      "\0" + p.mWasKilled +
			      "\0" + p.mWasJailed +
			      "\0" + p.mWasVoted +
			      "\0" + p.mDeputiesKilled +
			      "\0" + p.mCiviesKilled +
                  "\0" + p.mWasMade +
                  "\0" + p.mMafiaDiscovered +
                  "\0" + p.mScore;
			new Message(social + details).send(p);
		}
	}

	static String getControlString() {
		// Packs each flag into one bit, from 64 for HAS_CHAT down to 1 for RESERVED1. The
		// defaults, with every flag on except HAS_DON, give 64+32+16+8+4+1 = 125, and all seven
		// bits together make 127, which still fits in a byte.
		byte control = 0;
		if ((boolean) gameOptions[HAS_CHAT]) control += 64;
        if ((boolean) gameOptions[HAS_ANON_CHAT]) control += 32;
		if ((boolean) gameOptions[HAS_MAFIA_CHAT]) control += 16;
        if ((boolean) gameOptions[HAS_PRIVATE_CHAT]) control += 8;
		if ((boolean) gameOptions[HAS_DEPUTY]) control += 4;
		if ((boolean) gameOptions[HAS_DON]) control += 2;
		if ((boolean) gameOptions[RESERVED1]) control += 1;
		return String.valueOf(control);
    }

	public static void setUp (String control) {

		// Decimal text becomes binary digits, so "125" becomes "1111101".
		String set = Integer.toBinaryString(Integer.parseInt(control, 10));
		new Message("control: " + set).debug();


		int index = 0;
		// The last digit goes to RESERVED1 and each earlier digit to the slot below it, so
		// "1111101" turns HAS_DON off and the other six flags on. "101" (5) fills only RESERVED1,
		// HAS_DON and HAS_DEPUTY, and the loop below clears HAS_PRIVATE_CHAT down to HAS_CHAT.
		// TIME_LIMIT and COOLDOWN are left unchanged.
		for (int i = set.length(); --i >= 0; )
			gameOptions[RESERVED1-index++] = set.charAt(i) == '1';
		// bits above the highest set one are off
		while (index <= 6)
			gameOptions[RESERVED1-index++] = false;

		new Message(Arrays.toString(gameOptions)).debug();

	}
}
