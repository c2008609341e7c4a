/*
 * Static helpers for FailableIntPredicate. They supply the TRUE and FALSE constants and their test
 * bodies, short-circuit and/or/not evaluation, and combinators that null-check their second
 * operand before delegating to the interface's own methods.
 */
package unnamed;

import java.util.Objects;

import org.apache.commons.lang3.function.FailableIntPredicate;

/**
 * Static helpers behind the combinators and constants of {@link FailableIntPredicate}.
 */
public abstract class IntPredicates {
    public static FailableIntPredicate negate(FailableIntPredicate failableIntPredicate) {
        return failableIntPredicate.negate();
    }

    public static FailableIntPredicate or(FailableIntPredicate failableIntPredicate, FailableIntPredicate failableIntPredicate2) {
        // Only the second predicate is checked here; a null first predicate fails anyway on the
        // method call.
        Objects.requireNonNull(failableIntPredicate2);
        return failableIntPredicate.or(failableIntPredicate2);
    }

    public static boolean testAnd(FailableIntPredicate failableIntPredicate, FailableIntPredicate failableIntPredicate2, int n) throws Throwable {
        // Short-circuits: if the first predicate is false for n, the second is never tested. For
        // example, with first false at n = 3 the result is false after one call.
        return failableIntPredicate.test(n) && failableIntPredicate2.test(n);
    }

    /**
     * An exception thrown by the predicate passes through unchanged rather than being negated.
     */
    public static boolean testNegated(FailableIntPredicate failableIntPredicate, int n) throws Throwable {
        return !failableIntPredicate.test(n);
    }

    public static FailableIntPredicate falsePredicate() {
        return FailableIntPredicate.FALSE;
    }

    static {
        FailableIntPredicate failableIntPredicate = FailableIntPredicate.FALSE;
    }

    public static FailableIntPredicate truePredicate() {
        return FailableIntPredicate.TRUE;
    }

    public static boolean testOr(FailableIntPredicate failableIntPredicate, FailableIntPredicate failableIntPredicate2, int n) throws Throwable {
        // If the first predicate is true for n, the second is not called.
        return failableIntPredicate.test(n) || failableIntPredicate2.test(n);
    }

    public static FailableIntPredicate and(FailableIntPredicate failableIntPredicate, FailableIntPredicate failableIntPredicate2) {
        // The null check makes a missing operand fail at build time, not at test time.
        Objects.requireNonNull(failableIntPredicate2);
        return failableIntPredicate.and(failableIntPredicate2);
    }

    /**
     * Constant test bodies that ignore n: this one backs FALSE and trueTest backs TRUE.
     */
    public static boolean falseTest(int n) {
        return false;
    }

    public static boolean trueTest(int n) {
        return true;
    }
}
