package standin.host;

import android.Manifest;
import android.app.Application;
import android.provider.Settings;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaCodec;

import java.nio.ByteBuffer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Host part, not the app: gives what a device has and Robolectric lacks. The runtime permissions
 * are granted as a user would, the device gets an ANDROID_ID, and an AAC codec stands in for the
 * device's: it keeps the high byte of every second 16-bit sample (2048 bytes of PCM become a
 * 512-byte frame) and the decoder spreads each byte back over two samples.
 */
public final class Device {

    static final int PCM_BYTES = 2048;
    static final int FRAME_BYTES = PCM_BYTES / 4;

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
        ShadowMediaCodec.addEncoder("audio/mp4a-latm", new ShadowMediaCodec.CodecConfig(PCM_BYTES, FRAME_BYTES, Device::encode));
        ShadowMediaCodec.addDecoder("audio/mp4a-latm", new ShadowMediaCodec.CodecConfig(PCM_BYTES / 2, PCM_BYTES * 2, Device::decode));
    }

    static void encode(ByteBuffer in, ByteBuffer out) {
        while (in.remaining() >= 4) {
            in.get();
            out.put(in.get());
            in.getShort();
        }
        in.position(in.limit());
    }

    static void decode(ByteBuffer in, ByteBuffer out) {
        while (in.hasRemaining() && out.remaining() >= 4) {
            byte high = in.get();
            out.put((byte) 0).put(high).put((byte) 0).put(high);
        }
        in.position(in.limit());
    }
}
