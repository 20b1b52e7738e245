/*
 * Declares the dependency-injection graph with Koin. The session, app state, API client, image
 * loader, cart, payment bridge and card processor are each built once, on first request, and
 * shared by everyone who asks for them. Each view model is built fresh on every request. Every
 * get() is filled in by the parameter type it is given, so each type it needs must be declared
 * here.
 */
package br.com.sellefen.vpmgourmet.di

import br.com.sellefen.vpmgourmet.data.ApiClient
import br.com.sellefen.vpmgourmet.data.EstadoApp
import br.com.sellefen.vpmgourmet.data.ImagemCarregador
import br.com.sellefen.vpmgourmet.data.SessionManager
import br.com.sellefen.vpmgourmet.data.pagamento.PagamentoDeeplinkBridge
import br.com.sellefen.vpmgourmet.data.pagamento.ProcessadorPagamentoCartao
import br.com.sellefen.vpmgourmet.data.pagamento.ProcessadorPagamentoCartaoInfinitePayDeeplink
import br.com.sellefen.vpmgourmet.ui.carrinho.CarrinhoViewModel
import br.com.sellefen.vpmgourmet.ui.cart.CartStore
import br.com.sellefen.vpmgourmet.ui.catalogo.CatalogoViewModel
import br.com.sellefen.vpmgourmet.ui.login.LoginViewModel
import br.com.sellefen.vpmgourmet.ui.mesaaberta.MesaAbertaViewModel
import br.com.sellefen.vpmgourmet.ui.mesas.MesasViewModel
import br.com.sellefen.vpmgourmet.ui.ultimospedidos.UltimosPedidosViewModel
import org.koin.android.ext.koin.androidContext
import org.koin.core.module.Module
import org.koin.dsl.module

val appModule: Module = module {
    // androidContext() only works if Koin was started with an Android context; if not, creating
    // this fails.
    single { SessionManager(androidContext()) }
    single { EstadoApp() }
    single { ApiClient(get(), get()) }
    single { ImagemCarregador(androidContext(), get()) }
    single { CartStore() }
    single { PagamentoDeeplinkBridge() }
    // Declared under the interface type, so asking for ProcessadorPagamentoCartao returns this
    // implementation.
    single<ProcessadorPagamentoCartao> {
        ProcessadorPagamentoCartaoInfinitePayDeeplink(androidContext(), get())
    }

    factory { LoginViewModel(get(), get(), get()) }
    factory { MesasViewModel(get(), get()) }
    factory { MesaAbertaViewModel(get(), get()) }
    factory { CatalogoViewModel(get(), get(), get()) }
    factory { CarrinhoViewModel(get(), get(), get()) }
    factory { UltimosPedidosViewModel(get(), get()) }
}
