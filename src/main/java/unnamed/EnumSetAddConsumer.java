/*
 * A Consumer that adds each enum constant it receives to one shared EnumSet.
 */
package unnamed;

import java.util.EnumSet;
import java.util.function.Consumer;

public final class EnumSetAddConsumer
implements Consumer {
    public final EnumSet set;

    public EnumSetAddConsumer(EnumSet enumSet) {
        this.set = enumSet;
    }

    @Override
    public final void accept(Object object) {
        // Repeated constants leave the set unchanged. Both null and a constant of a different enum
        // type make the EnumSet throw.
        this.set.add((Enum)object);
    }

    public Consumer andThen(Consumer consumer) {
        return Consumer.super.andThen(consumer);
    }
}
