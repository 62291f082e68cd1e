/*
 * Thread that joins a game server. It resets the chat, the user list and tSession.sUserlist, and
 * freezes the UI behind a progress bar. When no address is given, it finds one by listening for
 * the UDP beacon. It then opens a TCP connection, sends a hello, and waits up to 2.5 s for
 * ActivityMain.isOnline before switching the chat to its panel. Each failure path it handles
 * unfreezes the UI, stops the progress bar and reports the failure.
 */
package galnorix.galnorix;

import android.os.Build;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Random;

public class tConnect extends Thread {
    private static final int TIMEOUT = 5000;
    private String mServerAddr;
    private final int mPort;

    tConnect(String serverAddr, int port) {
        mServerAddr = serverAddr;
        mPort = port;
        // The shared list is replaced in the constructor, so it starts empty even before run
        // begins.
        tSession.sUserlist = new ArrayList<>();

    }

    public void run() {
        Chat chat = (Chat) ActivityMain.chatFragment;
        chat.clear();
        UserList users = (UserList) ActivityMain.userFragment;
        users.clear();

        if (sServer.isActive) {
            new Message(ActivityMain.mActivity.getString(R.string.server_started, ActivityMain.mAddress)).post();
        }

        ActivityMain.freezeUI = true;
        ActivityMain.mActivity.invalidateOptionsMenu();
        tProgressBar progressBar = new tProgressBar();
        progressBar.start();

        // An empty address means discovery: the thread listens on DATAGRAM_PORT for up to 10
        // receives of 500 ms each, which is about 5 s when nothing arrives.
        if (mServerAddr.isEmpty()) {
            try {
                DatagramSocket udpSocket = new DatagramSocket(ActivityMain.DATAGRAM_PORT);
                udpSocket.setSoTimeout(500);
                // The buffer holds 99 bytes, so a longer datagram is cut short and will not equal
                // BEACON.
                byte[] recvBuf = new byte[99];
                DatagramPacket recvPacket = new DatagramPacket(recvBuf, recvBuf.length);
                int i;
                for(i = 0; i < 10; i++) {
                    try {
                        udpSocket.receive(recvPacket);

                        String message = new String(recvBuf, 0, recvPacket.getLength());
                        if(message.equals(ActivityMain.BEACON)) {
                            // InetAddress.toString puts a slash before the numeric address, and
                            // that slash is stripped to leave an address Socket can use.
                            mServerAddr = recvPacket.getAddress().toString();
                            mServerAddr = mServerAddr.replaceAll("/", "");
                            break;
                        }
                    } catch (IOException e){
                        e.printStackTrace();
                    }
                }
                udpSocket.close();
            } catch (SocketException e) {
                ActivityMain.freezeUI = false;
                ActivityMain.mActivity.invalidateOptionsMenu();
                progressBar.terminate();
                new Message("ERROR: discovery: " + e).debug();
                e.printStackTrace();
            }

            if(mServerAddr.isEmpty()){
                new Message(ActivityMain.mActivity.getString(R.string.none_found)).postAndToast();
                ActivityMain.freezeUI = false;
                ActivityMain.mActivity.invalidateOptionsMenu();
                progressBar.terminate();
                return;
            } else {
                new Message(ActivityMain.mActivity.getString(R.string.found, mServerAddr)).postAndToast();
            }
        }

        try {
            // Waits a random 500 to 999 ms before connecting.
            Thread.sleep(500 + new Random().nextInt(500));

            Socket socket = new Socket();
            // The connect attempt gives up after 2500 ms.
            socket.connect(new InetSocketAddress(mServerAddr, mPort), 2500);
            ActivityMain.serverConnection = new tServerConnection(socket);
            ActivityMain.serverConnection.start();
            // On device models containing x86, fixed brand and model strings are sent instead of
            // the Build values.
            if(Build.MODEL.contains("x86")){
                Command.hello(ActivityMain.mUsername, ActivityMain.mId, "LGE", "L4");
            } else {
                Command.hello(ActivityMain.mUsername, ActivityMain.mId, Build.BRAND, Build.MODEL);
            }

            long time = System.currentTimeMillis();

            // Polls every 100 ms, for at most 2500 ms, until ActivityMain.isOnline turns true.
            while (!ActivityMain.isOnline && System.currentTimeMillis() < time + 2500){
                Thread.sleep(100); // wait for the connection to come online before going into chat
            }

            if(!ActivityMain.isOnline) {
                ActivityMain.serverConnection.close();
                ActivityMain.freezeUI = false;
                ActivityMain.mActivity.invalidateOptionsMenu();
                progressBar.terminate();
                new Message(ActivityMain.mActivity.getString(R.string.failed, mServerAddr)).postAndToast();
                return;
            }

            ActivityMain.sHandler.post(new Runnable() {
                @Override
                public void run() {
                    ((Chat)ActivityMain.chatFragment).chatWithPanel();
                }
            });
        } catch (IOException | NullPointerException | InterruptedException e) {
            e.printStackTrace();
            ActivityMain.freezeUI = false;
            ActivityMain.mActivity.invalidateOptionsMenu();
            progressBar.terminate();
            new Message(ActivityMain.mActivity.getString(R.string.failed, mServerAddr)).postAndToast();
            return;
        }

        ActivityMain.freezeUI = false;
        ActivityMain.mActivity.invalidateOptionsMenu();

        progressBar.terminate();
    }
}
