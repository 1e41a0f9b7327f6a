/*
 * Where imported text came from: a scanned QR code, a picked file, or a link opened in the app.
 * Written from its callers (ActivityResultHandler and MainActivity's import members); the source
 * goes along with the text to the subscription client.
 */
package control

enum class ImportSource {
    QR,
    FILE,
    LINK,
}
