/*
 * An IOConsumer that writes each Integer it receives as one character to an UncheckedFilterWriter
 * held from construction.
 */
package unnamed;

import java.io.IOException;
import java.util.function.Consumer;

import org.apache.commons.io.function.IOConsumer;
import org.apache.commons.io.output.UncheckedFilterWriter;

public final class WriterWriteConsumer
implements IOConsumer {
    public final UncheckedFilterWriter writer;

    public WriterWriteConsumer(UncheckedFilterWriter uncheckedFilterWriter) {
        this.writer = uncheckedFilterWriter;
    }

    @Override
    public final void accept(Object object) throws IOException {
        // Writer.write(int) uses only the low 16 bits. A null Integer fails on unboxing, and write
        // failures surface as UncheckedIOException.
        this.writer.write((Integer)object);
    }

    @Override
    public IOConsumer andThen(IOConsumer consumer) {
        return IOConsumer.super.andThen(consumer);
    }

    @Override
    public Consumer asConsumer() {
        return IOConsumer.super.asConsumer();
    }
}
