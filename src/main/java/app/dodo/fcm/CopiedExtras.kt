/*
 * Starts with every entry of the given preferences copied into its own map.
 */
package app.dodo.fcm

class CopiedExtras(initialExtras: MutablePreferences) : MutablePreferences() {

  init {
    (map as LinkedHashMap<Any?, Any?>).putAll(initialExtras.map as LinkedHashMap<Any?, Any?>)
  }
}
