/*
 * Starts Koin when the process starts, with the shared app module plus Android implementations of
 * the platform interfaces, then starts the identity bootstrapper and push registrar in an
 * app-lifetime coroutine scope. Koin must be started before either get call, since both resolve
 * through it.
 */
package com.obdalia.viewer

import android.app.Application
import com.obdalia.viewer.auth.AndroidDeviceIdProvider
import com.obdalia.viewer.auth.AndroidIdentityStore
import com.obdalia.viewer.auth.DeviceIdProvider
import com.obdalia.viewer.auth.IdentityBootstrapper
import com.obdalia.viewer.auth.IdentityStore
import com.obdalia.viewer.auth.PushRegistrar
import com.obdalia.viewer.di.appModule
import com.obdalia.viewer.platform.AndroidOfflineCache
import com.obdalia.viewer.platform.AndroidPlatformShare
import com.obdalia.viewer.platform.AndroidPushTokenProvider
import com.obdalia.viewer.platform.OfflineCache
import com.obdalia.viewer.platform.PlatformShare
import com.obdalia.viewer.platform.PushTokenProvider
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import org.koin.android.ext.android.getKoinScope
import org.koin.android.ext.koin.androidContext
import org.koin.core.context.startKoin
import org.koin.dsl.module

class ObdaLiaViewerApp : Application() {
    /**
     * SupervisorJob keeps a failure in one child coroutine from cancelling its siblings.
     */
    private val appScope = CoroutineScope(SupervisorJob())

    override fun onCreate() {
        super.onCreate()
        startKoin {
            androidContext(this@ObdaLiaViewerApp)
            modules(
                appModule,
                module {
                    // Each single is created lazily on first resolution and then reused; its get()
                    // arguments come from the other modules or androidContext.
                    single<PlatformShare> { AndroidPlatformShare(get()) }
                    single<IdentityStore> { AndroidIdentityStore(get()) }
                    single<DeviceIdProvider> { AndroidDeviceIdProvider(get(), get()) }
                    single<OfflineCache> { AndroidOfflineCache(get(), get(), get(), get()) }
                    single<PushTokenProvider> { AndroidPushTokenProvider() }
                }
            )
        }
        // The bootstrapper starts before the push registrar, and both share appScope.
        getKoinScope().get<IdentityBootstrapper>().start(appScope)
        getKoinScope().get<PushRegistrar>().start(appScope)
    }
}
