/*
 * Checks rules that need Koin and the local server but no UI: open-table grouping, the three table
 * orders, ApiClient's URL check and 401 handling, and how the card processors read return links.
 * View models are taken from Koin and driven directly, and esperar pumps the main looper so their
 * posted work can finish. Card tests start cobrar undispatched, so it is already waiting on the
 * bridge when the return is delivered.
 */
package br.com.sellefen.vpmgourmet

import android.net.Uri
import android.os.Looper
import br.com.sellefen.vpmgourmet.data.ApiClient
import br.com.sellefen.vpmgourmet.data.EstadoApp
import br.com.sellefen.vpmgourmet.data.corpoOuErro
import br.com.sellefen.vpmgourmet.data.models.EnviarPedidoRequest
import br.com.sellefen.vpmgourmet.data.models.ItemCarrinhoRequest
import br.com.sellefen.vpmgourmet.data.pagamento.*
import br.com.sellefen.vpmgourmet.data.pagamento.ResultadoCobrancaCartao.*
import br.com.sellefen.vpmgourmet.data.pagamento.TipoTransacaoCartao.*
import br.com.sellefen.vpmgourmet.ui.mesaaberta.MesaAbertaViewModel
import br.com.sellefen.vpmgourmet.ui.mesas.MesasViewModel
import br.com.sellefen.vpmgourmet.ui.mesas.OrdemMesas
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.runTest
import org.junit.Assert.*
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Rules that need the server stand-in or the Android host: view models, ApiClient, card processors. */
@RunWith(RobolectricTestRunner::class)
class RegrasServidorTest {
    /**
     * The rule logs ana in, so ApiClient calls carry a valid token.
     */
    @get:Rule
    val r = RegraServidor("ana", "1234")

    private inline fun <reified T : Any> koin(): T = GlobalContext.get().get()
    private val app get() = RuntimeEnvironment.getApplication()

