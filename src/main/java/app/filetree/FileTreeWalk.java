/*
 * Multi-purpose sequence whose mode decides what start and direction hold and what iterator()
 * returns. Mode 0 walks a file tree from a File, mode 1 maps a sequence through a Function1, and
 * mode 2 hands itself to FileSequenceIterator. Any other mode returns a sorted copy of a sequence.
 */
package app.filetree;

import functions.Function1;
import iterators.FileSequenceIterator;
import app.layout.SelectableComparator;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

import kotlin.collections.CollectionsKt;
import sequences.ConstrainedOnceSequence;
import sequences.JsonKeySequence;
import sequences.Sequence;
import sequences.TransformingSequence;

/**
 * Iterates a file tree or, depending on the mode, the elements of a sequence.
 */
public final class FileTreeWalk implements JsonKeySequence {
    public final Object direction;
    public final Object start;
    public final int mode;

    public FileTreeWalk(int mode, Object start, Object direction) {
        this.mode = mode;
        this.start = start;
        this.direction = direction;
    }

    /**
     * The single-argument form always walks files, defaulting to BOTTOM_UP.
     */
    public FileTreeWalk(File file) {
        this.mode = 0;
        this.start = file;
        this.direction = WalkDirection.BOTTOM_UP;
    }

    @Override
    public final Iterator iterator() {
        // start and direction are cast per mode, so a mismatched pair throws ClassCastException
        // here rather than at construction.
        switch (mode) {
            case 0 -> {
                return new FileTreeWalkIterator(this);
            }
            case 1 -> {
                return new TransformingSequence(new ConstrainedOnceSequence((Sequence) this.start), (Function1) this.direction);
            }
            case 2 -> {
                return new FileSequenceIterator(this);
            }
            default -> {
                // Eager: the whole source is copied into a list and sorted with the comparator
                // before the first element is returned, so an endless source never returns.
                Sequence source = (Sequence) this.start;
                ArrayList arrayList = new ArrayList();
                ConstrainedOnceSequence elements = new ConstrainedOnceSequence(source);
                while (elements.hasNext()) {
                    arrayList.add(elements.next());
                }
                CollectionsKt.sortWith(arrayList, (SelectableComparator) this.direction);
                return arrayList.iterator();
            }
        }
    }
}
