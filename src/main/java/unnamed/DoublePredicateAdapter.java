package unnamed;

import org.apache.commons.lang3.function.FailableDoublePredicate;

/**
 * {@link FailableDoublePredicate} whose test delegates to {@link DoublePredicates#trueTest(double)}.
 */
public final class DoublePredicateAdapter
implements FailableDoublePredicate {
    @Override
    public FailableDoublePredicate and(FailableDoublePredicate failableDoublePredicate) {
        return DoublePredicates.and(this, failableDoublePredicate);
    }

    @Override
    public final boolean test(double d) {
        // The result is exactly what DoublePredicates.trueTest returns for the value.
        return DoublePredicates.trueTest(d);
    }

    @Override
    public FailableDoublePredicate negate() {
        return DoublePredicates.negate(this);
    }

    @Override
    public FailableDoublePredicate or(FailableDoublePredicate failableDoublePredicate) {
        return DoublePredicates.or(this, failableDoublePredicate);
    }
}
