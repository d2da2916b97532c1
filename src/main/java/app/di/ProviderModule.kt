/*
 * Registers the custom tab launcher and manager and the job scheduler as shared singles. The
 * refresh token repository and the Koin component are factories, built fresh on each lookup.
 */
package app.di

import app.auth.RefreshTokenRepository
import app.customtab.CustomTabLauncher
import app.customtab.CustomTabManager
import app.security2.TokenJobScheduler
import auth.token.AuthCallback2
import com.pelvaro.authmanagerlite.AmlKoinComponentImpl
import component.AmlKoinComponent
import org.koin.core.module.Module

object ProviderModule : (Module) -> Unit {
    override operator fun invoke(module: Module) {
        defineModule(module)
    }

    private fun defineModule(module: Module) {
        // Bound as AuthCallback2, so it is found under that type, not as CustomTabLauncher.
        module.single<AuthCallback2> {
            CustomTabLauncher()
        }
        module.single {
            CustomTabManager()
        }
        module.single {
            TokenJobScheduler()
        }

        module.factory {
            RefreshTokenRepository()
        }

        module.factory<AmlKoinComponent> {
            AmlKoinComponentImpl()
        }
    }
}
