/*
 * An IOTriFunction that reads into part of a byte array from an InputStream held from
 * construction. The three arguments are the array, the offset and the length.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.function.IOFunction;
import org.apache.commons.io.function.IOTriFunction;

public final class StreamReadTriFunction
implements IOTriFunction {
    public final InputStream stream;

    public StreamReadTriFunction(InputStream inputStream) {
        this.stream = inputStream;
    }

    @Override
    public IOTriFunction andThen(IOFunction function) {
        return IOTriFunction.super.andThen(function);
    }

    @Override
    public final Object apply(Object object, Object object2, Object object3) throws IOException {
        // A null offset or length fails when unboxed. A range outside the array throws
        // IndexOutOfBoundsException, and -1 is returned at end of stream.
        return this.stream.read((byte[])object, (Integer)object2, (Integer)object3);
    }
}
