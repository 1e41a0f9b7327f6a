package text.segment;

/**
 * Declares four queries that map an offset to a previous or next start or end boundary.
 */
public interface BoundaryFinder {
    int previousStartBoundary2(int i);
    int nextEndBoundary2(int i);
    int nextStartBoundary2(int i);
    int previousEndBoundary2(int i);
}
