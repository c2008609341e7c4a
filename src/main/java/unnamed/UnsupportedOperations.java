package unnamed;

/**
 * Factory methods for {@link UnsupportedOperationException} instances whose
 * message is the operation's label followed by "not supported".
 */
public abstract class UnsupportedOperations {
    /**
     * Gives the same message as markResetUnsupported.
     */
    public static UnsupportedOperationException markResetException() {
        return UnsupportedOperations.notSupported("mark/reset");
    }

    /**
     * Each call builds a new exception, for example "seek" gives "seek not supported".
     */
    public static UnsupportedOperationException notSupported(String string) {
        return new UnsupportedOperationException(string + " not supported");
    }

    public static UnsupportedOperationException markResetUnsupported() {
        return UnsupportedOperations.notSupported("mark/reset");
    }
}
