package br.com.sellefen.vpmgourmet

import android.app.Application
import br.com.sellefen.vpmgourmet.di.appModule
import org.koin.android.ext.koin.androidContext
import org.koin.core.context.startKoin

/**
 * Classe Application: ponto de entrada do processo. É aqui que iniciamos
 * o Koin com o módulo de dependências da app.
 */
class VpmGourmetApp : Application() {
    override fun onCreate() {
        super.onCreate()
        startKoin {
            androidContext(this@VpmGourmetApp)
            modules(appModule)
        }
    }
}
