/*
 * Starts Koin with the Android context and appModule when the app process starts, then installs
 * the default EventBus built from the generated subscriber index.
 */
package com.brivanor.android

import android.app.Application
import com.brivanor.android.util.MyEventBusIndex
import org.greenrobot.eventbus.EventBus
import org.koin.android.ext.koin.androidContext
import org.koin.android.ext.koin.androidLogger
import org.koin.core.context.startKoin

@Suppress("UNUSED")
class BrivaNorApplication : Application() {

    override fun onCreate() {
        super.onCreate()
        // Koin must be started here before any component resolves the database, API or
        // MainViewModel from appModule.
        startKoin {
            androidLogger()
            androidContext(this@BrivaNorApplication)
            modules(appModule)
        }

        /*
          Configure EventBus to use our generated
          MyEventBusIndex instead of using reflection.
         */
        EventBus.builder().addIndex(MyEventBusIndex()).installDefaultEventBus()
    }
}
