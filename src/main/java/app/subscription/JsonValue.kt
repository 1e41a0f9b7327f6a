/*
 * How a subscription's servers are ordered: as the provider lists them, by name or by ping. The
 * value is the text stored for the choice under "dodo.android.server_order.v1" and matched by
 * ServerOrderReader.
 */
package app.subscription

enum class JsonValue(val value: String) {
    PROVIDER("provider"),
    NAME("name"),
    PING("ping"),
}
