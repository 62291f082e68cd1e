/*
 * Runs one game on its own thread: run deals roles through assignRoles, then repeats rounds that
 * open a Poll and wait until everyone has voted, the time limit runs out or the game is switched
 * off, then counts the votes and checks the ending conditions. The static counters and flags are
 * shared with the rest of the app, and isOn is the switch that both endGame and terminate clear to
 * stop the game. Win scores and the round and time records are updated only by endGame; terminate
 * stops the game without them.
 */
package galnorix.galnorix;

public class tGame extends Thread {
    /**
     * Wall-clock start in milliseconds, which endGame uses to time the whole game.
     */
    private long startedAt;
    private int numOfRounds = 0;

    static final int MAFIA_WIN = 1;
    static final int CIVIES_WIN = 0;
    static final int GAME_ABORTED = -1;

    /**
     * Role counters set by assignRoles and read by the ending checks after each vote count.
     */
    static int civiesLeft, mafiaLeft, deputiesLeft;
    /**
     * Badges of the mafia players, filled from the last slot down; endGame rewards these players
     * on a mafia win.
     */
    static int[] mMafiaBadges;
    static int playersCount;
    /**
     * isPaused stretches a timed round: each tick of the countdown keeps sleeping while it is set.
     */
    static boolean isOn, roundOn, isPaused;

