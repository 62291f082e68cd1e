/*
 * Builds the end-of-round popup from two string arguments, "killed" and "jailed", each holding a
 * badge or "-1" for nobody. It resolves each badge through tSession.sUserlist and writes the
 * outcome into two spannable lines. It also posts each outcome as a Message and updates the
 * affected users' status and holder views before returning the dialog. Jail and assassination
 * lines that name the local player, found by comparing badges with
 * ActivityMain.serverConnection.mBadge, are drawn in red bold.
 */
package galnorix.galnorix;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

public class DialogRoundEnds extends DialogFragment {
    public DialogRoundEnds(){ }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState){
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.popup_round_ends, null);

        User newKilled = null;
        User newJailed = null;

        //Getting info from arguments
        String killed = getArguments().getString("killed");
        String jailed = getArguments().getString("jailed");

        // "-1" is the value Directive.roundEnds sends for no player; any other value is parsed
        // with Integer.valueOf and used to look up sUserlist, so a non-numeric argument throws
        // here.
        if( !"-1".equals(killed) ) {
            newKilled = tSession.sUserlist.get(Integer.valueOf(killed));
        }

        if( !"-1".equals(jailed) ) {
            newJailed = tSession.sUserlist.get(Integer.valueOf(jailed));
        }

        // jailedSSB starts empty so later spans cover only its own sentence, while killedSSB
        // starts with a newline so the assassination result lands on a second line of the results
        // view.
        SpannableStringBuilder jailedSSB = new SpannableStringBuilder("");
        SpannableStringBuilder killedSSB = new SpannableStringBuilder("\n");

        // The same player was both jailed and targeted
        if(newKilled==newJailed && newKilled!=null){

            // Update status
            newJailed.mStatus = User.STATUS_KILLED;
            // The status must be set before updateStatus so the holder view redraws with
            // STATUS_KILLED; in this branch the player counts as killed, not jailed.
            newJailed.mHolderView.updateStatus();

            // Only one line is produced here, and killedSSB keeps just its newline; a reference
            // match with both null falls to the else branch and gives both the tie and the miss
            // lines.
            if(newKilled.mBadge == ActivityMain.serverConnection.mBadge) {
                jailedSSB.append(getString(R.string.beat_them_you));
                new Message(getString(R.string.beat_them_you)).post();
            } else {
                jailedSSB.append(String.format(Strings.beat_them, newJailed.mUsername));
                new Message(String.format(Strings.beat_them, newJailed.mUsername)).post();
            }

        } else {

            //Jail vote
            if (newJailed == null) {
                //Tie
                jailedSSB.append(new SpannableString(Strings.tie));
                new Message(Strings.tie).post();
            } else {
                if (newJailed.mBadge == ActivityMain.serverConnection.mBadge) {
                    jailedSSB.append(getString(R.string.voted_to_jail_you));
                    // Spans run from 0 to the builder's length, and since jailedSSB was empty
                    // before the append they cover exactly the appended sentence.
                    jailedSSB.setSpan(new ForegroundColorSpan(Color.RED), 0, jailedSSB.length(), 0);
                    jailedSSB.setSpan(new StyleSpan(Typeface.BOLD), 0, jailedSSB.length(), 0);
                    new Message(getString(R.string.voted_to_jail_you)).post();
                } else {
                    jailedSSB.append(String.format(Strings.voted_to_jail, newJailed.mUsername));
                    new Message(String.format(Strings.voted_to_jail, newJailed.mUsername)).post();
                }

                // Update status
                newJailed.mStatus = User.STATUS_JAILED;
                newJailed.mHolderView.updateStatus();
            }


            //Assassination
            if (newKilled == null) {
                //Miss
                killedSSB.append(new SpannableString(Strings.miss));
                new Message(Strings.miss).post();
            } else {

                if (newKilled.mBadge == ActivityMain.serverConnection.mBadge) {
                    killedSSB.append(getString(R.string.assassinated_you));
                    // Here the span range also includes killedSSB's leading newline, which has no
                    // visible effect on the text.
                    killedSSB.setSpan(new ForegroundColorSpan(Color.RED), 0, killedSSB.length(), 0);
                    killedSSB.setSpan(new StyleSpan(Typeface.BOLD), 0, killedSSB.length(), 0);
                    new Message(getString(R.string.assassinated_you)).post();
                } else {
                    killedSSB.append(String.format(Strings.assassinated, newKilled.mUsername));
                    new Message(String.format(Strings.assassinated, newKilled.mUsername)).post();
                }

                // Update status
                newKilled.mStatus = User.STATUS_KILLED;
                // Runs after the message is built, so the row of the assassinated user changes
                // only when someone was actually hit.
                newKilled.mHolderView.updateStatus();
            }
        }



        TextView results = view.findViewById(R.id.results);
        // append adds to whatever text the layout already gives the results view instead of
        // replacing it.
        results.append(jailedSSB);
        results.append(killedSSB);

        builder.setView(view);
        Dialog dialog = builder.create();
        // Touching outside dismisses the dialog; the window animation style is then set through
        // the window attributes before the dialog is returned.
        dialog.setCanceledOnTouchOutside(true);
        dialog.getWindow().getAttributes().windowAnimations = R.style.dialog_animation2;

        return dialog;
    }
}
