/*
 * Wraps an IOLongSupplier as a LongSupplier. Each getAsLong call runs it and rethrows IOException
 * as UncheckedIOException.
 */
package unnamed;

import java.util.function.LongSupplier;

import org.apache.commons.io.function.IOLongSupplier;
import org.apache.commons.io.function.Uncheck;

public abstract class LongSupplierAdapter {
    public static LongSupplier toLongSupplier(IOLongSupplier iOLongSupplier) {
        return () -> Uncheck.getAsLong(iOLongSupplier);
    }
}
