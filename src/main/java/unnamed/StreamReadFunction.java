package unnamed;

import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import org.apache.commons.io.function.IOConsumer;
import org.apache.commons.io.function.IOFunction;
import org.apache.commons.io.function.IOSupplier;
import org.apache.commons.io.input.UncheckedFilterInputStream;

/**
 * Binds one UncheckedFilterInputStream so that a byte array can be read into it through the
 * IOFunction interface.
 */
public final class StreamReadFunction
implements IOFunction {
    public final UncheckedFilterInputStream stream;

    public StreamReadFunction(UncheckedFilterInputStream uncheckedFilterInputStream) {
        this.stream = uncheckedFilterInputStream;
    }

    @Override
    public IOConsumer andThen(Consumer consumer) {
        return IOFunctionDefaults.andThen(this, consumer);
    }

    @Override
    public IOConsumer andThen(IOConsumer consumer) {
        return IOFunctionDefaults.andThen(this, consumer);
    }

    @Override
    public IOFunction andThen(Function function) {
        return IOFunctionDefaults.andThen(this, function);
    }

    @Override
    public IOFunction andThen(IOFunction function) {
        return IOFunctionDefaults.andThen(this, function);
    }

    @Override
    public final Object apply(Object object) {
        // The argument must be a byte[]; any other type throws ClassCastException before the
        // stream is touched.
        return UncheckedFilterInputStream.e(this.stream, (byte[])object);
    }

    @Override
    public Function asFunction() {
        return IOFunctionDefaults.asFunction(this);
    }

    @Override
    public IOFunction compose(Function function) {
        return IOFunctionDefaults.compose(this, function);
    }

    @Override
    public IOFunction compose(IOFunction function) {
        return IOFunctionDefaults.compose(this, function);
    }

    @Override
    public IOSupplier compose(Supplier supplier) {
        return IOFunctionDefaults.compose(this, supplier);
    }

    @Override
    public IOSupplier compose(IOSupplier supplier) {
        return IOFunctionDefaults.compose(this, supplier);
    }
}
