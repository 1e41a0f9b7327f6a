/*
 * Walk directions; FileTreeWalkIterator.createWalker picks a directory frame class from their
 * ordinal.
 */
package app.filetree;

public enum WalkDirection {
    TOP_DOWN,
    BOTTOM_UP;
}
