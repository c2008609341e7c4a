/*
 * Turns a Computable into a Function by wrapping each compute call in a FutureTask. No result
 * cache is kept here, so every apply computes again.
 */
package unnamed;

import java.util.function.Function;

import org.apache.commons.lang3.concurrent.Computable;
import org.apache.commons.lang3.concurrent.FutureTasks;
import org.apache.commons.lang3.concurrent.Memoizer;

/**
 * Function that computes its result through {@link Memoizer} with the wrapped {@link Computable}.
 */
public final class MemoizerFunction
implements Function {
    public final Computable computable;

    public MemoizerFunction(Computable computable) {
        this.computable = computable;
    }

    public Function andThen(Function function) {
        return Function.super.andThen(function);
    }

    @Override
    public final Object apply(Object k) {
        // FutureTasks.run runs the task in the calling thread and returns the finished FutureTask
        // rather than the value. An exception from compute is stored in that task and surfaces
        // from get() as an ExecutionException.
        return FutureTasks.run(() -> this.computable.compute(k));
    }

    public Function compose(Function function) {
        return Function.super.compose(function);
    }
}
