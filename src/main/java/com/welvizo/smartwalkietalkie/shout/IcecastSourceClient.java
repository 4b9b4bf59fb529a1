/*
 * Opens an Icecast source connection over a raw socket by writing a PUT request that carries Basic
 * credentials and the extra entries of headers. It then reads the status line and skips the
 * response headers. Only a 200 status sets connected; any other status or an IOException logs,
 * calls disconnect(true) and returns false. Metadata updates go to the server's admin metadata
 * endpoint on a throwaway thread with the same credentials.
 */
package com.welvizo.smartwalkietalkie.shout;

import android.util.Base64;

import com.welvizo.smartwalkietalkie.General.WsLog;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

/**
 * Icecast 2.4 source connection: HTTP PUT of the mount with Basic auth, then the raw MP3 bytes.
 */
public class IcecastSourceClient extends SourceClient {

    @Override
    public boolean connect(String host, int port, String username, String password, String path) {
        this.host = host;
        this.port = port;
        this.username = username;
        this.password = password;
        // Normalizes the mount so the request line and the metadata query both start with a slash,
        // e.g. "live.mp3" becomes "/live.mp3".
        this.path = path.startsWith("/") ? path : "/" + path;
        try {
            sock = new Socket();
            sock.connect(new InetSocketAddress(host, port), 5000);
            // The five-second read timeout bounds the wait for the status line; it is lifted to 0,
            // meaning no timeout, once the server accepts.
            sock.setSoTimeout(5000);
            StringBuilder request = new StringBuilder("PUT " + this.path + " HTTP/1.1\r\n")
                    .append("Host: ").append(host).append(':').append(port).append("\r\n")
                    .append("Authorization: ").append(basicAuth()).append("\r\n");
            for (Map.Entry<String, String> header : headers.entrySet()) {
                request.append(header.getKey()).append(": ").append(header.getValue()).append("\r\n");
            }
            out = sock.getOutputStream();
            // The empty line appended here ends the header block; everything written to out
            // afterwards is read by the server as the stream body.
            out.write(request.append("\r\n").toString().getBytes("UTF-8"));
            out.flush();

            String status = readLine(sock.getInputStream());
            // Drains the remaining response header lines up to the blank one, so none of them is
            // left unread on the socket.
            while (readLine(sock.getInputStream()).length() > 0) {
                ;
            }
            // Accepts HTTP/1.0 or 1.1 with status 200 and any reason text, e.g. "HTTP/1.1 200 OK";
            // a 401 or 403 line is refused.
            if (!status.matches("HTTP/1\\.[01] 200.*")) {
                WsLog.e("icecast source refused: " + status);
                disconnect(true);
                return false;
            }
            sock.setSoTimeout(0);
            connected = true;
            return true;
        } catch (IOException e) {
            WsLog.e("icecast source connect failed: " + e.getMessage());
            disconnect(true);
            return false;
        }
    }

    @Override
    public void updateMetaData(String title, String author, String description) {
        if (description != null) {
            headers.put("ice-description", description);
        }
        // Fills the template with the title and author, turning null values into empty strings.
        final String song = metadataTemplate.replace("_song_", title == null ? "" : title)
                .replace("_artist", author == null ? "" : author);
        new Thread() {
            @Override
            public void run() {
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL("http://" + host + ":" + port
                            + "/admin/metadata?mount=" + URLEncoder.encode(path, "UTF-8")
                            + "&mode=updinfo&song=" + URLEncoder.encode(song, "UTF-8")).openConnection();
                    connection.setRequestProperty("Authorization", basicAuth());
                    connection.setRequestProperty("User-Agent", userAgent);
                    WsLog.i("icecast metadata: " + connection.getResponseCode());
                    connection.disconnect();
                } catch (IOException e) {
                    WsLog.e("icecast metadata failed: " + e.getMessage());
                }
            }
        }.start();
    }

    private String basicAuth() throws IOException {
        // NO_WRAP keeps the encoded credentials on one line, as an HTTP header value must be.
        return "Basic " + Base64.encodeToString((username + ":" + password).getBytes("UTF-8"), Base64.NO_WRAP);
    }

    private static String readLine(InputStream in) throws IOException {
        StringBuilder line = new StringBuilder();
        int c;
        // Reads one byte at a time so nothing past the line is taken from the stream; carriage
        // returns are dropped, and end of stream before a newline is an error.
        while ((c = in.read()) != '\n') {
            if (c < 0) {
                throw new IOException("connection closed");
            }
            if (c != '\r') {
                line.append((char) c);
            }
        }
        return line.toString();
    }
}
