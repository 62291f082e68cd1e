/*
 * Shows this player's role at the start of a game from the string array argument parameters:
 * entries 1 to 3 hold the mafia, deputy and civilian counts, entry 6 the role index, and for a
 * mafia role the entries after it the badges of mafia members. Other mafia members are listed and
 * marked as mafia in the local user list. When the dialog detaches, the user list fragment runs
 * its new-game handling.
 */
package galnorix.galnorix;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

public class DialogPopupRole extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        View view = getActivity().getLayoutInflater().inflate(R.layout.popup_role, null);

        Bundle arguments = getArguments();
        String[] parameters = arguments.getStringArray("parameters");

        TextView gameDesc = view.findViewById(R.id.game_desc);
        int mafia, deputies, civies;
        mafia = Integer.valueOf(parameters[1]);
        deputies = Integer.valueOf(parameters[2]);
        civies = Integer.valueOf(parameters[3]);
        // The total is the sum of the three counts; for example 2, 1 and 5 give 8 active players.
        gameDesc.append("\n" + ActivityMain.mActivity.getString(R.string.active_players,
                civies + deputies + mafia, parameters[1], parameters[2], parameters[3]));

        int role = Integer.valueOf(parameters[6]);
        TextView popupRole = view.findViewById(R.id.popup_role_role);
        popupRole.setText(User.ROLE_STRINGS[role]);
        TextView popupRoleDesc = view.findViewById(R.id.popup_role_description);
        popupRoleDesc.setText(User.ROLE_DESCRIPTIONS[role]);

        if (role == User.ROLE_MAFIA) {
            String fellows = "";
            // badges of the other mafia members follow the role; the loop ends past the last one
            for (int i = 1; ; i++) {
                try {
                    User fellow = tSession.sUserlist.get(Integer.valueOf(parameters[i + 6]));
                    // This client's own badge is skipped, so an empty result means no other mafia
                    // member and the info line is left unset.
                    if (fellow.mBadge != ActivityMain.serverConnection.mBadge) {
                        fellow.mRole = User.ROLE_MAFIA;
                        fellows = fellows.concat(" " + fellow.mUsername + "\n");
                    }
                } catch (Exception e) {
                    break;
                }
            }
            if (!fellows.isEmpty()) {
                TextView mafiaInfo = view.findViewById(R.id.mafia_info);
                mafiaInfo.setText(ActivityMain.mActivity.getString(R.string.also_mafia));
                mafiaInfo.append(fellows);
            }
        }

        builder.setView(view);

        final Dialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(true);
        dialog.getWindow().getAttributes().windowAnimations = R.style.dialog_animation2;

        return dialog;
    }


    @Override
    public void onDetach() {
        super.onDetach();
        ((UserList) ActivityMain.userFragment).newGame();
    }
}
