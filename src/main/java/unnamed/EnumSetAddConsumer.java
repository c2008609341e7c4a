package unnamed;

import j$.util.function.Consumer$_CC;

import java.util.EnumSet;
import java.util.function.Consumer;

import org.apache.commons.lang3.EnumUtils;

/**
 * Adds each accepted enum constant to the shared set; the set is held, not copied.
 */
public final class EnumSetAddConsumer
implements Consumer {
    public final EnumSet set;

    public EnumSetAddConsumer(EnumSet enumSet) {
        this.set = enumSet;
    }

    @Override
    public final void accept(Object object) {
        // Non-Enum arguments throw ClassCastException.
        EnumUtils.a(this.set, (Enum)object);
    }

    public Consumer andThen(Consumer consumer) {
        return Consumer$_CC.$default$andThen(this, consumer);
    }
}
