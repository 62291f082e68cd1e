/*
 * Builds the about dialog from the popup_about layout with one accept button that dismisses it;
 * touching outside the dialog also dismisses it.
 */
package galnorix.galnorix;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

public class DialogAbout extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        View view = getActivity().getLayoutInflater().inflate(R.layout.popup_about, null);

        CheckBox dontShow = view.findViewById(R.id.check_box);
        dontShow.setChecked(ActivityMain.dontShow);
        // Each toggle updates ActivityMain.dontShow and writes the same value to the dont_show
        // preference right away, so the choice holds even when the dialog is cancelled rather than
        // accepted.
        dontShow.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                ActivityMain.dontShow = isChecked;
                ActivityMain.prefs.edit().putBoolean("dont_show", isChecked).apply();
            }
        });

        builder.setTitle(R.string.app_name);
        builder.setNeutralButton(R.string.accept, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                DialogAbout.this.dismiss();
            }
        });
        builder.setView(view);

        Dialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(true);

        return dialog;
    }

}
