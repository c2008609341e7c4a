/*
 * Lets an IOFunction run where only a java.util.function.Function is accepted, such as stream
 * mapping.
 */
package unnamed;

import java.util.function.Function;

import org.apache.commons.io.function.IOFunction;
import org.apache.commons.io.function.Uncheck;

/**
 * Function that applies the wrapped {@link IOFunction} through {@link Uncheck#apply}.
 */
public final class IOFunctionApplier
implements Function {
    public final IOFunction delegate;

    public IOFunctionApplier(IOFunction iOFunction) {
        this.delegate = iOFunction;
    }

    public Function andThen(Function function) {
        return Function.super.andThen(function);
    }

    @Override
    public final Object apply(Object object) {
        // An IOException from the delegate is rethrown as UncheckedIOException; otherwise the
        // delegate's result is returned unchanged.
        return Uncheck.apply(this.delegate, object);
    }

    public Function compose(Function function) {
        return Function.super.compose(function);
    }
}
