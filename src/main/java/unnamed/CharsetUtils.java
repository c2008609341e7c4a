/*
 * Resolve a charset name or Charset, and fall back to the JVM default charset when the argument is
 * null.
 */
package unnamed;

import java.nio.charset.Charset;

public abstract class CharsetUtils {
    public static Charset charsetForName(String string) {
        if (string == null) {
            return Charset.defaultCharset();
        }
        // Charset.forName throws for an illegal or unsupported name.
        return Charset.forName(string);
    }

    public static Charset orDefault(Charset charset) {
        if (charset == null) {
            return Charset.defaultCharset();
        }
        return charset;
    }

    public static String nameOrDefault(String string) {
        if (string == null) {
            return Charset.defaultCharset().name();
        }
        return string;
    }
}
