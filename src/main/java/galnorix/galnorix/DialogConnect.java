/*
 * Builds the connect dialog. Its address field opens with the address held in
 * ActivityMain.mLastIp. Accept copies the typed text back into that static field and into the
 * preferences under "last_server_ip", then starts a tConnect to it on ActivityMain.PORT. Cancel,
 * or a touch outside the dialog, only closes it.
 */
package galnorix.galnorix;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

/**
 * Asks for the server's address, filled with the last one, keeps it and connects to it.
 */
public class DialogConnect extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        View view = getActivity().getLayoutInflater().inflate(R.layout.popup_connect, null);

        final EditText addressField = view.findViewById(R.id.address_field);
        addressField.setText(ActivityMain.mLastIp);

        builder.setTitle(R.string.connect_ip);
        builder.setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                ActivityMain.mLastIp = addressField.getText().toString();
                // apply() writes in the background, but the static field is already set, so the
                // tConnect below and the next dialog see the new address at once.
                ActivityMain.prefs.edit().putString("last_server_ip", ActivityMain.mLastIp).apply();
                new tConnect(ActivityMain.mLastIp, ActivityMain.PORT).start();
            }
        });
        builder.setNegativeButton(R.string.cancel, null);
        builder.setView(view);

        Dialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(true);

        return dialog;
    }
}
