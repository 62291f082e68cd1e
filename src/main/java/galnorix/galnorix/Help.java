/*
 * Gathers static network and formatting helpers: local and broadcast IPv4 addresses from the Wi-Fi
 * DHCP data, a hardware address lookup, two background address lookups (one over HTTP, one through
 * a UDP socket), a random colour and a duration formatter. Background results arrive later, either
 * posted as a Message or written to ActivityMain.mAddress, so callers can't read them when the
 * method returns.
 */
package galnorix.galnorix;

import android.content.Context;
import android.graphics.Color;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Random;
import java.util.concurrent.TimeUnit;

public abstract class Help {

    public static String getBroadcastAddress(Context context) {
        WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        DhcpInfo dhcp = wifi.getDhcpInfo();

        int broadcast = (dhcp.ipAddress & dhcp.netmask) | ~dhcp.netmask;
        byte[] quads = new byte[4];
        // The lowest byte of the int goes to quads[0], so octets come out in the order DhcpInfo
        // packs them.
        for (int k = 0; k < 4; k++)
            quads[k] = (byte) ((broadcast >> k * 8) & 0xFF);
        try {
            // getByAddress with no host name prints as "/a.b.c.d", and the slash is stripped to
            // leave the bare address.
            return InetAddress.getByAddress(quads).toString().replace("/", "");
        } catch (UnknownHostException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static String getAddress(Context context) {
        WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        DhcpInfo dhcp = wifi.getDhcpInfo();

        int ip = dhcp.ipAddress;
        byte[] quads = new byte[4];
        for (int k = 0; k < 4; k++)
            quads[k] = (byte) ((ip >> k * 8));

        String ipString = "";
        int remaining = quads.length;
        for (byte a : quads)
            ipString = ipString + (a & 0xFF) + (--remaining > 0 ? "." : "");

        return ipString;
    }



    public static String getMac() {
        try {
            InetAddress ip = InetAddress.getByName("192.168.1.35");
            NetworkInterface network = NetworkInterface.getByInetAddress(ip);
            // "unknown" is returned when no local interface holds the fixed address being looked
            // up.
            if (network == null)
                return "unknown";

            byte[] mac = network.getHardwareAddress();

            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < mac.length; i++) {
                // %02X prints a negative byte as its unsigned two-digit hex form, and "-"
                // separates all bytes except after the last.
                sb.append(String.format("%02X%s", mac[i], (i < mac.length -1) ? "-" : ""));
            }

            return sb.toString();
        } catch (SocketException e) {
            e.printStackTrace();
            return "SocketException";
        } catch (UnknownHostException e) {
            e.printStackTrace();
            return "UnknownHostException";
        }
    }

    public static void getExternalAddress(){

        class getIp extends AsyncTask<Void, Void, String> {
            String ip = "";
            @Override
            protected String doInBackground(Void... params) {
                try {
                    URL whatismyip = new URL("http://checkip.amazonaws.com");
                    BufferedReader in = new BufferedReader(new InputStreamReader(whatismyip.openStream()));

                    ip = in.readLine(); //you get the IP as a String
                    in.close();
                    return ip;
                } catch (IOException e) {
                    e.printStackTrace();
                    return "unknown";
                }
            }

            @Override
            protected void onPostExecute(String result) {
                // onPostExecute runs on the UI thread, so the result can be posted as a Message
                // there.
                new Message(result).post();
            }
        }

        new getIp().execute();
    }

    static void getAddress() {
        Thread thread = new Thread(new Runnable(){
            @Override
            public void run() {
                try {
                    // Connecting a UDP socket selects the local address used for outgoing traffic
                    final DatagramSocket socket = new DatagramSocket();
                    // Connecting a datagram socket sends no packet; it only fixes the route and so
                    // the local address.
                    socket.connect(InetAddress.getByName("8.8.8.8"), 65261);
                    // Written from the worker thread, so the value appears only after this thread
                    // has run.
                    ActivityMain.mAddress = socket.getLocalAddress().getHostAddress();
                    socket.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });
        thread.start();
    }

    static int getRandomColor() {
        float[] hsv = new float[3];
        // nextInt(361) gives hues 0 to 360 inclusive, with fixed saturation 0.5, value 0.95 and
        // opaque alpha 0xFF.
        hsv[0] = new Random().nextInt(360+1);
        hsv[1] = 0.50f;
        hsv[2] = 0.95f;
        return Color.HSVToColor(0xFF, hsv);
    }

    static String timeToStr(long millis){
        // Each unit subtracts what the larger unit already counted, e.g. 3,725,000 ms is 1 h,
        // 62−60=2 min, 3725−3720=5 s, so "01:02:05"; hours don't wrap, so 90,000,000 ms gives
        // "25:00:00".
        return String.format("%02d:%02d:%02d",
                TimeUnit.MILLISECONDS.toHours(millis),
                TimeUnit.MILLISECONDS.toMinutes(millis) -
                        TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(millis)),
                TimeUnit.MILLISECONDS.toSeconds(millis) -
                        TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millis))
                );
    }
}
