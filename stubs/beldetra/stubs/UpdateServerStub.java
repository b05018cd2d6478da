/*
 * Stand-in for the update server and for the internet probe, on loopback only.
 * GET /printer-version.json answers the version file (latestVersion, downloadUrl, releaseNotes,
 * mandatory) that the person running it edits, or 404 while that file is missing. Any other path
 * answers 200, so the program's connection probe is answered when it runs with
 * -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=<this port>. A plain socket server, because the
 * probe's proxied request line ("GET http://host HTTP/1.1") has no path at all.
 */
package beldetra.stubs;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public final class UpdateServerStub {

    private UpdateServerStub() {
    }

    /** Usage: UpdateServerStub PORT VERSION_FILE */
    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        Path versionFile = Paths.get(args[1]).toAbsolutePath();
        start(port, versionFile);
        System.out.println("Update server stand-in on http://127.0.0.1:" + port + "/printer-version.json, serving " + versionFile);
    }

    /** Serves until the returned socket is closed. */
    public static ServerSocket start(int port, Path versionFile) throws IOException {
        ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        new Thread(() -> {
            while (!server.isClosed()) {
                try (Socket socket = server.accept()) {
                    answer(socket, versionFile);
                } catch (IOException | RuntimeException e) {
                    if (!server.isClosed()) {
                        System.out.println("Update server stand-in: " + e);
                    }
                }
            }
        }, "update-server-stub").start();
        return server;
    }

    private static void answer(Socket socket, Path versionFile) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
        String requestLine = reader.readLine();
        // The headers are read up to the blank line; the GET requests served here have no body.
        for (String line = reader.readLine(); line != null && !line.isEmpty(); line = reader.readLine()) {
        }
        String path = requestLine == null ? "" : URI.create(requestLine.split(" ")[1]).getPath();
        int code = 200;
        byte[] body = "OK".getBytes(StandardCharsets.UTF_8);
        if ("/printer-version.json".equals(path)) {
            boolean found = Files.isRegularFile(versionFile);
            code = found ? 200 : 404;
            body = found ? Files.readAllBytes(versionFile) : "Not found".getBytes(StandardCharsets.UTF_8);
        }
        OutputStream out = socket.getOutputStream();
        out.write(("HTTP/1.1 " + code + (code == 200 ? " OK" : " Not Found") + "\r\nContent-Type: application/json\r\nContent-Length: "
                + body.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
        out.write(body);
        out.flush();
    }
}
