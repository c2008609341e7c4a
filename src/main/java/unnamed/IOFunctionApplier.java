package unnamed;

import j$.util.function.Function$_CC;

import java.util.function.Function;

import org.apache.commons.io.function.IOFunction;

/**
 * Function that applies the wrapped {@link IOFunction} through
 * {@code org.apache.commons.io.function.a.U}.
 */
public final class IOFunctionApplier
implements Function {
    public final IOFunction delegate;

    public IOFunctionApplier(IOFunction iOFunction) {
        this.delegate = iOFunction;
    }

    /**
     * Uses the library default composition, with the same ordering as Function's default methods.
     */
    public Function andThen(Function function) {
        return Function$_CC.$default$andThen(this, function);
    }

    @Override
    public final Object apply(Object object) {
        // The argument reaches the delegate unchanged.
        return org.apache.commons.io.function.a.U(this.delegate, object);
    }

    public Function compose(Function function) {
        return Function$_CC.$default$compose(this, function);
    }
}
