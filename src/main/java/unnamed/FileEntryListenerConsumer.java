/*
 * A Consumer that, for each FileAlterationListener it receives, calls FileAlterationObserver.g
 * with that listener and the FileEntry fixed at construction.
 */
package unnamed;

import java.util.function.Consumer;

import org.apache.commons.io.monitor.FileAlterationListener;
import org.apache.commons.io.monitor.FileAlterationObserver;
import org.apache.commons.io.monitor.FileEntry;

public final class FileEntryListenerConsumer
implements Consumer {
    public final FileEntry entry;

    @Override
    public final void accept(Object object) {
        // An argument that is not a listener fails here with ClassCastException before g is
        // called.
        FileAlterationObserver.g(this.entry, (FileAlterationListener)object);
    }

    public FileEntryListenerConsumer(FileEntry fileEntry) {
        this.entry = fileEntry;
    }

    public Consumer andThen(Consumer consumer) {
        return Consumer.super.andThen(consumer);
    }
}
