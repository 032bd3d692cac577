/*
 * Iterates an arithmetic int progression from a start to a last value by a positive or negative
 * step, including the last value. Iteration ends when the value returned equals last.
 */
package unnamed;

import java.util.Iterator;
import java.util.NoSuchElementException;

public final class IntProgressionIterator implements Iterator, IntIteratorBase {

    public final int step;

    public final int last;

    public boolean canContinue;

    public int nextValue;

    public IntProgressionIterator(int rangeStart, int rangeEnd, int step) {
        this.step = step;
        this.last = rangeEnd;
        // The progression is empty when the start already lies past the end in the step's
        // direction. For example, (5, 1, 1) starts with canContinue false and nextValue 1.
        this.canContinue = step > 0 ? rangeStart <= rangeEnd : rangeStart >= rangeEnd;
        this.nextValue = this.canContinue ? rangeStart : rangeEnd;
    }

    @Override
    public final boolean hasNext() {
        return this.canContinue;
    }

    @Override
    public final void remove() {
        throw new UnsupportedOperationException("Operation is not supported for read-only collection");
    }

    @Override
    public final Object next() {
        return nextInt();
    }

    public final int nextInt() {
        int value = nextValue;
        // Returning last clears canContinue, and a further call then throws. For example, (1, 5,
        // 2) yields 1, 3, 5.
        if (value == last) {
            if (!canContinue) {
                throw new NoSuchElementException();
            }
            canContinue = false;
            return value;
        }
        nextValue = value + step;
        return value;
    }
}
