/*
 * Holds two FailableLongUnaryOperators and routes applyAsLong, andThen and compose through static
 * helpers in LongUnaryOperators, passing itself or its two parts as arguments.
 */
package unnamed;

import org.apache.commons.lang3.function.FailableLongUnaryOperator;

/**
 * Two {@link FailableLongUnaryOperator} instances combined into one.
 */
public final class LongUnaryOperatorPair
implements FailableLongUnaryOperator {
    public final FailableLongUnaryOperator first;
    public final FailableLongUnaryOperator second;

    @Override
    public final long applyAsLong(long l) {
        // Passes the operators in their stored order, first and then second, along with the input.
        return LongUnaryOperators.applyBoth(this.first, this.second, l);
    }

    @Override
    public FailableLongUnaryOperator andThen(FailableLongUnaryOperator failableLongUnaryOperator) {
        // Passes this whole pair as the receiver, so the chain is built around the combined
        // operator.
        return LongUnaryOperators.andThen(this, failableLongUnaryOperator);
    }

    public LongUnaryOperatorPair(FailableLongUnaryOperator failableLongUnaryOperator, FailableLongUnaryOperator failableLongUnaryOperator2) {
        // The constructor does no null checks; a null operator only fails when it is used.
        this.first = failableLongUnaryOperator;
        this.second = failableLongUnaryOperator2;
    }

    @Override
    public FailableLongUnaryOperator compose(FailableLongUnaryOperator failableLongUnaryOperator) {
        return LongUnaryOperators.compose(this, failableLongUnaryOperator);
    }
}
