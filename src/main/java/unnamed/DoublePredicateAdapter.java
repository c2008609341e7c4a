/*
 * Provides a FailableDoublePredicate that accepts every double, NaN included. Its and, or and
 * negate use the interface defaults.
 */
package unnamed;

import org.apache.commons.lang3.function.FailableDoublePredicate;

/**
 * {@link FailableDoublePredicate} whose test always returns true, like its TRUE constant.
 */
public final class DoublePredicateAdapter
implements FailableDoublePredicate {
    @Override
    public FailableDoublePredicate and(FailableDoublePredicate failableDoublePredicate) {
        return FailableDoublePredicate.super.and(failableDoublePredicate);
    }

    @Override
    public final boolean test(double d) {
        // Because this is always true, or(other) never evaluates other, and(other) returns
        // whatever other returns, and negate() rejects everything.
        return true;
    }

    @Override
    public FailableDoublePredicate negate() {
        return FailableDoublePredicate.super.negate();
    }

    @Override
    public FailableDoublePredicate or(FailableDoublePredicate failableDoublePredicate) {
        return FailableDoublePredicate.super.or(failableDoublePredicate);
    }
}
