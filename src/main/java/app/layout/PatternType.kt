/*
 * Kind of the background pattern; NONE draws none, MOSAIC draws the shared mosaic tiles.
 */
package app.layout

enum class PatternType {
    NONE,
    MOSAIC,
}
