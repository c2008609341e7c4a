/*
 * Matches class names by exact, case-sensitive membership in a fixed set of names.
 */
package unnamed;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.io.serialization.ClassNameMatcher;

public final class ClassNameSetMatcher
implements ClassNameMatcher {
    public final Set names;

    public ClassNameSetMatcher(String ... stringArray) {
        // Duplicate names collapse into one entry, and the set is read-only after construction.
        this.names = Collections.unmodifiableSet(new HashSet<String>(Arrays.asList(stringArray)));
    }

    @Override
    public boolean matches(String string) {
        return this.names.contains(string);
    }
}
