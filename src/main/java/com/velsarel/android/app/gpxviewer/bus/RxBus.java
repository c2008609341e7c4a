/*
 * Offers two RxJava event streams. post() reaches only current subscribers of asObservable(),
 * while postSticky() keeps the latest event so that a new subscriber of asStickyObservable() gets
 * it at once. removeStickyEvent() does not clear that stored event but overwrites it with an
 * EmptyEvent marker.
 */
package com.velsarel.android.app.gpxviewer.bus;

import androidx.annotation.NonNull;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.subjects.BehaviorSubject;
import io.reactivex.rxjava3.subjects.PublishSubject;

public class RxBus {

    private PublishSubject<Object> mEventsSubject = PublishSubject.create();
    private BehaviorSubject<Object> mStickyEventsSubject = BehaviorSubject.create();

    public Observable<Object> asObservable() {
        return mEventsSubject;
    }

    public Observable<Object> asStickyObservable() {
        return mStickyEventsSubject;
    }

    public void post(@NonNull Object event) {
        mEventsSubject.onNext(event);
    }

    public void postSticky(@NonNull Object event) {
        mStickyEventsSubject.onNext(event);
    }

    public void removeStickyEvent() {
        mStickyEventsSubject.onNext(new EmptyEvent());
    }

    public class EmptyEvent
    {
        private EmptyEvent() { };
    }
}
