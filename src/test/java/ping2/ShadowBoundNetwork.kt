package ping2

import android.net.Network
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowNetwork
import java.net.InetAddress

/**
 * Robolectric's Network cannot resolve names (the platform resolver is native); this test shadow
 * resolves through the JVM, so probes bound to a network reach 127.0.0.1.
 */
@Implements(Network::class)
class ShadowBoundNetwork : ShadowNetwork() {
    @Implementation
    fun getAllByName(host: String): Array<InetAddress> = InetAddress.getAllByName(host)
}
