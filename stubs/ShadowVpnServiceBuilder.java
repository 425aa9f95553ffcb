import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import java.io.FileDescriptor;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * Stand-in for Android's tun device: a Robolectric shadow of VpnService.Builder (registered for
 * every test and the start in src/test/resources/robolectric.properties). Robolectric's Builder
 * cannot parse addresses and establish() gives null; this one records what the service
 * configures and establish() returns a ParcelFileDescriptor whose detachFd() hands over a real
 * descriptor of this process (one end of a pipe; no packets flow through it).
 */
@Implements(VpnService.Builder.class)
public class ShadowVpnServiceBuilder {
    /** What the last established builder was given, as "address/prefix" and plain texts. */
    public static List<String> addresses = new ArrayList<>(), routes = new ArrayList<>(), dns = new ArrayList<>();
    private final List<String> a = new ArrayList<>(), r = new ArrayList<>(), d = new ArrayList<>();
    @RealObject private VpnService.Builder builder;

    @Implementation
    protected VpnService.Builder addAddress(String address, int prefix) {
        a.add(address + "/" + prefix);
        return builder;
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefix) {
        r.add(address + "/" + prefix);
        return builder;
    }

    @Implementation
    protected VpnService.Builder addDnsServer(String address) {
        d.add(address);
        return builder;
    }

    @Implementation
    protected ParcelFileDescriptor establish() throws IOException {
        addresses = a;
        routes = r;
        dns = d;
        ParcelFileDescriptor[] pipe = ParcelFileDescriptor.createPipe();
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
