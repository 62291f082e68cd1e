/*
 * Base thread for one socket. It wraps the socket in data streams and reads messages until it is
 * closed. The default run passes each message, with this connection, to Directive; on any failure
 * it disconnects the activity and closes. tClientConnection overrides run and close for the server
 * side.
 */
package galnorix.galnorix;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.net.SocketException;
import java.util.ArrayList;

public abstract class tConnection extends Thread {
    DataInputStream mInputStream;
    DataOutputStream mOutputStream;
    Socket mSocket;
    ArrayList<User> mUserlist;
    int mBadge;
    boolean isActive;

    tConnection(Socket socket) throws IOException {
        mInputStream = new DataInputStream(socket.getInputStream());
        mOutputStream = new DataOutputStream(socket.getOutputStream());
        mSocket = socket;
        // Starts at -1. tClientConnection passes it to Command and uses it as an index into
        // tSession.sPlayers.
        mBadge = -1;
        isActive = false;
        mUserlist = new ArrayList<>();
    }

    public void run() {
        isActive = true;
        while (isActive) {
            try {
                // readUTF expects a two-byte length followed by modified UTF-8, which matches
                // writeUTF on the sending side.
                String message = mInputStream.readUTF();
                new Directive(this, message);
            } catch (SocketException e) {
                e.printStackTrace();
                ActivityMain.mActivity.disconnect();
                close();
            } catch (Exception e) {
                new Message("Error: tConnection: " + e).debug();
                e.printStackTrace();
                ActivityMain.mActivity.disconnect();
                close();
            }
        }
    }

    public void close() {
        // isActive is cleared first, so run leaves its loop when the blocking read fails on the
        // closed socket.
        isActive = false;
        try {
            if (mSocket != null) {
                mSocket.close();
            }
            if (mInputStream != null) {
                mInputStream.close();
            }
            if (mOutputStream != null) {
                mOutputStream.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
            new Message("Error: closing tConnection: " + e).debug();
        }
    }
}
