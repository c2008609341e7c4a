package unnamed;

import java.io.File;
import java.io.IOException;
import java.util.function.Supplier;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.function.IOSupplier;

public final class FileReadSupplier
implements IOSupplier {
    public final File file;

    public FileReadSupplier(File file) {
        this.file = file;
    }

    @Override
    public Supplier asSupplier() {
        return IOSupplierDefaults.asSupplier(this);
    }

    @Override
    public final Object get() throws IOException {
        // Each get call invokes FileUtils.i anew; nothing is cached.
        return FileUtils.i(this.file);
    }
}
