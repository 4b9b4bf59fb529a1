package standin.host;

import android.Manifest;
import android.app.Application;
import android.provider.Settings;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaCodec;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import static org.robolectric.Shadows.shadowOf;

/**
 * Host part, not the app: gives what a device has and Robolectric lacks. The runtime permissions
 * are granted as a user would, the device gets an ANDROID_ID, and an AAC codec stands in for the
 * device's: it keeps the high byte of every fourth 16-bit sample (a mic read of 5512 bytes
 * becomes a 689-byte frame, within the app's 1024-byte packet) and the decoder spreads each byte
 * back over four samples. The store page that
 * the version check reads is served here too (softwareVersion = storeVersion), so no run leaves
 * this machine.
 */
public final class Device {

    static final int PCM_BYTES = 6144;
    static final int FRAME_BYTES = 1024;

    /** The version the store page shows; the app's own is 1.0. */
    public static volatile String storeVersion = "1.0";

    private Device() {
    }

    public static void prepare() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.READ_CONTACTS, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.PROCESS_OUTGOING_CALLS);
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5a17e0c0ffee0001");
        storeVersion = "1.0";
        try {
            URL.setURLStreamHandlerFactory(protocol -> "https".equals(protocol) ? new StorePage() : null);
        } catch (Error alreadySet) {
        }
        ShadowMediaCodec.addEncoder("audio/mp4a-latm", new ShadowMediaCodec.CodecConfig(PCM_BYTES, FRAME_BYTES, Device::encode));
        ShadowMediaCodec.addDecoder("audio/mp4a-latm", new ShadowMediaCodec.CodecConfig(FRAME_BYTES, FRAME_BYTES * 8, Device::decode));
    }

    static class StorePage extends URLStreamHandler {
        @Override
        protected URLConnection openConnection(URL url) throws IOException {
            if (!"play.google.com".equals(url.getHost())) throw new UnknownHostException(url.getHost());
            return new HttpURLConnection(url) {
                public void connect() { }
                public void disconnect() { }
                public boolean usingProxy() { return false; }
                public int getResponseCode() { return 200; }
                public String getContentType() { return "text/html; charset=UTF-8"; }
                public InputStream getInputStream() {
                    String page = "<html><body><div itemprop=softwareVersion>" + storeVersion + "</div></body></html>";
                    return new ByteArrayInputStream(page.getBytes(StandardCharsets.UTF_8));
                }
            };
        }
    }

    static void encode(ByteBuffer in, ByteBuffer out) {
        while (in.remaining() >= 8) {
            in.get();
            out.put(in.get());
            in.position(in.position() + 6);
        }
        in.position(in.limit());
    }

    static void decode(ByteBuffer in, ByteBuffer out) {
        while (in.hasRemaining() && out.remaining() >= 8) {
            byte high = in.get();
            for (int i = 0; i < 4; i++) out.put((byte) 0).put(high);
        }
        in.position(in.limit());
    }
}
