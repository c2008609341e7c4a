/*
 * A Predicate that tests whether a value is in a set supplied by the caller, which is read live on
 * each call.
 */
package unnamed;

import java.util.Set;
import java.util.function.Predicate;

public final class SetContainsPredicate
implements Predicate {
    public final Set set;

    public SetContainsPredicate(Set set) {
        this.set = set;
    }

    public Predicate and(Predicate predicate) {
        return Predicate.super.and(predicate);
    }

    public Predicate negate() {
        return Predicate.super.negate();
    }

    public Predicate or(Predicate predicate) {
        return Predicate.super.or(predicate);
    }

    @Override
    public final boolean test(Object object) {
        // A non-null value that is not an Integer fails with ClassCastException. A null passes the
        // cast, and the set decides.
        return this.set.contains((Integer)object);
    }
}
