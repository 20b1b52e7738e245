/*
 * Hosts the app's single Compose navigation graph and passes payment deep links whose host is
 * "pay-response" to the injected PagamentoDeeplinkBridge. Those links are handled both when they
 * create the activity and when they reach an instance that is already running. The start route is
 * chosen from SessionManager. EstadoApp.sessaoExpirada is set by ApiClient on any HTTP 401, and
 * this file observes it to force a return to login. Screens receive only navigation callbacks, and
 * the table id travels as an Int path argument.
 */
package br.com.sellefen.vpmgourmet

import android.content.Intent
import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.activity.ComponentActivity
import br.com.sellefen.vpmgourmet.data.pagamento.PagamentoDeeplinkBridge
import org.koin.android.ext.android.inject
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import br.com.sellefen.vpmgourmet.data.EstadoApp
import br.com.sellefen.vpmgourmet.data.SessionManager
import br.com.sellefen.vpmgourmet.ui.carrinho.CarrinhoScreen
import br.com.sellefen.vpmgourmet.ui.catalogo.CatalogoScreen
import br.com.sellefen.vpmgourmet.ui.configuracao.ConfiguracaoServidorScreen
import br.com.sellefen.vpmgourmet.ui.login.LoginScreen
import br.com.sellefen.vpmgourmet.ui.mesaaberta.MesaAbertaScreen
import br.com.sellefen.vpmgourmet.ui.mesas.MesasScreen
import br.com.sellefen.vpmgourmet.ui.novolancamento.NovoLancamentoScreen
import br.com.sellefen.vpmgourmet.ui.ultimospedidos.UltimosPedidosScreen
import org.koin.compose.koinInject
import br.com.sellefen.vpmgourmet.ui.theme.VpmGourmetTheme

class MainActivity : ComponentActivity() {

    /**
     * Resolved from Koin on first access; VpmGourmetApp has already started Koin in
     * Application.onCreate.
     */
    private val pagamentoDeeplinkBridge: PagamentoDeeplinkBridge by inject()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // recebe o deep-link que criou esta Activity (ela não estava no topo); numa recriação o
        // intent é o mesmo e já foi entregue
        if (savedInstanceState == null && intent.data?.host == "pay-response") {
            pagamentoDeeplinkBridge.receberRetorno(intent.data)
        }
        setContent {
            VpmGourmetTheme { VpmGourmetNavHost() }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // recebe deep-links quando a Activity já estiver em foreground
        if (intent.data?.host == "pay-response") {
            pagamentoDeeplinkBridge.receberRetorno(intent.data)
        }
    }
}

private const val ROTA_LOGIN = "login"
private const val ROTA_MESAS = "mesas"
private const val ROTA_CONFIGURACAO = "configuracao"
private const val ROTA_CARRINHO = "carrinho"
private const val ROTA_CATALOGO = "catalogo"
private const val ROTA_NOVO_LANCAMENTO = "novolancamento"
/**
 * The {idMesas} placeholder is filled by the "mesa/$idMesas" string in the mesas callback and read
 * back as an Int in the mesa composable.
 */
private const val ROTA_MESA_ABERTA = "mesa/{idMesas}"
private const val ROTA_ULTIMOS_PEDIDOS = "ultimospedidos"

@Composable
fun VpmGourmetNavHost() {
    val navController = rememberNavController()
    val sessionManager: SessionManager = koinInject()
    val estadoApp: EstadoApp = koinInject()

    // The checks run in order, so with no saved URL the configuration screen wins even if a token
    // remains. For example, a saved URL with token "abc" starts at mesas, while a saved URL with a
    // blank token starts at login.
    val destinoInicial = when {
        !sessionManager.servidorConfigurado -> ROTA_CONFIGURACAO
        sessionManager.estaLogado -> ROTA_MESAS
        else -> ROTA_LOGIN
    }

    // Volta ao login, limpando a pilha, quando a sessão expira
    LaunchedEffect(estadoApp.sessaoExpirada) {
        // The effect restarts each time the flag changes, but it navigates only when the flag is
        // true. popUpTo(0) with inclusive removes every entry, so Back cannot reach a screen that
        // relied on the expired token.
        if (estadoApp.sessaoExpirada) {
            navController.navigate(ROTA_LOGIN) { popUpTo(0) { inclusive = true } }
        }
    }

    NavHost(navController = navController, startDestination = destinoInicial) {
        composable(ROTA_CONFIGURACAO) {
            ConfiguracaoServidorScreen(
                aoConcluir = {
                    navController.navigate(ROTA_LOGIN) {
                        // Removing the configuration entry means Back from login leaves the app
                        // instead of reopening configuration.
                        popUpTo(ROTA_CONFIGURACAO) { inclusive = true }
                    }
                },
            )
        }
        composable(ROTA_LOGIN) {
            // After login, mesas replaces login on the stack. Opening settings from login pushes
            // configuration on top, so Back returns to the login form.
            LoginScreen(
                aoLogar = {
                    navController.navigate(ROTA_MESAS) { popUpTo(ROTA_LOGIN) { inclusive = true } }
                },
                aoConfiguracoes = { navController.navigate(ROTA_CONFIGURACAO) },
            )
        }
        composable(ROTA_MESAS) {
            MesasScreen(
                onNovoLancamento = { navController.navigate(ROTA_NOVO_LANCAMENTO) },
                onSair = { navController.navigate(ROTA_LOGIN) { popUpTo(ROTA_MESAS) { inclusive = true } } },
                onAbrirMesa = { idMesas -> navController.navigate("mesa/$idMesas") },
                onUltimosPedidos = { navController.navigate(ROTA_ULTIMOS_PEDIDOS) },
            )
        }
        composable(ROTA_ULTIMOS_PEDIDOS) {
            UltimosPedidosScreen(aoVoltar = { navController.popBackStack() })
        }
        composable(ROTA_NOVO_LANCAMENTO) {
            NovoLancamentoScreen(
                aoIrCatalogo = { navController.navigate(ROTA_CATALOGO) },
                aoVoltar = { navController.popBackStack() },
            )
        }
        // Declaring the argument as IntType makes the navigation library parse the path segment;
        // the 0 fallback applies only when no arguments bundle exists.
        composable(
            ROTA_MESA_ABERTA,
            arguments = listOf(navArgument("idMesas") { type = NavType.IntType }),
        ) { backStackEntry ->
            val idMesas = backStackEntry.arguments?.getInt("idMesas") ?: 0
            MesaAbertaScreen(
                idMesas = idMesas,
                onLancarEntregar = { navController.navigate(ROTA_CATALOGO) },
                onVoltar = { navController.popBackStack() },
            )
        }
        // Reached both from the new-launch screen and from an open table, so it receives no table
        // id through the route.
        composable(ROTA_CATALOGO) {
            CatalogoScreen(onAbrirCarrinho = { navController.navigate(ROTA_CARRINHO) })
        }
        composable(ROTA_CARRINHO) {
            // Pops up to and including the existing mesas entry, then pushes a fresh one,
            // discarding catalog, cart and everything between them.
            CarrinhoScreen(aoConcluir = {
                navController.navigate(ROTA_MESAS) { popUpTo(ROTA_MESAS) { inclusive = true } }
            })
        }
    }
}
