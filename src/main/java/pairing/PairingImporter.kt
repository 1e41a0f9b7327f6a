/*
 * Written from BackgroundTask2 mode 6 (server.importer.importPayload): imports the payload a phone
 * posted to the TV's pairing server and answers with a ConnectUiState. The activity gives it
 * (MainActivityTask kind 5 passes MainActivityCallback kind 11, the link import).
 */
package pairing

fun interface PairingImporter {
    fun importPayload(payload: String): Any?
}
