// Stand-in for the device's VPN interface: a Robolectric shadow of VpnService.Builder.establish(), which
// under Robolectric gives no usable descriptor. It hands back one end of a connected pair of loopback UDP
// sockets, so that, as on a TUN, each read or write is one IP packet; a run or test holds the other end
// through peer(). The String forms of addAddress, addRoute and addDnsServer parse with a libcore-only call
// that the JVM lacks, so they pass the parsed address to the real InetAddress forms. The per-app forms
// (addAllowedApplication, addDisallowedApplication) reach a package manager service that Robolectric
// lacks; here they look the package up in the app's PackageManager, as the device would.
// Installed with @Config(shadows = ShadowVpnBuilder.class).
package com.taldelio.stubs;

import android.content.pm.PackageManager;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import com.taldelio.app.vpn.TcpIpHelper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.FileDescriptor;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;

import sun.misc.Unsafe;

/**
 * establish() ignores everything set on the builder: whatever addresses, routes and DNS servers
 * were added, the descriptor is one end of a loopback UDP pair. Its close() closes only that end.
 */
@Implements(VpnService.Builder.class)
public class ShadowVpnBuilder {

    private static volatile DatagramChannel peer;

    @RealObject
    private VpnService.Builder builder;

    /** The run's or test's end of the interface last established. */
    public static DatagramChannel peer() {
        return peer;
    }

    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) throws IOException {
        return builder.addAddress(InetAddress.getByName(address), prefixLength);
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) throws IOException {
        return builder.addRoute(InetAddress.getByName(address), prefixLength);
    }

    @Implementation
    protected VpnService.Builder addDnsServer(String address) throws IOException {
        return builder.addDnsServer(InetAddress.getByName(address));
    }

    @Implementation
    protected VpnService.Builder addAllowedApplication(String packageName) throws PackageManager.NameNotFoundException {
        return installed(packageName);
    }

    @Implementation
    protected VpnService.Builder addDisallowedApplication(String packageName) throws PackageManager.NameNotFoundException {
        return installed(packageName);
    }

    /**
     * Only checks that the package is installed and records nothing. Mixing allowed and disallowed
     * apps throws no UnsupportedOperationException here, as it does on Android.
     */
    private VpnService.Builder installed(String packageName) throws PackageManager.NameNotFoundException {
        RuntimeEnvironment.getApplication().getPackageManager().getApplicationInfo(packageName, 0);
        return builder;
    }

    @Implementation
    protected ParcelFileDescriptor establish() throws Exception {
        // A descriptor comes back even when VpnService.prepare() was never answered, where
        // Android's establish gives null for an app that is not prepared.
        DatagramChannel tun = DatagramChannel.open().bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
        DatagramChannel other = DatagramChannel.open().bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
        tun.connect(other.getLocalAddress());
        other.connect(tun.getLocalAddress());
        peer = other;
        // The JDK keeps a channel's descriptor private, and the module system closes it to
        // reflection; Unsafe reads it, and the number that getFd() reports.
        FileDescriptor fd = (FileDescriptor) read(tun, "fd", false);
        int fdNumber = (Integer) read(fd, "fd", true);
        return new ParcelFileDescriptor(fd) {
            @Override
            public FileDescriptor getFileDescriptor() {
                return fd;
            }

            @Override
            public int getFd() {
                return fdNumber;
            }

            @Override
            public void close() throws IOException {
                tun.close();
            }
        };
    }

    private static Object read(Object o, String name, boolean isInt) throws ReflectiveOperationException {
        Field theUnsafe = Unsafe.class.getDeclaredField("theUnsafe");
        theUnsafe.setAccessible(true);
        Unsafe unsafe = (Unsafe) theUnsafe.get(null);
        long offset = unsafe.objectFieldOffset(o.getClass().getDeclaredField(name));
        return isInt ? (Object) unsafe.getInt(o, offset) : unsafe.getObject(o, offset);
    }

    /** Writes one IPv4/TCP segment from the device's side (10.8.0.2:clientPort) to 127.0.0.1:port into the TUN. */
    public static void sendTcp(DatagramChannel tun, int flags, int clientPort, int port, long seq, long ack, byte[] data)
            throws IOException {
        byte[] client = {10, 8, 0, 2};
        byte[] loopback = {127, 0, 0, 1};
        ByteBuffer b = ByteBuffer.allocate(40 + data.length);
        b.put(0, (byte) 0x45).putShort(2, (short) b.capacity()).put(8, (byte) 64).put(9, (byte) 6);
        b.put(12, client).put(16, loopback);
        b.putShort(10, (short) TcpIpHelper.calculateChecksum(b.array(), 0, 20));
        b.putShort(20, (short) clientPort).putShort(22, (short) port).putInt(24, (int) seq).putInt(28, (int) ack);
        b.put(32, (byte) 0x50).put(33, (byte) flags).putShort(34, (short) 65535).put(40, data);
        b.putShort(36, (short) TcpIpHelper.calculateTcpChecksum(client, loopback, b.array(), 20, 20 + data.length));
        tun.write(b);
    }

    /** The next packet that the tunnel writes into the TUN, waiting at most 10 s. */
    public static ByteBuffer receivePacket(DatagramChannel tun) throws IOException, InterruptedException {
        tun.configureBlocking(false);
        ByteBuffer b = ByteBuffer.allocate(65535);
        long end = System.currentTimeMillis() + 10_000;
        while (tun.read(b) <= 0) {
            if (System.currentTimeMillis() >= end) {
                throw new AssertionError("no packet from the tunnel");
            }
            Thread.sleep(2);
        }
        b.flip();
        return b;
    }
}
