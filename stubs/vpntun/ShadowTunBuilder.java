/*
 * Stand-in for the TUN device (Robolectric has none: VpnService.Builder.establish() returns null
 * there). This shadow of VpnService.Builder makes establish() return a ParcelFileDescriptor over
 * one end of a connected pair of loopback UDP sockets, so one datagram is one IP packet, like a
 * TUN read/write; the other end, peer(), is where a test or the Flutter-side stand-in writes the
 * packets "sent by apps" and reads the ones the VPN delivers. The descriptor is blocking. The
 * String overloads of addAddress/addRoute/addDnsServer use InetAddress.parseNumericAddress
 * (Android-only, NoSuchMethodError on the JVM): here they go through InetAddress.getByName.
 * Register with @Config(shadows = ShadowTunBuilder.class) or robolectric.properties.
 */
package vpntun;

import android.net.LinkAddress;
import android.net.RouteInfo;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import com.android.internal.net.VpnConfig;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileDescriptor;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.StandardSocketOptions;
import java.nio.channels.DatagramChannel;
import java.util.ArrayList;
import java.util.List;

@Implements(VpnService.Builder.class)
public class ShadowTunBuilder {
    private static DatagramChannel appSide;
    private static DatagramChannel peer;
    private static List<String> addresses = new ArrayList<>();
    private static List<String> routes = new ArrayList<>();
    private static List<String> dnsServers = new ArrayList<>();
    private static int mtu;

    @RealObject
    private VpnService.Builder realBuilder;

    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) throws IOException {
        return realBuilder.addAddress(InetAddress.getByName(address), prefixLength);
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) throws IOException {
        return realBuilder.addRoute(InetAddress.getByName(address), prefixLength);
    }

    @Implementation
    protected VpnService.Builder addDnsServer(String address) throws IOException {
        return realBuilder.addDnsServer(InetAddress.getByName(address));
    }

    /**
     * A new device each call (the previous one's peer is closed); null, as on a device, while
     * the app has no VPN consent (VpnService.prepare gives an Intent; in tests
     * ShadowVpnService.setPrepareResult(null) grants it).
     */
    @Implementation
    protected ParcelFileDescriptor establish() throws IOException {
        synchronized (ShadowTunBuilder.class) {
            return open();
        }
    }

    private ParcelFileDescriptor open() throws IOException {
        VpnService service = ReflectionHelpers.getField(realBuilder, "this$0");
        if (VpnService.prepare(service) != null) {
            return null;
        }
        reset();
        VpnConfig config = ReflectionHelpers.getField(realBuilder, "mConfig");
        List<LinkAddress> linkAddresses = ReflectionHelpers.getField(realBuilder, "mAddresses");
        List<RouteInfo> routeInfos = ReflectionHelpers.getField(realBuilder, "mRoutes");
        for (LinkAddress a : linkAddresses) addresses.add(a.getAddress().getHostAddress() + "/" + a.getPrefixLength());
        for (RouteInfo r : routeInfos) routes.add(r.getDestination().toString());
        if (config.dnsServers != null) dnsServers.addAll(config.dnsServers);
        mtu = config.mtu;
        InetAddress loopback = InetAddress.getLoopbackAddress();
        DatagramChannel app = DatagramChannel.open();
        DatagramChannel other = DatagramChannel.open();
        for (DatagramChannel c : new DatagramChannel[] {app, other}) {
            c.setOption(StandardSocketOptions.SO_RCVBUF, 1 << 20);
            c.setOption(StandardSocketOptions.SO_SNDBUF, 1 << 20);
            c.bind(new InetSocketAddress(loopback, 0));
        }
        app.connect(other.getLocalAddress());
        other.connect(app.getLocalAddress());
        appSide = app;
        peer = other;
        return new TunDescriptor(app, other);
    }

    /**
     * The app's end. close() and getFd() are done here through the channel: the libcore paths
     * need java.io opened to Robolectric, which this run does not do.
     */
    static final class TunDescriptor extends ParcelFileDescriptor {
        private final DatagramChannel channel;
        private final DatagramChannel far;

        TunDescriptor(DatagramChannel channel, DatagramChannel far) throws IOException {
            super(descriptorOf(channel));
            this.channel = channel;
            this.far = far;
        }

        @Override
        public int getFd() {
            try {
                return (int) unsafe("getInt", Object.class, long.class).invoke(unsafeInstance(), getFileDescriptor(),
                        unsafe("objectFieldOffset", Field.class).invoke(unsafeInstance(), FileDescriptor.class.getDeclaredField("fd")));
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }

        /**
         * An empty datagram first, so a reader blocked in read() returns end of file (a closed
         * socket does not wake it). A connected channel skips empty writes: sent unconnected.
         */
        @Override
        public void close() throws IOException {
            synchronized (ShadowTunBuilder.class) {
                if (channel.isOpen() && far.isOpen()) {
                    java.net.SocketAddress app = channel.getLocalAddress();
                    far.disconnect();
                    far.send(java.nio.ByteBuffer.allocate(0), app);
                    far.connect(app);
                }
                channel.close();
            }
            try {
                // Marks the descriptor closed and releases its CloseGuard; its libcore close of the
                // (already closed) descriptor then fails on the unopened java.io.
                super.close();
            } catch (RuntimeException alreadyClosed) {
            }
        }
    }

    /** The far end of the last established device (one datagram = one IPv4 packet), or null. */
    public static synchronized DatagramChannel peer() {
        return peer;
    }

    /** "address/prefix" entries of the last established device. */
    public static synchronized List<String> addresses() {
        return new ArrayList<>(addresses);
    }

    /** "destination/prefix" routes of the last established device. */
    public static synchronized List<String> routes() {
        return new ArrayList<>(routes);
    }

    public static synchronized List<String> dnsServers() {
        return new ArrayList<>(dnsServers);
    }

    public static synchronized int mtu() {
        return mtu;
    }

    @Resetter
    public static synchronized void reset() {
        for (DatagramChannel c : new DatagramChannel[] {appSide, peer}) {
            try {
                if (c != null) c.close();
            } catch (IOException ignored) {
            }
        }
        appSide = null;
        peer = null;
        addresses = new ArrayList<>();
        routes = new ArrayList<>();
        dnsServers = new ArrayList<>();
        mtu = 0;
    }

    /** The channel's own descriptor (its "fd" field, read through Unsafe: java.base is not opened to us). */
    private static FileDescriptor descriptorOf(DatagramChannel channel) throws IOException {
        try {
            Object offset = unsafe("objectFieldOffset", Field.class).invoke(unsafeInstance(), channel.getClass().getDeclaredField("fd"));
            return (FileDescriptor) unsafe("getObject", Object.class, long.class).invoke(unsafeInstance(), channel, offset);
        } catch (ReflectiveOperationException e) {
            throw new IOException("no descriptor for the TUN stand-in", e);
        }
    }

    private static Object unsafeInstance() throws ReflectiveOperationException {
        Field field = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
        field.setAccessible(true);
        return field.get(null);
    }

    private static java.lang.reflect.Method unsafe(String name, Class<?>... types) throws ReflectiveOperationException {
        return Class.forName("sun.misc.Unsafe").getMethod(name, types);
    }
}
