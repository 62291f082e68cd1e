package galnorix.galnorix;

import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import java.net.InetAddress;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * A stand-in for the phone's own part, with Robolectric as the phone: it gives Wi-Fi an address,
 * launches ActivityMain as the launcher icon would, creates, starts and destroys sServer when the
 * app starts or stops it, runs the main looper in real time and prints what the chat tab shows.
 * Settings (system properties): phone.address (127.0.0.1), phone.netmask (255.0.0.0) and
 * phone.seconds (60), how long `start` runs.
 */
@RunWith(RobolectricTestRunner.class)
public class Phone {

    static ActivityMain sActivity;
    private static final Map<ComponentName, ServiceController<sServer>> sServices = new HashMap<>();
    private static int sPrinted;
    private static Dialog sDialog;

    @Test
    public void start() throws Exception {
        launch();
        run(Long.getLong("phone.seconds", 60) * 1000);
    }

    /** Gives Wi-Fi the set address and netmask, and launches ActivityMain from its icon. */
    static ActivityMain launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.ipAddress = toInt(System.getProperty("phone.address", "127.0.0.1"));
        dhcp.netmask = toInt(System.getProperty("phone.netmask", "255.0.0.0"));
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setDhcpInfo(dhcp);

        Intent icon = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(app, ActivityMain.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        sActivity = Robolectric.buildActivity(ActivityMain.class, icon).setup().get();
        sPrinted = 0;
        sDialog = null;
        run(100);
        TabLayout tabs = sActivity.findViewById(R.id.tabs);
        for (int i = 0; i < tabs.getTabCount(); i++)
            System.out.println("[tab] " + tabs.getTabAt(i).getText());
        return sActivity;
    }

    /** Runs the main looper in real time for the given milliseconds. */
    static void run(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        do {
            services();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            print();
            Thread.sleep(10);
        } while (System.currentTimeMillis() < end);
    }

    /** What the phone does with the services that the app started or stopped. */
    private static void services() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            ServiceController<sServer> service = sServices.get(intent.getComponent());
            if (service == null) {
                service = Robolectric.buildService(sServer.class, intent).create();
                sServices.put(intent.getComponent(), service);
            }
            service.startCommand(0, 1);
        }
        while ((intent = shadowOf(app).getNextStoppedService()) != null) {
            ServiceController<sServer> service = sServices.remove(intent.getComponent());
            if (service != null)
                service.destroy();
        }
    }

    private static void print() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != sDialog && dialog != null && dialog.isShowing()) {
            sDialog = dialog;
            System.out.println("[dialog] " + shadowOf(dialog).getTitle());
        }
        TextView chat = sActivity == null ? null : sActivity.findViewById(R.id.chat_tv);
        if (chat == null)
            return;
        String text = chat.getText().toString();
        if (text.length() < sPrinted)
            sPrinted = 0;
        int newline;
        while ((newline = text.indexOf('\n', sPrinted)) >= 0) {
            System.out.println("[chat] " + text.substring(sPrinted, newline));
            sPrinted = newline + 1;
        }
    }

    private static int toInt(String address) throws Exception {
        byte[] quads = InetAddress.getByName(address).getAddress();
        int value = 0;
        for (int k = 0; k < 4; k++)
            value |= (quads[k] & 0xFF) << (k * 8);
        return value;
    }
}
