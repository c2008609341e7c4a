/*
 * Loads one instance schema by reflection and builds another directly, once each, when the class
 * initializes. The getters then return those two values.
 */
package unnamed;

/**
 * Internal helper class for loading and holding the schema implementations.
 */
public abstract class SchemaProvider {
    /**
     * This is null when loadFullSchema fails, so callers of getFullSchema must handle null.
     */
    public static final InstanceSchema fullSchema = SchemaProvider.loadFullSchema();
    public static final InstanceSchema liteSchema = new androidx.datastore.preferences.protobuf.s();

    public static InstanceSchema loadFullSchema() {
        try {
            // Looking the class up by name keeps this code from linking to it; if the class is
            // absent, loading fails quietly instead.
            Class<?> clazz = Class.forName("androidx.datastore.preferences.protobuf.NewInstanceSchemaFull");
            return (InstanceSchema)clazz.getDeclaredConstructor(new Class[0]).newInstance(new Object[0]);
        }
        catch (Exception exception) {
            // Any failure, whether the class is missing, the constructor is inaccessible or the
            // constructor throws, yields null.
            return null;
        }
    }

    public static InstanceSchema getFullSchema() {
        return fullSchema;
    }

    public static InstanceSchema getLiteSchema() {
        return liteSchema;
    }
}
