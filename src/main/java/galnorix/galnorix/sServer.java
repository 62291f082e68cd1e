/*
 * Android service that hosts a game. It accepts TCP clients on ActivityMain.PORT, joins its own
 * server through tConnect, and broadcasts a UDP beacon so that other devices can find it. Each
 * accepted socket gets its own tClientConnection thread. The static flags isActive and doDiscovery
 * keep the accept loop and the beacon loop running until onDestroy clears them and closes the
 * server socket.
 */
package galnorix.galnorix;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.widget.Toast;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;

public class sServer extends Service {

    /**
     * tConnect also reads this flag to announce that a server has started.
     */
    static boolean isActive = false;
    static boolean doDiscovery = false;
    private ServerSocket serverSocket;

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Thread server = new Thread(new Runnable() {
            @Override
            public void run() {
                isActive = true;
                //Create the serversocket
                try {
                    serverSocket = new ServerSocket(ActivityMain.PORT);
                } catch (IOException e) {
                    e.printStackTrace();
                    return;
                }
                // After onDestroy closes the socket, accept throws; the error is logged, and the
                // loop then sees that isActive is false and ends.
                while (isActive) {
                    try {
                        tClientConnection clientConnection = new tClientConnection(serverSocket.accept());
                        clientConnection.start();

                    } catch (Exception e) {
                        new Message("ERROR: Server listening: " + e).debug();
                        e.printStackTrace();
                    }
                }
            }
        });
        server.start();
        // The host joins as an ordinary client through the normal connect path, using its own
        // address.
        tConnect connect = new tConnect(ActivityMain.mAddress, ActivityMain.PORT);
        connect.start();

        Thread beacon = new Thread(new Runnable() {
            @Override
            public void run() {
                doDiscovery = true;
                DatagramSocket udpSocket = null;
                try {
                    udpSocket = new DatagramSocket(ActivityMain.DATAGRAM_PORT);
                    udpSocket.setBroadcast(true);

                    // One beacon is sent every BEACON_RATE ms to the broadcast address. Clearing
                    // doDiscovery stops the loop once the current sleep ends.
                    while (doDiscovery) {
                        Thread.sleep(ActivityMain.BEACON_RATE);
                        byte[] sendData = ActivityMain.BEACON.getBytes();
                        DatagramPacket sendPacket = new DatagramPacket(sendData, sendData.length, InetAddress.getByName(ActivityMain.mBroadcastAddress), ActivityMain.DATAGRAM_PORT);
                        udpSocket.send(sendPacket);
                    }
                    udpSocket.close();
                } catch (Exception e){
                    new Message("ERROR: beacon: " + e).debug();
                    e.printStackTrace();
                    if (udpSocket != null)
                        udpSocket.close();
                }
            }
        });
        beacon.start();

        // START_STICKY asks the system to recreate the service after it has been killed.
        return Service.START_STICKY;
    }

    @Override
    public void onDestroy() {
        isActive = false;
        doDiscovery = false;
        try {
            if (serverSocket != null)
                serverSocket.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        Toast.makeText(this, "Service Stopped", Toast.LENGTH_LONG).show();
    }
}