    /**
     * Polls with a 10 s deadline. Idling the main looper runs the view model's posted work, and
     * the short sleep gives the server thread time to answer.
     */
    private fun esperar(cond: () -> Boolean) {
        val fim = System.currentTimeMillis() + 10_000
        while (!cond()) {
            check(System.currentTimeMillis() < fim) { "tempo esgotado" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    /**
     * Loads table Id 1 again on each call, so a changed server setting takes effect.
     */
    private fun itensMesa1(): List<Pair<Int, Double>> {
        val vm = koin<MesaAbertaViewModel>()
        vm.carregar(1)
        esperar { !vm.carregando }
        return vm.itensExibicao.map { it.idProduto to it.total }
    }

    @Test
    fun mesaAberta_agrupaMesmoProdutoConformeConfiguracao() {
        // Seed table Id 1: Refrigerante 6.00, X-Burguer 32.50, Refrigerante 6.00; the stand-in says AgrupaMesmoProduto "S".
        assertEquals(listOf(1 to 12.0, 20 to 32.5), itensMesa1())
        // With grouping off on the server, the next load shows each Refrigerante row separately.
        r.servidor.definirConfiguracao("AgrupaMesmoProduto", "N")
        assertEquals(listOf(1 to 6.0, 20 to 32.5, 1 to 6.0), itensMesa1())
    }

    @Test
    fun mesas_tresOrdens() {
        // Seed: "5" (ultimoPedidoId 7), "12" (0); a new non-numeric table "B1" gets the next order id (8).
        runBlocking {
            koin<ApiClient>().service().enviarPedido(
                EnviarPedidoRequest(1, 1, "B1", itens = listOf(ItemCarrinhoRequest(2, 1.0)), chaveEnvio = "b1"),
            ).corpoOuErro()
        }
        val vm = koin<MesasViewModel>()
        vm.carregar()
        esperar { !vm.carregando }
        // Setting ordem re-sorts mesas, so the local function returns the table numbers in the new
        // order.
        fun ordem(o: OrdemMesas) = vm.run { ordem = o; mesas.map { it.idMesa } }
        assertEquals(listOf("5", "12", "B1"), ordem(OrdemMesas.NUMERO))
        assertEquals(listOf("5", "B1", "12"), ordem(OrdemMesas.SEM_ATENDIMENTO))
        // RECENTES goes by the last order id, highest first: B1 (8), 5 (7), then 12 (0).
        assertEquals(listOf("B1", "5", "12"), ordem(OrdemMesas.RECENTES))
    }

    @Test
    fun apiClient_urlInvalidaTokenE401() {
        val api = koin<ApiClient>()
        val s = r.sessao
        val url = s.servidorUrl
        // A URL with no scheme must be refused with the app's own message.
        s.servidorUrl = "127.0.0.1:8080"
        // Retrofit would also reject it; the app's own message is what Login shows.
        assertEquals("Endereço do servidor inválido: \"127.0.0.1:8080\"", assertThrows(IllegalArgumentException::class.java) { api.service() }.message)
        s.servidorUrl = url
        // With the valid URL back, the two seed tables list.
        assertEquals(2, runBlocking { api.service().listarMesas(1).corpoOuErro() }.mesas.size)
        r.servidor.encerrarSessoes()
        // After the tokens are invalidated the call gets 401, and as a side effect the token is
        // cleared, the app state marks the session expired and the URL is kept.
        assertEquals(401, runBlocking { api.service().listarMesas(1) }.code())
        assertNull(s.token)
        assertTrue(koin<EstadoApp>().sessaoExpirada)
        assertEquals(url, s.servidorUrl)
    }

    /**
     * The same bridge is given to each processor and to the cobrar helper, so a return delivered
     * here reaches the waiting charge.
     */
    private val bridge = PagamentoDeeplinkBridge()

    /** Starts cobrar, which runs until it waits on the bridge, then delivers [retorno] as the payment app would. */
    private fun cobrar(p: ProcessadorPagamentoCartao, retorno: String?, tipo: TipoTransacaoCartao = DEBITO) = runBlocking {
        // UNDISPATCHED runs cobrar on this thread up to its first suspension, so it is already
        // waiting when receberRetorno is called. A null return means nothing came back from the
        // app.
        val d = async(start = CoroutineStart.UNDISPATCHED) { p.cobrar(1050, tipo) }
        bridge.receberRetorno(retorno?.let(Uri::parse))
        d.await()
    }

    @Test
    fun infinitePay_aprovadoRecusadoCanceladoSemApp() {
        val p = ProcessadorPagamentoCartaoInfinitePayDeeplink(app, bridge)
        val ret = "vpmgourmetcartao://pay-response?"
        // nsu, aut and card_brand map to an approval. The amount 1050 travels in cents unchanged.
        assertEquals(Aprovado("N1", "A1", "VISA"), cobrar(p, ret + "nsu=N1&aut=A1&card_brand=VISA"))
        val uri = shadowOf(app).nextStartedActivity.data!!
        assertEquals(listOf("infinitepaydash", "1050", "debit"), listOf(uri.scheme, uri.getQueryParameter("amount"), uri.getQueryParameter("payment_method")))
        assertEquals(Recusado("Saldo insuficiente"), cobrar(p, ret + "nsu=N2&warning=Saldo%20insuficiente", CREDITO))
        assertEquals("credit", shadowOf(app).nextStartedActivity.data!!.getQueryParameter("payment_method"))
        // aut without nsu is not a confirmed charge.
        assertEquals(Recusado("Pagamento por aproximação não confirmado."), cobrar(p, ret + "aut=A3"))
        assertEquals(Cancelado, cobrar(p, null))
        // From here on, the link cannot start, and cobrar ends refused with the not-found message.
        shadowOf(app).checkActivities(true)
        val semApp = cobrar(p, ret + "nsu=N4")
        assertTrue((semApp as Recusado).mensagem.startsWith("App InfinitePay não encontrado"))
    }

    @Test
    fun stone_codigoZeroAprovaOutroRecusa() {
        val p = ProcessadorPagamentoCartaoStoneDeeplink(app, bridge)
        val ret = "vpmgourmetcartao://pay-response?"
        // Code 0 approves. itk is preferred over atk as the nsu, and atk is used when itk is
        // absent.
        assertEquals(Aprovado("IT1", "AU1", "MASTER"), cobrar(p, ret + "code=0&itk=IT1&atk=AT1&authorization_code=AU1&brand=MASTER"))
        assertEquals(Aprovado("AT2", null, null), cobrar(p, ret + "code=0&atk=AT2"))
        // Any other code refuses, with the URL-decoded message.
        assertEquals(Recusado("Cartão negado"), cobrar(p, ret + "code=5&message=Cart%C3%A3o%20negado"))
    }

    @Test
    fun mock_aprovaDepoisDoAtraso() = runTest {
        val res = ProcessadorPagamentoCartaoMock().cobrar(1050, CREDITO) as Aprovado
        // runTest's virtual clock skips the 2.5 s delay without real waiting and shows its length.
        assertEquals(2_500L, testScheduler.currentTime)
        assertTrue(res.nsu.startsWith("MOCK-"))
    }
}
