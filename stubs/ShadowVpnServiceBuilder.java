/*
 * Lets a VPN start under Robolectric with no tun device.
 */
import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import java.io.FileDescriptor;
import java.io.IOException;
import java.lang.reflect.Field;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * Stand-in for Android's tun device: a Robolectric shadow of VpnService.Builder (registered for
 * every test and the start in src/test/resources/robolectric.properties). Robolectric's Builder
 * cannot parse addresses and establish() gives null; this one takes the addresses, routes and DNS
 * servers as given and establish() returns a ParcelFileDescriptor whose detachFd() hands over a
 * real descriptor of this process (one end of a pipe; no packets flow through it).
 */
@Implements(VpnService.Builder.class)
public class ShadowVpnServiceBuilder {
    @RealObject private VpnService.Builder builder;

    /**
     * These ignore their arguments without checking them, while Android throws
     * IllegalArgumentException for a bad address or prefix.
     */
    @Implementation
    protected VpnService.Builder addAddress(String address, int prefix) {
        return builder;
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefix) {
        return builder;
    }

    @Implementation
    protected VpnService.Builder addDnsServer(String address) {
        return builder;
    }

    @Implementation
    protected ParcelFileDescriptor establish() throws IOException {
        ParcelFileDescriptor[] pipe = ParcelFileDescriptor.createPipe();
        // With the write end closed, reads from the returned descriptor reach end of stream at
        // once.
        pipe[1].close();
        return new ParcelFileDescriptor(pipe[0]) {
            @Override
            public int detachFd() {
                try {
                    FileDescriptor fd = getFileDescriptor();
                    Field field = FileDescriptor.class.getDeclaredField("fd");
                    field.setAccessible(true);
                    int n = field.getInt(fd);
                    field.setInt(fd, -1);
                    close();
                    return n;
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            }
        };
    }
}
