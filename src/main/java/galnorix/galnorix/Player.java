/*
 * Adds a connection to User, along with the voting state that Poll reads and writes. This covers
 * didVote and mVotedAgainstWho for each poll, where a negative target means no vote, and the
 * running kill, jail and credit tallies.
 */
package galnorix.galnorix;

class Player extends User {
    String mId;
    tConnection mConnection;
    boolean didVote;
    int mVotedAgainstWho;
    int mWasVotedTotally;
    int mWasVotedToBeKilled;
    int mWasVotedToBeJailed;
    public int mWasVoted;
    public int mCiviesKilled;
    public int mDeputiesKilled;
    public int mMafiaJailed;
    public int mWasKilled;
    public int mWasJailed=0;
    public int mWasMade;
    public int mMafiaDiscovered;



    public boolean canCheck;

    Player(String name,String Brand, String Model,int Badge){
        super(name,Brand,Model,Badge);
    }
}
