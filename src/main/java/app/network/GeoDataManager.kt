/*
 * Network-switch mode of a plan or a provider header: OFF never switches, ON (and AUTO) switches
 * by itself, ASK and ASK_DEFAULT_OFF ask first. raw is the stored form.
 */
package app.network

enum class GeoDataManager(val raw: String) {
    OFF("off"),
    AUTO("auto"),
    ASK("ask"),
    ASK_DEFAULT_OFF("ask_default_off"),
    ON("on");

    val value: String get() = raw
}
