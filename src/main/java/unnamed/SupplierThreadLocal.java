package unnamed;

import java.util.function.Supplier;

/**
 * Thread-local whose initial value for each thread is taken from a supplier.
 */
public final class SupplierThreadLocal
extends ThreadLocal {
    public final Supplier supplier;

    public SupplierThreadLocal(Supplier supplier) {
        this.supplier = supplier;
    }

    @Override
    public Object initialValue() {
        // Called once per thread, on that thread's first get or on the first get after remove.
        return this.supplier.get();
    }
}
