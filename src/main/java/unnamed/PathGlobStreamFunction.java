/*
 * An IOBiFunction that opens a directory listing for a Path, filtered by a glob pattern given as
 * the second argument.
 */
package unnamed;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.BiFunction;

import org.apache.commons.io.function.IOBiFunction;
import org.apache.commons.io.function.IOFunction;

public final class PathGlobStreamFunction
implements IOBiFunction {
    @Override
    public IOBiFunction andThen(IOFunction function) {
        return IOBiFunction.super.andThen(function);
    }

    @Override
    public final Object apply(Object object, Object object2) throws IOException {
        // The glob is matched against file names. A malformed pattern throws
        // PatternSyntaxException, and the caller must close the stream.
        return Files.newDirectoryStream((Path)object, (String)object2);
    }

    @Override
    public BiFunction asBiFunction() {
        return IOBiFunction.super.asBiFunction();
    }
}
