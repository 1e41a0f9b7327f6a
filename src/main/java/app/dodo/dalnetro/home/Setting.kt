/*
 * Pairs a setting's display title with its value text, both plain strings.
 */
package app.dodo.dalnetro.home

data class Setting(val title: String, val value: String)
