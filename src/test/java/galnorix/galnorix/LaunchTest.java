/*
 * Launches ActivityMain under Robolectric and checks what a first start shows and keeps: two tabs,
 * the offline menu, the About dialog and an eight-character user_id in the default preferences.
 * ActivityMain.doOnce is set before each launch because the app keeps its state in static fields,
 * and a second launch in the same test must act like a new start.
 */
package galnorix.galnorix;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.widget.CheckBox;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Launching the app and the About dialog. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Test
    public void launchShowsTabsAboutAndOfflineMenuAndKeepsTheId() throws Exception {
        ActivityMain.doOnce = true;
        ActivityMain activity = Phone.launch();
        TabLayout tabs = activity.findViewById(R.id.tabs);
        assertEquals(2, tabs.getTabCount());
        assertEquals("user list", tabs.getTabAt(0).getText());
        assertEquals("chat", tabs.getTabAt(1).getText());

        Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        List<Integer> shown = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++)
            if (menu.getItem(i).isVisible()) shown.add(menu.getItem(i).getItemId());
        // Offline only these five items are visible; server and game items stay hidden.
        assertEquals(Arrays.asList(R.id.change_username, R.id.quick_start, R.id.start_server,
                R.id.connect_ip, R.id.about), shown);

        Dialog about = ShadowDialog.getLatestDialog();
        assertTrue(about.isShowing());
        ((CheckBox) about.findViewById(R.id.check_box)).performClick();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        assertTrue(prefs.getBoolean("dont_show", false));
        String id = prefs.getString("user_id", "");
        assertEquals(8, id.length());

        // The next start of the app keeps the id and, with dont_show set, shows no About.
        about.dismiss();
        // After reset, a null latest dialog shows that the second launch opened none.
        ShadowDialog.reset();
        ActivityMain.doOnce = true;
        Phone.launch();
        assertNull(ShadowDialog.getLatestDialog());
        // The id is read back from the preferences, not made anew.
        assertEquals(id, ActivityMain.mId);
    }

    @Test
    public void menuAboutOpensTheAboutDialog() throws Exception {
        ActivityMain.doOnce = true;
        ActivityMain activity = Phone.launch();
        // The About from the launch is dismissed first, so the dialog read afterwards is the one
        // the menu opens.
        ShadowDialog.getLatestDialog().dismiss();
        ShadowDialog.reset();
        shadowOf(activity).clickMenuItem(R.id.about);
        Phone.run(100);
        Dialog about = ShadowDialog.getLatestDialog();
        assertTrue(about.isShowing());
        assertTrue(about.findViewById(R.id.check_box) != null);
    }
}
