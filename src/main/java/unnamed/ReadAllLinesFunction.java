/*
 * An IOFunction that reads every line of the file at a Path into a List. The andThen, compose and
 * asFunction overrides only forward to IOFunction's defaults, so composing it keeps the
 * interface's usual order and exception behavior.
 */
package unnamed;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import org.apache.commons.io.function.IOConsumer;
import org.apache.commons.io.function.IOFunction;
import org.apache.commons.io.function.IOSupplier;

public final class ReadAllLinesFunction
implements IOFunction {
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
    public final Object apply(Object object) throws IOException {
        // The file is decoded as UTF-8 and held in memory all at once. Bytes that are not valid
        // UTF-8 cause an IOException, and line terminators are removed from each line.
        return Files.readAllLines((Path)object);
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
