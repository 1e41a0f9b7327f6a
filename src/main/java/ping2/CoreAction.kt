/*
 * Prepares a core before probing by installing the socket protector, and enables DNS bootstrap
 * only at stage 0 when tags exist.
 */
package ping2

import app.json.XrayCore

internal class CoreAction(
  val config: XrayProbe,
  val tags: List<String>,
  val stage: Int,
) : (XrayCore) -> Unit {
  override fun invoke(rustCore: XrayCore) {
    rustCore.setSocketProtector(config.config)
    if (tags.isNotEmpty() && stage == 0) rustCore.enableDnsBootstrap()
  }
}
