package unnamed;

import com.google.android.material.color.utilities.DynamicScheme;
import com.google.android.material.color.utilities.MaterialDynamicColors;

import j$.util.function.Function$_CC;

import java.util.function.Function;

/**
 * Adapts MaterialDynamicColors into a java.util.function.Function over DynamicScheme, so it can be
 * passed wherever a Function is expected.
 */
public final class SchemeColorFunction
implements Function {
    public final MaterialDynamicColors colors;

    public SchemeColorFunction(MaterialDynamicColors materialDynamicColors) {
        this.colors = materialDynamicColors;
    }

    public Function andThen(Function function) {
        return Function$_CC.$default$andThen(this, function);
    }

    @Override
    public final Object apply(Object object) {
        // Arguments that are not a DynamicScheme fail here with ClassCastException.
        return MaterialDynamicColors.z1(this.colors, (DynamicScheme)object);
    }

    public Function compose(Function function) {
        return Function$_CC.$default$compose(this, function);
    }
}
