/*
 * A Function that maps each DynamicScheme to the result of MaterialDynamicColors.e1, called with
 * the MaterialDynamicColors instance captured at construction.
 */
package unnamed;

import com.google.android.material.color.utilities.DynamicScheme;
import com.google.android.material.color.utilities.MaterialDynamicColors;

import java.util.function.Function;

public final class SchemeColorFunctionAlt
implements Function {
    public final MaterialDynamicColors colors;

    public SchemeColorFunctionAlt(MaterialDynamicColors materialDynamicColors) {
        this.colors = materialDynamicColors;
    }

    public Function andThen(Function function) {
        return Function.super.andThen(function);
    }

    @Override
    public final Object apply(Object object) {
        // An input that is not a DynamicScheme fails with ClassCastException before e1 is reached;
        // the colors object is passed as the first argument.
        return MaterialDynamicColors.e1(this.colors, (DynamicScheme)object);
    }

    public Function compose(Function function) {
        return Function.super.compose(function);
    }
}
