package unnamed;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.function.Supplier;

import org.apache.commons.io.function.IOSupplier;

public final class FileReadSupplier
implements IOSupplier {
    public final File file;

    public FileReadSupplier(File file) {
        this.file = file;
    }

    @Override
    public Supplier asSupplier() {
        return IOSupplier.super.asSupplier();
    }

    @Override
    public final Object get() throws IOException {
        // Each get call opens a new stream on the file; nothing is cached.
        return Files.newInputStream(this.file.toPath());
    }
}
