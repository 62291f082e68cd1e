/*
 * Builds the username dialog, prefilled with ActivityMain.mUsername; the caller has to pass a
 * "next_action" argument, which is read once here. On accept, a non-empty name replaces mUsername
 * and is stored under "username". It is sent with Command.rename only while ActivityMain.isOnline.
 * Then ActivityMain.onActivityResult is called directly with RESULT_OK and the action as the
 * NEXT_ACTION extra, so the menu choice that asked for a name carries on.
 */
package galnorix.galnorix;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

/**
 * Asks for a username. A new name is kept in the preferences and, when online, sent to the
 * server; then the action in "next_action" goes on through ActivityMain.onActivityResult.
 */
public class DialogGetUsername extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        View view = getActivity().getLayoutInflater().inflate(R.layout.popup_username, null);

        final EditText usernameField = view.findViewById(R.id.username_field);
        usernameField.setText(ActivityMain.mUsername);
        final String next = getArguments().getString("next_action");

        builder.setTitle(R.string.change_username);
        builder.setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                String username = usernameField.getText().toString();
                // An empty name closes the dialog with nothing saved, and the pending next action
                // is dropped along with it.
                if (username.isEmpty()) return;
                ActivityMain.mUsername = username;
                ActivityMain.prefs.edit().putString("username", username).apply();
                if (ActivityMain.isOnline)
                    Command.rename(username);
                ((ActivityMain) getActivity()).onActivityResult(0, Activity.RESULT_OK,
                        new Intent().putExtra("NEXT_ACTION", next));
            }
        });
        builder.setNegativeButton(R.string.cancel, null);
        builder.setView(view);

        Dialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(true);

        return dialog;
    }
}
