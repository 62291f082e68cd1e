/*
 * Builds a TextView in code, with no layout resource, showing a fixed header followed by the
 * toString() of each non-null entry of tSession.gameOptions, one per line; when gameOptions itself
 * is null, only the header appears.
 */
package galnorix.galnorix;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class FragmentTest extends Fragment{

    @Override
    @Nullable
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        TextView textView = new TextView( getContext() );

        textView.setText("All of this is a game" + "\n");
        if(tSession.gameOptions != null) {
            for (Object option : tSession.gameOptions) {
                if (option != null) {
                    textView.append(option.toString() + "\n");
                }
            }
        }

        return textView;
    }
}
