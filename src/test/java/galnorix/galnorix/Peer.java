package galnorix.galnorix;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Another phone in a test: a plain socket that speaks the app's protocol. */
class Peer extends Thread {
    final List<String> received = new CopyOnWriteArrayList<>();
    private final Socket mSocket;
    private final DataOutputStream mOut;

    /** Connects to the server on this machine and says hello as the named player. */
    Peer(String username, String id) throws IOException {
        this(new Socket("127.0.0.1", ActivityMain.PORT));
        send(Command.HELLO_COMMAND + "\0" + username + "\0" + id + "\0peer\0socket");
    }

    /** One end of a connection that the test's own server accepted. */
    Peer(Socket socket) throws IOException {
        mSocket = socket;
        mOut = new DataOutputStream(socket.getOutputStream());
        setDaemon(true);
        start();
    }

    public void run() {
        try {
            DataInputStream in = new DataInputStream(mSocket.getInputStream());
            while (true)
                received.add(in.readUTF());
        } catch (IOException e) {
            received.add("closed");
        }
    }

    synchronized void send(String message) throws IOException {
        mOut.writeUTF(message);
    }

    /** The first message received that starts with the prefix, waiting for it while the phone runs. */
    String await(String prefix) throws Exception {
        for (int i = 0; i < 500; i++) {
            for (String message : received)
                if (message.startsWith(prefix))
                    return message;
            Phone.run(20);
        }
        throw new AssertionError("no message " + prefix.replace('\0', '*') + " in " + received);
    }

    void close() throws IOException {
        mSocket.close();
    }
}
