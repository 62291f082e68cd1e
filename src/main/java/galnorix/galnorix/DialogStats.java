/*
 * Shows session statistics from a string array argument "stats": a general block of counts,
 * durations and the players who led each category, and a personal block of the local player's
 * figures. Entries holding badges are resolved through tSession.sUserlist to coloured names, so
 * the general block is a SpannableStringBuilder while the personal block is a plain String. Any
 * failure while reading the array is only logged, and the dialog is built either way.
 */
package galnorix.galnorix;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

public class DialogStats extends DialogFragment {
    public DialogStats(){ }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState){

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.popup_stats, null);

        try {
            // Positions are fixed: index 0 isn't read here, 1–4, 11–12 and 14–22 are values placed
            // into format strings, and 5–10 and 13 are badges.
            String[] statsString = getArguments().getStringArray("stats");

            Context mActivity = ActivityMain.mActivity;
            SpannableStringBuilder general_stats = new SpannableStringBuilder();

            // The whole general block is one expression, so a short array, a missing user or a
            // non-numeric badge aborts it before setText and leaves the stats view unfilled.
            general_stats.append(mActivity.getString(R.string.games_played, statsString[1])).append("\n")
                    .append(mActivity.getString(R.string.time_spent, statsString[2])).append("\n")
                    .append(mActivity.getString(R.string.fastest_game, statsString[3])).append("\n")
                    .append(mActivity.getString(R.string.longest_game, statsString[4])).append("\n")
                    .append(mActivity.getString(R.string.best_mafia)).append(" ")
                    .append(tSession.sUserlist.get(Integer.valueOf(statsString[5])).getColoredName()).append("\n")
                    .append(mActivity.getString(R.string.best_deputy)).append(" ")
                    .append(tSession.sUserlist.get(Integer.valueOf(statsString[6])).getColoredName()).append("\n")
                    .append(mActivity.getString(R.string.killed_most_times)).append(" ")
                    .append(tSession.sUserlist.get(Integer.valueOf(statsString[7])).getColoredName()).append("\n")
                    .append(mActivity.getString(R.string.jailed_most_times)).append(" ")
                    .append(tSession.sUserlist.get(Integer.valueOf(statsString[8])).getColoredName()).append("\n")
                    .append(mActivity.getString(R.string.most_voted_for)).append(" ")
                    .append(tSession.sUserlist.get(Integer.valueOf(statsString[9])).getColoredName()).append("\n")
                    .append(mActivity.getString(R.string.least_voted_for)).append(" ")
                    .append(tSession.sUserlist.get(Integer.valueOf(statsString[10])).getColoredName()).append("\n")
                    .append(mActivity.getString(R.string.total_misses, statsString[11])).append("\n")
                    .append(mActivity.getString(R.string.total_ties, statsString[12])).append("\n")
                    .append(mActivity.getString(R.string.max_score)).append(" ")
                    .append(tSession.sUserlist.get(Integer.valueOf(statsString[13])).getColoredName()).append("\n");

            TextView stats = view.findViewById(R.id.stats);
            // setText with the builder keeps its spans, so the coloured names survive.
            stats.setText(general_stats);

            String personal_stats =
                mActivity.getString(R.string.mafia_jailed, statsString[14]) + "\n" +
                mActivity.getString(R.string.was_killed, statsString[15]) + "\n" +
                mActivity.getString(R.string.was_jailed, statsString[16]) + "\n" +
                mActivity.getString(R.string.was_voted, statsString[17]) + "\n" +
                mActivity.getString(R.string.deputies_killed, statsString[18]) + "\n" +
                mActivity.getString(R.string.civies_killed, statsString[19]) + "\n" +
                mActivity.getString(R.string.was_made, statsString[20]) + "\n" +
                mActivity.getString(R.string.mafia_discovered, statsString[21]) + "\n" +
                mActivity.getString(R.string.personal_score, statsString[22]) + "\n";

            TextView pStats = view.findViewById(R.id.personal_stats);
            pStats.setText(personal_stats);

        } catch (Exception e) {
            new Message("ERROR: stats: " + e).debug();
        }

        builder.setView(view);
        Dialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(true);
        // The same dialog setup as the round-end popup: dismissed by an outside touch, with the
        // dialog_animation2 window animation.
        dialog.getWindow().getAttributes().windowAnimations = R.style.dialog_animation2;

        return dialog;
    }
}
