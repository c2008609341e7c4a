/*
 * An IOFunction that fills a byte array from an UncheckedFilterInputStream held from construction.
 * apply declares no IOException because that stream reports I/O failures unchecked. The other
 * overrides only forward to IOFunction's defaults.
 */
package unnamed;

import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import org.apache.commons.io.function.IOConsumer;
import org.apache.commons.io.function.IOFunction;
import org.apache.commons.io.function.IOSupplier;
import org.apache.commons.io.input.UncheckedFilterInputStream;

public final class StreamReadFunction
implements IOFunction {
    public final UncheckedFilterInputStream stream;

    public StreamReadFunction(UncheckedFilterInputStream uncheckedFilterInputStream) {
        this.stream = uncheckedFilterInputStream;
    }

    /**
     * Each override from here down calls the interface default with no change.
     */
    @Override
    public IOConsumer andThen(Consumer consumer) {
        return IOFunction.super.andThen(consumer);
    }

    @Override
    public IOConsumer andThen(IOConsumer consumer) {
        return IOFunction.super.andThen(consumer);
    }

    @Override
    public IOFunction andThen(Function function) {
        return IOFunction.super.andThen(function);
    }

    @Override
    public IOFunction andThen(IOFunction function) {
        return IOFunction.super.andThen(function);
    }

    @Override
    public final Object apply(Object object) {
        // Returns the boxed number of bytes read, which is 0 for an empty array and -1 at end of
        // stream. Reads may fill only part of the array, and an I/O failure surfaces as
        // UncheckedIOException.
        return this.stream.read((byte[])object);
    }

    @Override
    public Function asFunction() {
        return IOFunction.super.asFunction();
    }

    @Override
    public IOFunction compose(Function function) {
        return IOFunction.super.compose(function);
    }

    @Override
    public IOFunction compose(IOFunction function) {
        return IOFunction.super.compose(function);
    }

    @Override
    public IOSupplier compose(Supplier supplier) {
        return IOFunction.super.compose(supplier);
    }

    @Override
    public IOSupplier compose(IOSupplier supplier) {
        return IOFunction.super.compose(supplier);
    }
}
