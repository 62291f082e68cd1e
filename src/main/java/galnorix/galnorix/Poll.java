/*
 * Runs one round's vote with static state, so only one poll can be open at a time. Constructing a
 * Poll clears the flag and count and calls tSession.resetVoters. vote then records each player's
 * choice until the count reaches tGame.playersCount. countVotes resolves a mafia kill and a jail,
 * updates game and session tallies, sends status directives to every player and returns the
 * result.
 */
package galnorix.galnorix;

public class Poll {
    static boolean everybodyHasVoted = false;
    private static int votesCount = 0;
    Poll(){
        everybodyHasVoted = false;
        votesCount = 0;
        tSession.resetVoters();
    }
    /**
     * Synchronized on the class, so concurrent votes update the counters one at a time. A voter
     * badge outside the list, or a target at or past its end, is ignored. A negative target is an
     * abstention that still counts toward everybodyHasVoted but not toward totalNumOfVotes. A
     * repeat vote moves mVotedAgainstWho and adds to the new target's total, but is not counted
     * twice.
     */
    static synchronized void vote(int votersBadge, int targetBadge){
        int playersSize = tSession.sPlayers.size();
        if (votersBadge < 0 || votersBadge >= playersSize || targetBadge >= playersSize)
            return;
        if (targetBadge >=0){
            tSession.sPlayers.get(targetBadge).mWasVotedTotally++;
            tSession.sPlayers.get(votersBadge).mVotedAgainstWho = targetBadge;
        }
        if (!tSession.sPlayers.get(votersBadge).didVote){
            tSession.sPlayers.get(votersBadge).didVote = true;
            votesCount++;
            if (votesCount == tGame.playersCount)
            {
                new Message("mVotesCount: "+votesCount+" mPlayersCount: "+tGame.playersCount).debug();
                everybodyHasVoted = true;
            }
            if (targetBadge >=0){
            tSession.totalNumOfVotes++;}
        }
    }
    static Player[] countVotes(){
        Player toJail = null;
        Player toKill = null;
        Player choiceToJail = null;
        Player choiceToKill = null;
        // Jail needs more than half of the surviving civilians and deputies: 5 left gives
        // ceil(2.55) = 3, 4 left gives ceil(2.04) = 3, and 2 left gives 2.
        int majority = (int) Math.ceil((tGame.civiesLeft+tGame.deputiesLeft)*0.51);
        for (Player p: tSession.sActivePlayers){
            if (p.mVotedAgainstWho < 0)continue;
            Player v = tSession.sPlayers.get(p.mVotedAgainstWho);
            //Mafia votes count towards a kill, everyone else's towards jail
            if (p.mRole == User.ROLE_MAFIA){
                v.mWasVotedToBeKilled++;
                // A kill needs the count to equal mafiaLeft, so every surviving mafia member must
                // vote for one target; with 2 mafia on badge 3, the second vote sets choiceToKill.
                if (v.mWasVotedToBeKilled == tGame.mafiaLeft)
                    choiceToKill = v;
            }
            else{
                v.mWasVotedToBeJailed++;
                if (v.mWasVotedToBeJailed>=majority)
                    choiceToJail = v;
            }
        }

        //if the mafia won the poll, kill to who
        if (choiceToKill != null) {
            toKill = choiceToKill;
            // The victim is removed before the credit loops and the jail step, so it earns no
            // credit.
            tSession.sActivePlayers.remove(toKill);
            switch (toKill.mRole){
                case User.ROLE_CIVIL:    tSession.totalCivilsKilled++;
                    for (Player m:tSession.sActivePlayers)
                        if (m.mRole == User.ROLE_MAFIA)m.mCiviesKilled++;
                    tGame.civiesLeft--;
                    break;
                case User.ROLE_DEPUTY:
                    tSession.totalDeputiesKilled++;
                    for (Player m:tSession.sActivePlayers)
                        if (m.mRole == User.ROLE_MAFIA)m.mDeputiesKilled++;
                    tGame.deputiesLeft--;
                    break;
                case User.ROLE_MAFIA:
                    tSession.totalMafiaKilled++;
                    tGame.mafiaLeft--;
                    break;
            }



        }
        //now jail
        toJail = choiceToJail;
        // When the same player is both killed and jailed, the kill has already removed and counted
        // them, so the jail step is skipped.
        if(toJail!=null && toJail!=toKill){
            tSession.sActivePlayers.remove(toJail);

            switch (toJail.mRole){
                case User.ROLE_CIVIL:  tSession.totalCivilsJailed++;
                    tGame.civiesLeft--;
                    break;
                case User.ROLE_DEPUTY: tSession.totalDeputiesJailed++;
                    tGame.deputiesLeft--;
                    break;
                case User.ROLE_MAFIA:
                    // Each remaining non-mafia player who voted for the jailed mafia member gets
                    // jail credit.
                    for (Player m:tSession.sActivePlayers)
                        if (m.mRole != User.ROLE_MAFIA && m.mVotedAgainstWho == toJail.mBadge)
                            m.mMafiaJailed++;

                    tSession.totalMafiaJailed++;
                    tGame.mafiaLeft--;
                    break;
            }

        }
        // The next poll waits for this many votes: the players still active.
        tGame.playersCount = tSession.sActivePlayers.size();

        // A kill and jail on one player is reported only as a kill and counted as neither a tie
        // nor a miss.
        if (toJail == toKill && toKill != null)
                    {
                        Directive.updateStatus(toKill.mBadge,Player.STATUS_KILLED).sendAll();
                        toKill.mWasKilled++;
                        toKill.mWasVoted++;
                        tSession.totalKilled++;
                    }
                    else {
            if (toJail == null)
                   {
                       tSession.totalTies++;
                   }
                   else {
                       Directive.updateStatus(toJail.mBadge,Player.STATUS_JAILED).sendAll();
                       toJail.mWasJailed++;
                       toJail.mWasVoted++;
                       tSession.totalJailed++;
                   }
            if (toKill == null)
                {
                    tSession.totalMisses++;
                }
                   else {
                       Directive.updateStatus(toKill.mBadge,Player.STATUS_KILLED).sendAll();
                       toKill.mWasKilled++;
                       toKill.mWasVoted++;
                       tSession.totalKilled++;
                   }
                }

        // Index 0 is the killed player and index 1 the jailed one; either may be null, and both
        // may be the same player.
        return new Player[]{toKill,toJail};
    }



}
