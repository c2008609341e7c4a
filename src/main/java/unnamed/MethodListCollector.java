/*
 * A Consumer that appends each reflected Method it receives to a list supplied by the caller.
 */
package unnamed;

import java.lang.reflect.Method;
import java.util.List;
import java.util.function.Consumer;

public final class MethodListCollector
implements Consumer {
    public final List list;

    public MethodListCollector(List list) {
        this.list = list;
    }

    @Override
    public final void accept(Object object) {
        // Order and duplicates are kept as the list allows; a non-Method argument fails with
        // ClassCastException.
        this.list.add((Method)object);
    }

    public Consumer andThen(Consumer consumer) {
        return Consumer.super.andThen(consumer);
    }
}
