/*
 * Shows the end-of-game result from the result and winners arguments, which must be supplied when
 * the fragment is created. The same text is both posted as a message and written into the dialog.
 */
package galnorix.galnorix;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

public class DialogGameEnds extends DialogFragment {
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        View view = getActivity().getLayoutInflater().inflate(R.layout.popup_game_ends, null);

        Bundle arguments = getArguments();
        int result = arguments.getInt("result");
        String winners = arguments.getString("winners");

        TextView resultsView = view.findViewById(R.id.results);
        // Any result other than the two win codes is reported as a terminated game, and winners is
        // then unused.
        if (result == tGame.CIVIES_WIN) {
            new Message(String.format(Strings.civies_won, winners)).post();
            resultsView.append(String.format(Strings.civies_won, winners));
        } else if (result == tGame.MAFIA_WIN) {
            new Message(String.format(Strings.mafia_won, winners)).post();
            resultsView.append(String.format(Strings.mafia_won, winners));
        } else {
            new Message(
                    ActivityMain.mActivity.getString(R.string.game_terminated)
            ).post();
            resultsView.append(ActivityMain.mActivity.getString(R.string.game_terminated));
        }
        builder.setView(view);

        Dialog dialog = builder.create();
        // The window animation is set on the dialog's attributes before the dialog is shown.
        dialog.getWindow().getAttributes().windowAnimations = R.style.dialog_animation2;

        return dialog;
    }
}
