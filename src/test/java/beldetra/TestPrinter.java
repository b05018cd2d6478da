package beldetra;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** A network printer for tests: a TCP listener on loopback that keeps what each connection sends. */
final class TestPrinter implements AutoCloseable {
    private final ServerSocket server;
    private final BlockingQueue<byte[]> deliveries = new LinkedBlockingQueue<>();

    TestPrinter(int port) throws IOException {
        server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread thread = new Thread(() -> {
            while (!server.isClosed()) {
                try (Socket socket = server.accept(); InputStream in = socket.getInputStream()) {
                    deliveries.add(in.readAllBytes());
                } catch (IOException e) {
                    // closed
                }
            }
        });
        thread.setDaemon(true);
        thread.start();
    }

    TestPrinter() throws IOException {
        this(0);
    }

    String target() {
        return "127.0.0.1:" + server.getLocalPort();
    }

    /** The next delivery, or null when none comes within the wait. */
    byte[] next(long seconds) throws InterruptedException {
        return deliveries.poll(seconds, TimeUnit.SECONDS);
    }

    @Override
    public void close() throws IOException {
        server.close();
    }
}
