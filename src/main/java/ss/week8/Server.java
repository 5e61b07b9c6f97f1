/*
 * Accepts TCP connections for as long as it runs, on the port given as the first argument. Each
 * accepted socket goes to a new ClientHandler, whose start is called before the loop goes straight
 * back to accept.
 */
package ss.week8;

import java.io.IOException;
import java.net.ServerSocket;

/**
 * Starts the server: listens on a TCP port and serves each client in its own ClientHandler.
 */
public class Server {

    static final String USAGE = "Usage: Server <port>";

    /**
     * Listens on the given port for as long as it runs, and starts a new ClientHandler
     * for each client that connects, so that several clients are served at once.
     * @param args args[0] is the port to listen on
     * @throws IOException if the port can't be listened on or a client can't be accepted
     */
    public static void main(String[] args) throws IOException {
        if (args.length < 1) {
            System.out.println(USAGE);
            return;
        }
        // A port that isn't a number throws NumberFormatException before any socket is opened.
        try (ServerSocket server = new ServerSocket(Integer.parseInt(args[0]))) {
            while (true) {
                new ClientHandler(server.accept()).start();
            }
        }
    }
}
