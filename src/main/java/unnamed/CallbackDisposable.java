/*
 * Links an RxJava observer's error and completion callbacks to a disposable state held in this
 * AtomicReference. The upstream is set once in onSubscribe. A terminal event or dispose marks the
 * state DISPOSED, runs at most the matching callback, and then detaches this object from its
 * optional DisposableContainer.
 */
package unnamed;

import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.disposables.DisposableContainer;
import io.reactivex.rxjava3.exceptions.CompositeException;
import io.reactivex.rxjava3.exceptions.Exceptions;
import io.reactivex.rxjava3.functions.Action;
import io.reactivex.rxjava3.functions.Consumer;
import io.reactivex.rxjava3.internal.disposables.DisposableHelper;
import io.reactivex.rxjava3.internal.functions.Functions;
import io.reactivex.rxjava3.observers.LambdaConsumerIntrospection;
import io.reactivex.rxjava3.plugins.RxJavaPlugins;

import java.util.concurrent.atomic.AtomicReference;

/**
 * Internal reusable {@link Disposable} implementation that combines
 * an atomic reference containing a disposable container and
 * callback functions.
 */
public abstract class CallbackDisposable
extends AtomicReference<Disposable>
implements Disposable,
LambdaConsumerIntrospection {
    private static final long serialVersionUID = 8924480688481408726L;
    public final Action onCompleteAction;
    /**
     * Receives the Throwable passed to onError, even though its name says next.
     */
    public final Consumer<? super Throwable> onNextConsumer;
    /**
     * Holds the container until the first removal; after that it is null.
     */
    public final AtomicReference<DisposableContainer> container;

    public CallbackDisposable(DisposableContainer disposableContainer, Consumer<? super Throwable> consumer, Action action) {
        this.onNextConsumer = consumer;
        this.onCompleteAction = action;
        this.container = new AtomicReference<DisposableContainer>(disposableContainer);
    }

    public final void removeFromContainer() {
        // getAndSet(null) lets only one caller get the container, so delete runs at most once,
        // even when dispose and a terminal event race.
        DisposableContainer disposableContainer = this.container.getAndSet(null);
        if (disposableContainer != null) {
            disposableContainer.delete(this);
        }
    }

    @Override
    public final void dispose() {
        DisposableHelper.dispose(this);
        this.removeFromContainer();
    }

    @Override
    public final boolean hasCustomOnError() {
        // Functions.ON_ERROR_MISSING is the placeholder for no error handler, so any other
        // consumer counts as custom.
        return this.onNextConsumer != Functions.ON_ERROR_MISSING;
    }

    @Override
    public final boolean isDisposed() {
        return DisposableHelper.isDisposed((Disposable)this.get());
    }

    public final void onComplete() {
        // The state becomes DISPOSED before the action runs, so isDisposed is already true inside
        // the callback.
        if (this.get() != DisposableHelper.DISPOSED) {
            this.lazySet(DisposableHelper.DISPOSED);
            try {
                this.onCompleteAction.run();
            }
            catch (Throwable throwable) {
                // Fatal errors are rethrown. Others go to the global RxJava handler, because
                // onComplete cannot throw to its caller.
                Exceptions.throwIfFatal(throwable);
                RxJavaPlugins.onError(throwable);
            }
        }
        this.removeFromContainer();
    }

    public final void onError(Throwable throwable) {
        if (this.get() != DisposableHelper.DISPOSED) {
            this.lazySet(DisposableHelper.DISPOSED);
            try {
                this.onNextConsumer.accept(throwable);
            }
            catch (Throwable throwable2) {
                Exceptions.throwIfFatal(throwable2);
                // The original error and the consumer's own failure are reported together, so
                // neither is lost.
                RxJavaPlugins.onError(new CompositeException(throwable, throwable2));
            }
        } else {
            // An error that arrives after disposal still reaches the global handler instead of
            // being dropped.
            RxJavaPlugins.onError(throwable);
        }
        // The container is detached on both branches.
        this.removeFromContainer();
    }

    public final void onSubscribe(Disposable disposable) {
        // Only the first upstream is kept; setOnce disposes any later one.
        DisposableHelper.setOnce(this, disposable);
    }
}
