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

public final class DirectoryStreamFunction
implements IOFunction {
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
    public final Object apply(Object object) throws IOException {
        // Lists every entry of the directory. The caller must close the stream; a path that is not
        // a directory throws NotDirectoryException.
        return Files.newDirectoryStream((Path)object);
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
