package app.di

import com.google.gson.Gson
import org.koin.dsl.module
import request.AppRequestSerializer

/**
 * Serialization module for dependency injection setup.
 *
 * Provides the Gson instance and the app request serializer as singletons.
 */
val SerializationModule = module {
    // Built once on first resolution and reused by every consumer.
    single { Gson() }
    single { AppRequestSerializer() }
}
