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

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.FileDescriptor;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.channels.DatagramChannel;

import sun.misc.Unsafe;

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

    private VpnService.Builder installed(String packageName) throws PackageManager.NameNotFoundException {
        RuntimeEnvironment.getApplication().getPackageManager().getApplicationInfo(packageName, 0);
        return builder;
    }

    @Implementation
    protected ParcelFileDescriptor establish() throws Exception {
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
}
