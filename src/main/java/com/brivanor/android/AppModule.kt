package com.brivanor.android

import androidx.room.Room
import com.brivanor.android.api.ShareCartApi
import com.brivanor.android.db.AppDatabase
import com.brivanor.android.ui.MainViewModel
import org.koin.android.ext.koin.androidContext
import org.koin.androidx.viewmodel.dsl.viewModel
import org.koin.dsl.module
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

/*
  The koin "module" declares the app's dependencies
  so they can be injected automatically.
 */
val appModule = module {
    // A single instance means the whole app shares one database connection.
    single {
        Room.databaseBuilder(
            androidContext(),
            AppDatabase::class.java, "db"
        ).build()
    }

    /*
      Make sure to put the trailing slash at the end
     */
    single {
        // Retrofit resolves relative paths like "get/{id}" against this URL, and it rejects a base
        // URL without a trailing slash.
        Retrofit.Builder()
            .baseUrl(getProperty("cartApiUrl", "https://cart-api.example/"))
            .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(ShareCartApi::class.java)
    }

    // Each get() is resolved from this module by the type of the matching constructor parameter.
    viewModel { MainViewModel(get(), get()) }
}