    @Override
    public void run () {
        startedAt = System.currentTimeMillis();
        isOn = true;
        playersCount = assignRoles();

// LOOP-O-THE-GAME ***************************************************
        while (isOn) {
            roundOn = true;
            Directive.newRound(++numOfRounds);
            tSession.totalNumOfRounds++;

            new Poll();
            // With a positive time limit in seconds, the round lasts at most that many one-second
            // ticks; with zero or less it waits without limit for the votes or the end of the
            // game.
            if ((int) tSession.gameOptions[tSession.TIME_LIMIT] > 0) {
            	int countdown = (int) tSession.gameOptions[tSession.TIME_LIMIT];

	        	while ((countdown--) > 0) {
                    if (Poll.everybodyHasVoted || !isOn) break;

        	        try {
        	            // The do-while sleeps at least one second per tick and then keeps sleeping
        	            // while paused, so paused time is not taken off the countdown.
        	            do
                            Thread.sleep(1000);
        	            while (isPaused);
        	        } catch (InterruptedException ex) {
        	            new Message ("tGame: interrupted: " + ex).debug();
        	            ex.printStackTrace();
        	            roundOn = false;
                        return;
        	        }
        	    }
        	} else
				while (!Poll.everybodyHasVoted && isOn)
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException ex) {
                            new Message("tGame: interrupted: " + ex).debug();
                            ex.printStackTrace();
                            roundOn = false;
                            return;
                        }

            // Only the first two entries of the returned array are used, and they are passed to
            // roundEnds after the checks below.
            Player[] lastSacrifice = Poll.countVotes();
            roundOn = false;
// endings *********************************************************
            if (civiesLeft + deputiesLeft == 0) { endGame(MAFIA_WIN);   return;}
            if (mafiaLeft == 0) 	 			{ endGame(CIVIES_WIN);  return; }
            if (mafiaLeft > 0 &&
				civiesLeft == 1 && deputiesLeft == 0)
												{ endGame(MAFIA_WIN);   return; }
            if (mafiaLeft > 0 &&
				civiesLeft == 0 && deputiesLeft == 1)
            									{ endGame(MAFIA_WIN);   return; }
//******************************************************************
            Directive.roundEnds(lastSacrifice[0], lastSacrifice[1]);
            // An interrupt during the cooldown ends the game thread, as in the round above.
            try { Thread.sleep((int) tSession.gameOptions[tSession.COOLDOWN]*1000); }
            catch (InterruptedException e) { e.printStackTrace(); return; }
        }
    }

    // roles: 0 unassigned, 1 civie, 2 deputy, 3 mafia
    private int assignRoles() {
        int usersCount = tSession.sActivePlayers.size();
        new Message("-w Active players: " + usersCount).debug();
        // The mafia count rounds down: 7 players × 0.4 = 2.8 gives 2 mafia, and with a deputy
        // civiesLeft becomes 7 − (2 + 1) = 4.
        int mafiaCount = (int) (usersCount * tSession.MAFIA_RATIO);
        new Message("number of mafia: " + mafiaCount).debug();

        User user;
        mafiaLeft = mafiaCount;
        deputiesLeft = 0;
        mMafiaBadges = new int[mafiaCount];
        String mafiaBadges = "";

        if ((boolean) tSession.gameOptions[tSession.HAS_DEPUTY]) {
	        // The deputy is picked first, and the mafia draw below skips them because only players
	        // still at ROLE_NONE can become mafia; newGame resets every role to ROLE_NONE
	        // beforehand.
	        tSession.sActivePlayers.get(tSession.rnd.nextInt(usersCount)).mRole = User.ROLE_DEPUTY;
			deputiesLeft = 1;
		}
		civiesLeft = usersCount- (mafiaLeft + deputiesLeft);
		// Random draws repeat until an unassigned player turns up, so a repeated pick is just
		// drawn again.
		while (mafiaCount > 0) {
            user = tSession.sActivePlayers.get(tSession.rnd.nextInt(usersCount));
            if (user.mRole == User.ROLE_NONE) {
            	user.mRole = User.ROLE_MAFIA;
            	mMafiaBadges[--mafiaCount] = user.mBadge;
            	// Each badge is preceded by a NUL separator, in draw order: badges drawn as 4 and
            	// then 1 give NUL, 4, NUL, 1.
            	mafiaBadges = mafiaBadges.concat("\0" + user.mBadge);
            }
        }

		// assign roles
		for (Player p : tSession.sActivePlayers) {
		    if (p.mRole == User.ROLE_NONE) p.mRole = User.ROLE_CIVIL;
		    // Only mafia players receive the list of mafia badges; everyone else gets an empty
		    // string.
		    if (p.mRole == User.ROLE_MAFIA) {
				Directive.newGame(mafiaLeft,
								  deputiesLeft,
								  civiesLeft,
								  (int) tSession.gameOptions[tSession.TIME_LIMIT],
								  p.mRole,
								  mafiaBadges)
					     .send(p);
			} else
				Directive.newGame(mafiaLeft,
								  deputiesLeft,
								  civiesLeft,
								  (int) tSession.gameOptions[tSession.TIME_LIMIT],
								  p.mRole,
								  "")
					     .send(p);
			new Message(p.mUsername + " " + User.ROLE_STRINGS[p.mRole]).debug();
		}

		return usersCount;
	}

	private void endGame(int result) {
        String recipients = "";
		if (result == MAFIA_WIN) {
			for (int b : mMafiaBadges) {
			    // Uses the badge as an index into sPlayers, which matches addPlayer: each new
			    // player gets the next badge as it is appended.
			    tSession.sPlayers.get(b).incScore(1, false);
			    recipients = recipients.concat("\0" + b);
			}
			Directive.gameEnds(MAFIA_WIN, recipients);
		} else { // CIVIES_WIN
            // A civilian win is scored over sOriginalPlayers, the roster at game start, so every
            // non-mafia player who began the game scores.
            for (Player p : tSession.sOriginalPlayers) {
                if (p.mRole != User.ROLE_MAFIA) {
                    p.incScore(1, false);
                    recipients = recipients.concat("\0" + p.mBadge);
                }
            }
            Directive.gameEnds(CIVIES_WIN, recipients);
        }
        if (numOfRounds > tSession.longestGameByRounds) tSession.longestGameByRounds = numOfRounds;
        // fastestGameByRounds starts at 999, so the first game shorter than that sets it.
        if (numOfRounds < tSession.fastestGameByRounds) tSession.fastestGameByRounds = numOfRounds;
        long totalTime = System.currentTimeMillis() - startedAt;
        if (totalTime > tSession.longestGameByTime) tSession.longestGameByTime = totalTime;
        if (totalTime < tSession.fastestGameByTime) tSession.fastestGameByTime = totalTime;

		// isOn is cleared before updateMenu runs, the same order newGame uses when it sets the
		// flag before refreshing the menu.
		isOn = false;
		ActivityMain.updateMenu();
    }

	void terminate() {
        // The interrupt wakes run from its sleep so that it returns without counting votes, and
        // gameEnds goes out without a result.
        interrupt();
		Directive.gameEnds();
		isOn = false;
		ActivityMain.updateMenu();
    }

    /**
     * Static hook to cut a round short: it buzzes, stops the running timer if there is one and
     * refreshes the spinner.
     */
    public static void endRound() {
		// BUZZ!
        ActivityMain.buzz();
        if (ActivityMain.sTimer != null)
			ActivityMain.sTimer.terminate();
		ActivityMain.updateSpinner();
    }
}
