package galnorix.galnorix;

import java.io.IOException;
import java.net.Socket;

class tServerConnection extends tConnection {

    // CONSTRUCTORS ***************************************************

    /**
     * The connection from this phone to the server
     */
    tServerConnection (Socket socket) throws IOException {
        // Only hands the socket to tConnection; this class adds no behaviour of its own.
        super(socket);
    }
}
