package galnorix.galnorix;

import java.io.IOException;
import java.net.Socket;

class tServerConnection extends tConnection {

    // CONSTRUCTORS ***************************************************

    /**
     * constructor for server incoming connection
     */
    tServerConnection (Socket socket) throws IOException {
        // Only hands the socket to tConnection; this class adds no behaviour of its own.
        super(socket);
    }
}
