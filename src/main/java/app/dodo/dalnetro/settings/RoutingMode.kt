/*
 * The three kinds of manual routing rules, in the order of the smart routing page's rules card:
 * DIRECT (opened directly, outside the connection), PROXY (always through the server) and BLOCK.
 * Each kind keeps a site list and an IP list (UiUtils.manualRuleKeys), which
 * SmartRouting.buildRoutingConfig turns into routing rules on the next connection.
 */
package app.dodo.dalnetro.settings

enum class RoutingMode { DIRECT, PROXY, BLOCK }
