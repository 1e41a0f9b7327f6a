/*
 * Depth-first iterator over a FileTreeWalk rooted at a File. A stack holds one scan frame per open
 * directory; computeNext drains the top frame and pushes a new frame for each subdirectory. State
 * 1 tells the base iterator that nextValue holds an element, and state 2 that the walk is over.
 * The frame class picked from the walk's direction decides where a directory appears relative to
 * its contents.
 */
package app.filetree;

import errors.IllegalStateError;

import java.io.File;
import java.util.ArrayDeque;

import kotlin.collections.AbstractIterator;

/**
 * Yields the files of a tree walk in the walk's direction.
 */
public final class FileTreeWalkIterator extends AbstractIterator {
    public final ArrayDeque stack;
    public final FileTreeWalk tree;

    public FileTreeWalkIterator(FileTreeWalk tree) {
        this.tree = tree;
        ArrayDeque arrayDeque = new ArrayDeque();
        this.stack = arrayDeque;
        Object obj = tree.start;
        if (((File) obj).isDirectory()) {
            arrayDeque.push(createWalker((File) obj));
        } else if (((File) obj).isFile()) {
            arrayDeque.push(new SingleFileState((File) obj));
        } else {
            // A start that is neither a directory nor a file, such as a missing path, ends
            // iteration before any element.
            this.state = 2;
        }
    }

    @Override
    public final void computeNext() {
        File fileNext;
        while (true) {
            ArrayDeque arrayDeque = this.stack;
            ScanFrame scanFrame = (ScanFrame) arrayDeque.peek();
            if (scanFrame == null) {
                fileNext = null;
                break;
            }
            fileNext = scanFrame.next();
            if (fileNext == null) {
                // An exhausted frame is popped and the loop resumes with its parent.
                arrayDeque.pop();
            } else {
                // A directory is yielded only by its own frame, when next returns that frame's
                // root. A subdirectory returned by a parent frame is pushed and entered instead,
                // and a plain file is yielded at once.
                if (fileNext.equals(scanFrame.root) || !fileNext.isDirectory() || arrayDeque.size() >= Integer.MAX_VALUE) {
                    break;
                } else {
                    arrayDeque.push(createWalker(fileNext));
                }
            }
        }
        if (fileNext != null) {
            this.nextValue = fileNext;
            this.state = 1;
        } else {
            this.state = 2;
        }
    }

    public final DirectoryFrame createWalker(File file) {
        // The ordinal decides the frame: 0 (TOP_DOWN) gets TopDownDirectoryState and 1 (BOTTOM_UP)
        // gets BottomUpDirectoryState.
        int ordinal = ((WalkDirection) this.tree.direction).ordinal();
        if (ordinal == 0) {
            return new TopDownDirectoryState(file);
        }
        if (ordinal == 1) {
            return new BottomUpDirectoryState(file);
        }
        throw new IllegalStateError();
    }
}
