package unnamed;

import j$.util.function.Predicate$_CC;

import java.util.Set;
import java.util.function.Predicate;

public final class SetContainsPredicate
implements Predicate {
    public final Set set;

    public SetContainsPredicate(Set set) {
        this.set = set;
    }

    public Predicate and(Predicate predicate) {
        return Predicate$_CC.$default$and(this, predicate);
    }

    public Predicate negate() {
        return Predicate$_CC.$default$negate(this);
    }

    public Predicate or(Predicate predicate) {
        return Predicate$_CC.$default$or(this, predicate);
    }

    @Override
    public final boolean test(Object object) {
        // Non-Integer arguments throw ClassCastException instead of returning false.
        return this.set.contains((Integer)object);
    }
}
