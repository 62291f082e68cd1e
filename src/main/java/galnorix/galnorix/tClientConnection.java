/*
 * Server-side thread for one connected client. It reads UTF messages in a loop and passes each one
 * to Command together with this connection's badge. On a read failure, close marks the player
 * SLEEPING, tells every client, closes the socket and streams, and clears isActive so the loop
 * ends.
 */
package galnorix.galnorix;

import java.io.IOException;
import java.net.Socket;

class tClientConnection extends tConnection {

    tClientConnection(Socket socket) throws IOException {
        super(socket);
    }

    public void run() {
        isActive = true;
        while (isActive) {
            try {
                String message = mInputStream.readUTF();
                new Command(this, mBadge, message);
            } catch (IOException e) {
                new Message("Error: tClientConnection: " + e).debug();
                e.printStackTrace();
                close();
            }
        }
    }

    public void close() {
        isActive = false;
        try {
            // The player is marked SLEEPING rather than removed, and that state is broadcast to
            // all clients before the streams are closed.
            tSession.sPlayers.get(mBadge).mState = User.SLEEPING;
            Directive.updateState(mBadge, User.SLEEPING).sendAll();

            if (mSocket != null) {
                mSocket.close();
            }
            if (mInputStream != null) {
                mInputStream.close();
            }
            if (mOutputStream != null) {
                mOutputStream.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
            new Message("Error: closing tConnection: " + e).debug();
        }
    }
}
