/*
 * Loads a fixed set of UI strings from resources once, when the class is first used, through
 * ActivityMain.mActivity, which must be set by then. Being static final, they keep the language in
 * effect at that moment for the rest of the process.
 */
package galnorix.galnorix;

public class Strings {
    /**
     * you_whisper here is the unformatted resource text; Message formats the same resource itself
     * with a user and text.
     */
    static final String
            you_whisper = ActivityMain.mActivity.getString(R.string.you_whisper),
            user_reconnected = ActivityMain.mActivity.getString(R.string.user_reconnected),
            game_started= ActivityMain.mActivity.getString(R.string.game_started),
            new_round = ActivityMain.mActivity.getString(R.string.new_round),
            game_ends = ActivityMain.mActivity.getString(R.string.game_ends),
            civies_won = ActivityMain.mActivity.getString(R.string.civies_won),
            mafia_won = ActivityMain.mActivity.getString(R.string.mafia_won),
            connected = ActivityMain.mActivity.getString(R.string.connected),
            new_guy = ActivityMain.mActivity.getString(R.string.new_guy),
            user_renamed = ActivityMain.mActivity.getString(R.string.user_renamed),
            user_is = ActivityMain.mActivity.getString(R.string.user_is),
            beat_them = ActivityMain.mActivity.getString(R.string.beat_them),
            tie = ActivityMain.mActivity.getString(R.string.tie),
            voted_to_jail = ActivityMain.mActivity.getString(R.string.voted_to_jail),
            miss = ActivityMain.mActivity.getString(R.string.miss),
            assassinated = ActivityMain.mActivity.getString(R.string.assassinated),
            minimum = ActivityMain.mActivity.getString(R.string.minimum),
            disconnected = ActivityMain.mActivity.getString(R.string.disconnected);

}
