/*
 * Static helpers that adapt Commons IO's IOException-throwing binary operators and comparators for
 * plain Java use. They convert an operator to a BinaryOperator, apply one with checked failures
 * rethrown unchecked, and pick the larger or smaller of two values, either directly or as a
 * reusable operator.
 */
package unnamed;

import java.io.IOException;
import java.util.Objects;
import java.util.function.BinaryOperator;

import org.apache.commons.io.function.IOBinaryOperator;
import org.apache.commons.io.function.IOComparator;
import org.apache.commons.io.function.Uncheck;

public abstract class BinaryOperators {
    public static BinaryOperator toBinaryOperator(IOBinaryOperator iOBinaryOperator) {
        return iOBinaryOperator.asBinaryOperator();
    }

    public static Object applyUnchecked(IOBinaryOperator iOBinaryOperator, Object object, Object object2) {
        // Uncheck.apply rethrows an IOException from the operator as an UncheckedIOException.
        return Uncheck.apply(iOBinaryOperator, object, object2);
    }

    /**
     * On a tie, where compare returns 0, the first argument is returned, so maxOf(c, a, b) gives
     * a.
     */
    public static Object maxOf(IOComparator iOComparator, Object object, Object object2) throws IOException {
        return iOComparator.compare(object, object2) < 0 ? object2 : object;
    }

    /**
     * On a tie the first argument also wins here.
     */
    public static Object minOf(IOComparator iOComparator, Object object, Object object2) throws IOException {
        return iOComparator.compare(object, object2) > 0 ? object2 : object;
    }

    public static IOBinaryOperator minOperator(IOComparator iOComparator) {
        // A null comparator fails at once, when the operator is built, rather than on its first
        // use.
        Objects.requireNonNull(iOComparator);
        return IOBinaryOperator.minBy(iOComparator);
    }

    public static IOBinaryOperator maxOperator(IOComparator iOComparator) {
        Objects.requireNonNull(iOComparator);
        return IOBinaryOperator.maxBy(iOComparator);
    }
}
