/*
 * Finds character boundaries in the given text with a character BreakIterator set up once at
 * construction.
 */
package text.segment;

import app.log.NetworkHelper;
import java.text.BreakIterator;

public final class CharacterSegmentFinder extends NetworkHelper {
    public final BreakIterator iterator;

    public CharacterSegmentFinder(CharSequence charSequence) {
        BreakIterator characterInstance = BreakIterator.getCharacterInstance();
        // The text is copied into a String here, so later changes to a mutable CharSequence are
        // not seen by the iterator.
        characterInstance.setText(charSequence.toString());
        iterator = characterInstance;
    }

    @Override
    public final int findPrev(int i) {
        // Returns the first boundary after i, or BreakIterator.DONE when none follows.
        return iterator.following(i);
    }

    @Override
    public final int findNext(int i) {
        return iterator.preceding(i);
    }
}
