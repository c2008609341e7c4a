package unnamed;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.Observer;
import io.reactivex.rxjava3.subjects.Subject;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Observable that subscribes observers to the wrapped subject and records that a subscription happened.
 */
public final class SubjectObservable<T>
extends Observable<T> {
    public final Subject<T> subject;
    public final AtomicBoolean subscribed;

    public SubjectObservable(Subject<T> subject) {
        this.subject = subject;
        this.subscribed = new AtomicBoolean();
    }

    // true only for the first caller, and only while nothing has subscribed yet
    public boolean tryClaim() {
        return !this.subscribed.get() && this.subscribed.compareAndSet(false, true);
    }

    @Override
    public void subscribeActual(Observer<? super T> observer) {
        // The flag is set only after the subject accepts the observer, so once a subscription has
        // happened tryClaim returns false.
        this.subject.subscribe(observer);
        this.subscribed.set(true);
    }
}
