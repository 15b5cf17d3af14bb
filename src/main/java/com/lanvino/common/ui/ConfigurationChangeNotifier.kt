/*
 * Listens for configuration changes across the whole application and passes each new Configuration
 * to two audiences: first the observers registered through observable, then the subscribers of
 * rxObservable. The callbacks are registered once, when the notifier is constructed, and stay
 * registered on the application.
 */
package com.lanvino.common.ui

import android.app.Application
import android.content.ComponentCallbacks2
import android.content.res.Configuration
import com.lanvino.common.util.INotificationAction
import com.lanvino.common.util.Log
import com.lanvino.common.util.SyncObservableDelegate
import io.reactivex.Observable
import io.reactivex.subjects.PublishSubject
import io.reactivex.subjects.Subject

class ConfigurationChangeNotifier(private val application: Application) {
    private val mObservers = SyncObservableDelegate<IObserver>()
    /**
     * A PublishSubject replays nothing, so subscribers see only changes made after they subscribe,
     * and it is serialized so any thread can call onNext.
     */
    private val mSubject: Subject<Configuration> = PublishSubject.create<Configuration>().toSerialized()

    private val componentCallbacks = object : ComponentCallbacks2 {
        override fun onConfigurationChanged(newConfig: Configuration) {
            Log.d("ConfigurationChangeNotifier", "newConfig: $newConfig")
            notify(newConfig)
        }

        // ComponentCallbacks2 requires these memory callbacks, but this class ignores them.
        override fun onLowMemory() {}
        override fun onTrimMemory(level: Int) {}
    }

    init {
        this.application.registerComponentCallbacks(componentCallbacks)
    }

    private fun notify(newConfig: Configuration) {
        mObservers.notifyObservers(INotificationAction<IObserver> { observer -> observer.accept(newConfig) })
        mSubject.onNext(newConfig)
    }

    val observable: SyncObservableDelegate<IObserver>
        get() = mObservers

    val rxObservable: Observable<Configuration>
        get() = mSubject

    interface IObserver {
        fun accept(newConfig: Configuration)
    }
}
