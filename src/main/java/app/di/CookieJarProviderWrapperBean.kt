package app.di

import com.pelvaro.authmanagerlite.network.contracts.ICookieJarProviderWrapper
import com.pelvaro.authmanagerlite.network.impl.CookieJarProviderWrapper
import org.koin.core.scope.Scope
import parameters.ParametersHolder

/*
 * Singleton definition creating the cookie jar provider wrapper.
 */
internal val CookieJarProviderWrapperBean: Function2<Scope, ParametersHolder, ICookieJarProviderWrapper> = {
    _: Scope, _: ParametersHolder ->
    CookieJarProviderWrapper()
}
