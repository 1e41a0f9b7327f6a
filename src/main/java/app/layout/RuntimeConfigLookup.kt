/*
 * Looks a profile link up in its runtime configs (link -> Xray config JSON), written from the
 * callers in DataParsers. Mode 2 gives the link's network fingerprints (ProxyLinks.parseSubscription
 * over its config), the same value the remembered link is compared with. Mode 1 is the trial-link
 * test: a link without a runtime config of its own.
 */
package app.layout

import app.network.ProxyLinks

internal class RuntimeConfigLookup(val configs: Map<String, String>, val mode: Int) : (String) -> Any? {
    override fun invoke(link: String): Any? = when (mode) {
        1 -> !configs.containsKey(link)
        else -> ProxyLinks.parseSubscription(link, configs[link])
    }
}
