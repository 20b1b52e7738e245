/*
 * Drives the ordering journeys through MainActivity: a new entry by keypad, shortcut or scanned
 * code, the catalogue, product configuration, the cart, closing a sale with its payments, card
 * payment through the return deep link, and the waiter's recent orders. The file-level helpers
 * extend any AndroidComposeTestRule so both classes share them. Each helper waits on text for up
 * to 10 s, since the server answers on another thread. Cart state is read from the CartStore in
 * Koin, and server effects from the stub's records (itensDaMesa, vendasFechadas, mesaPorNumero).
 * NovoLancamentoSoQrTest uses the same rule chain with bruno, who lacks the typing permission.
 */
package br.com.sellefen.vpmgourmet

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.platform.app.InstrumentationRegistry
import br.com.sellefen.vpmgourmet.ui.cart.CartStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The star projections let the helpers accept the rule whatever its rule and activity types are.
 */
private typealias Tela = AndroidComposeTestRule<*, *>

/**
 * A getter, so each read reaches the current Koin context. RegraServidor stops Koin after each
 * test and the next Application starts a new one.
 */
private val carrinho get() = GlobalContext.get().get<CartStore>()

private fun Tela.ver(t: String, sub: Boolean = false) =
    waitUntil(10_000) { onAllNodesWithText(t, substring = sub).fetchSemanticsNodes().isNotEmpty() }

/**
 * Asserts absence at once, without waiting, so callers first wait for something the same update
 * shows.
 */
private fun Tela.nenhum(t: String, sub: Boolean = false) = onAllNodesWithText(t, substring = sub).assertCountEquals(0)

/**
 * [i] picks among duplicates in tree order; for example, 1 means the second "+" in the catalogue
 * list.
 */
private fun Tela.toque(t: String, i: Int = 0) {
    ver(t); onAllNodesWithText(t)[i].performClick()
}

/** Taps a button at the foot of a scrolling sheet. */
private fun Tela.confirmar(t: String = "Adicionar") = onNodeWithText(t).performScrollTo().performClick()

/**
 * Matches the single node whose text is exactly [campo], usually a placeholder or label, and fails
 * if more than one node matches.
 */
private fun Tela.digitar(campo: String, texto: String) = onNodeWithText(campo).performTextReplacement(texto)

private fun Tela.voltar(para: String) {
    // The back press goes through the activity's dispatcher on the UI thread, the same path a
    // system back key takes.
    runOnUiThread { activity.onBackPressedDispatcher.onBackPressed() }
    ver(para)
}

/** Scanner stand-in: types the code and reads it. */
private fun Tela.escanear(botao: String, codigo: String) {
    toque(botao); digitar("Código lido", codigo); toque("Ler")
}

/** Mesas → Novo lançamento → keypad [numero] + OK (or "Abrir catálogo") → Catálogo with products. */
private fun Tela.abrirCatalogo(numero: String?) {
    toque("Novo lançamento")
    // Each character is tapped on its own keypad key, so "12" taps 1, then 2, then OK.
    if (numero == null) toque("Abrir catálogo") else { numero.forEach { toque("$it") }; toque("OK") }
    // A known product appearing shows the catalogue has loaded.
    ver("Refrigerante Lata")
}

/** Searches; waits for [espera] and for Água (never searched for) to leave the list. */
private fun Tela.buscar(termo: String, espera: String) {
    digitar("Buscar produto", termo); toque("Buscar"); ver(espera)
    // Waiting for Água to leave shows the filtered list has replaced the full one, so a later "+"
    // lands on the searched product.
    waitUntil(10_000) { onAllNodesWithText("Água Mineral 500ml").fetchSemanticsNodes().isEmpty() }
}

/** Catalogue → one Refrigerante (R$ 6.00) → Carrinho. */
private fun Tela.carrinhoComRefrigerante(numero: String) {
    // After the search only Refrigerante is listed, so the single "+" adds it.
    abrirCatalogo(numero); buscar("Refri", "Refrigerante Lata"); toque("+"); toque("Ver carrinho"); ver("Carrinho")
}

@RunWith(RobolectricTestRunner::class)
class JornadaPedidoTest {
    private val regra = RegraServidor("ana", "1234")
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val regras: RuleChain = RuleChain.outerRule(regra).around(compose)

    private val srv get() = regra.servidor

    /** Payment form radio by its order in formas-pagamento: 0 Dinheiro, 1 Crédito, 2 Débito, 3 PIX. */
    private fun forma(i: Int) = compose.onAllNodes(isSelectable())[i].performClick()

    /**
     * Delivers the payment app's return to the running activity through onNewIntent, the path
     * taken when that activity is brought back to the front.
     */
    private fun retornoCartao(query: String) = compose.runOnUiThread {
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(
            compose.activity, Intent(Intent.ACTION_VIEW, Uri.parse("vpmgourmetcartao://pay-response?$query")),
        )
    }

    @Test
    fun job9_novoLancamento_tecladoAtalhoEScanner() = with(compose) {
        abrirCatalogo("12")
        // A number typed on the keypad becomes the cart's suggested number.
        assertEquals("12", carrinho.numeroSugerido)
        voltar("Nova mesa")
        toque("Abrir catálogo"); ver("Catálogo")
        // The shortcut opens the catalogue with no number suggested.
        assertNull(carrinho.numeroSugerido)
        voltar("Nova mesa")
        escanear("📷", "MESA-7"); ver("Catálogo")
        // A scanned code becomes the suggested number exactly as read.
        assertEquals("MESA-7", carrinho.numeroSugerido)
    }

    @Test
    fun job10_catalogo_buscaGrupoMaisMenosSelecaoCodigos() = with(compose) {
        abrirCatalogo(null)
        ver("Pizza Grande")
        buscar("Refri", "Refrigerante Lata")
        // Tapping +, + and then − leaves a net quantity of 1 for product 1.
        toque("+"); toque("+"); toque("−")
        assertEquals(1, carrinho.quantidadeSimplesDe(1))
        // The search is cleared first so that only the group filter applies; Bebidas hides the
        // pizza.
        digitar("Buscar produto", ""); toque("Bebidas"); ver("Água Mineral 500ml"); nenhum("Pizza Grande")
        toque("Todos"); ver("Pizza Grande")
        // Selection mode: nothing selected, then one Água sent.
        toque("Seleção"); toque("Enviar seleção"); ver("Nenhum item selecionado.")
        // Index 1 is the second "+" in selection mode, here Água (product 2). It only marks the
        // product until Enviar seleção sends it.
        toque("+", 1); toque("Enviar seleção"); ver("Itens enviados para o carrinho.")
        assertEquals(1, carrinho.quantidadeSimplesDe(2))
        // Leaves selection mode before the code-based additions.
        toque("Seleção")
        // Barcode through the scanner stand-in, product code, unknown code.
        escanear("📷", "7891000100103")
        // The barcode adds one more of product 1: 2 Refrigerante and 1 Água make 3 items.
        ver("3 itens"); assertEquals(2, carrinho.quantidadeSimplesDe(1))
        digitar("Código do produto", "102"); toque("Buscar código")
        // Product code 102 adds a second Água, for 4 items.
        ver("4 itens"); assertEquals(2, carrinho.quantidadeSimplesDe(2))
        digitar("Código do produto", "999"); toque("Buscar código"); ver("Produto não encontrado.")
        // The total is unchanged by the unknown code: 2 × 6.00 + 2 × 4.00 = 20.00.
        ver("R$ 20.00")
        toque("Ver carrinho"); ver("Carrinho")
    }

    @Test
    fun job11_configurarProduto_pizzaObservacaoObrigatoriaEdicao() = with(compose) {
        abrirCatalogo(null)
        buscar("Pizza", "Pizza Grande"); toque("Configurar")
        ver("Monte os sabores"); toque("Calabresa"); toque("Quatro Queijos"); toque("OK")
        ver("Total: R$ 62.00"); confirmar()
        assertEquals(1, carrinho.itens.size)
        assertEquals("1/2 Calabresa, 1/2 Quatro Queijos", carrinho.itens[0].saboresTexto)
        assertEquals(62.0, carrinho.itens[0].precoUnitario, 0.001)
        // Its photo came through ImagemCarregador, with the session token.
        waitUntil(10_000) { srv.fotosServidas > 0 }
        // X-Burguer: an observation is required (ForcaSelecaoObservacao + MostraObservacaoPorGrupo).
        buscar("Burg", "X-Burguer"); toque("Configurar")
        // The required observation keeps Adicionar disabled until one is picked.
        ver("Adicionais / Observações (0)"); onNodeWithText("Adicionar").assertIsNotEnabled()
        toque("Adicionais / Observações (0)"); toque("Bacon extra"); toque("OK")
        ver("Total: R$ 32.50"); onNodeWithText("Adicionar").assertIsEnabled(); confirmar()
        assertEquals(2, carrinho.itens.size)
        assertEquals(32.5, carrinho.itens[1].precoUnitario, 0.001)
        // Chopp is priced by the chosen unit; the buffet by the typed weight.
        buscar("Chopp", "Chopp"); toque("Configurar"); toque("500ml · R$ 14.90"); ver("Total: R$ 14.90"); confirmar()
        // Id 11 is the 500ml unit chosen above; it is stored on the line and sets the price.
        assertEquals(11, carrinho.itens[2].idUnidadeEscolhida)
        // The weight field is found by its 0,000 placeholder, and the comma is accepted as the
        // decimal separator.
        buscar("Buffet", "Buffet por quilo"); toque("Configurar"); digitar("0,000", "0,5"); ver("Total: R$ 34.95"); confirmar()
        assertEquals(0.5, carrinho.itens[3].quantidade, 0.001)
        // Editing the pizza line from the cart replaces it in place.
        val chave = carrinho.itens[0].chaveId
        // Tapping the line in the cart reopens configuration with the current flavours loaded.
        toque("Ver carrinho"); toque("Pizza Grande"); ver("1x Calabresa")
        digitar("Digite uma observação", "Borda"); confirmar()
        assertEquals(4, carrinho.itens.size)
        assertEquals("Borda", carrinho.itens[0].observacaoManual)
        assertEquals(chave, carrinho.itens[0].chaveId)
        // The edit keeps both flavours while adding the manual observation.
        assertEquals(2, carrinho.itens[0].sabores.size)
    }

    @Test
    fun job12_carrinho_quantidadesValidacoesEnvioEErro() = with(compose) {
        carrinhoComRefrigerante("5")
        // The keypad number carries into the cart's number field.
        onNodeWithText("Número (mesa/senha/comanda)").assert(hasText("5"))
        // Removing the only unit empties the cart, and sending an empty cart is refused.
        toque("−"); toque("Enviar pra comanda"); ver("Carrinho vazio.")
        // Back returns to the catalogue, still filtered to Refrigerante.
        voltar("Refrigerante Lata"); toque("+"); toque("Ver carrinho"); ver("Carrinho")
        // Two units at 6.00 each make 12.00.
        toque("+"); ver("Total: R$ 12.00")
        digitar("Número (mesa/senha/comanda)", ""); toque("Enviar pra comanda"); ver("Informe o número da mesa/comanda.")
        // A successful send returns to Mesas and empties the cart.
        digitar("Número (mesa/senha/comanda)", "5"); toque("Enviar pra comanda"); ver("Novo lançamento")
        assertEquals(0, carrinho.itens.size)
        // The table row's Id selects its items on the server, and last() is the line just sent.
        val item = srv.itensDaMesa(srv.mesaPorNumero("5")!!["Id"].asInt).last()
        // Every field is compared as a string. The waiter's name comes from ana's session, and the
        // total is 2 × 6.00.
        assertEquals("Refrigerante Lata|2.0|12.0|Ana",
            listOf("nome_produto", "quantidade", "total", "nome_garcom").joinToString("|") { item[it].asString })
        // Server unreachable: the error is shown and the cart kept.
        carrinhoComRefrigerante("5")
        srv.close()
        toque("Enviar pra comanda"); ver("Sem conexão com o servidor", sub = true)
        // A total of 1 item proves the cart survived the failed send.
        assertEquals(1, carrinho.totalItens)
    }

    @Test
    fun job13_finalizarVenda_regrasDoPagamentoETroco() = with(compose) {
        // Table 20 is not in the seed data, and a closed sale must leave no open table 20.
        carrinhoComRefrigerante("20")
        toque("Finalizar venda"); ver("Pagamento"); ver("PIX")
        // A non-cash form may not exceed what is left: 10.00 against 6.00 due is refused.
        forma(3); digitar("Valor", "10"); toque("Adicionar"); ver("Valor maior que o restante da conta.")
        // Confirmation stays disabled until the whole amount is covered.
        onNodeWithText("Confirmar pagamento").assertIsNotEnabled()
        // 2.00 by PIX leaves 4.00 to pay.
        digitar("Valor", "2"); toque("Adicionar"); ver("PIX: R$ 2.00")
        onNodeWithText("Confirmar pagamento").assertIsNotEnabled()
        // Cash may exceed the rest: of 10.00 given, 4.00 pays the bill and 6.00 is change.
        forma(0); digitar("Valor", "10"); toque("Adicionar"); ver("Dinheiro: R$ 4.00 (troco R$ 6.00)")
        toque("Confirmar pagamento"); ver("Novo lançamento")
        val venda = srv.vendasFechadas.single()
        assertEquals("Refrigerante Lata", venda["itens"].asJsonArray.single().asJsonObject["nome_produto"].asString)
        // Payments are recorded as form id:value:change, with PIX as form 4 and cash as form 1.
        assertEquals(listOf("4:2.0:0.0", "1:4.0:6.0"), venda["pagamentos"].asJsonArray.map {
            val p = it.asJsonObject; "${p["idFormaPagamento"]}:${p["valor"]}:${p["troco"]}"
        })
        assertEquals(0, carrinho.itens.size)
        assertNull(srv.mesaPorNumero("20"))
    }

    @Test
    fun job14_cartaoPorDeepLink_semApp_recusado_aprovado() = with(compose) {
        val app = shadowOf(RuntimeEnvironment.getApplication())
        carrinhoComRefrigerante("21")
        toque("Finalizar venda"); ver("PIX"); forma(1)
        // With no app able to take the payment link, starting it throws and the screen shows the
        // not-found message instead.
        app.checkActivities(true)
        toque("Adicionar"); ver("App InfinitePay não encontrado neste aparelho", sub = true)
        app.checkActivities(false)
        toque("Adicionar"); ver("Processando pagamento na maquininha...")
        // The link carries the amount in cents (6.00 → 600) and the method credit.
        val uri = app.nextStartedActivity.data!!
        assertEquals("infinitepaydash|600|credit", "${uri.scheme}|${uri.getQueryParameter("amount")}|${uri.getQueryParameter("payment_method")}")
        // A return with a warning is a refusal: its text shows and no card payment line is added.
        retornoCartao("nsu=999&warning=Pagamento%20negado"); ver("Pagamento negado")
        nenhum("Cartão de Crédito: R$", sub = true)
        // The payment app opens a new MainActivity on top of itself, with the return as its launch intent.
        toque("Adicionar"); ver("Processando pagamento na maquininha...")
        // create() only runs onCreate on the new activity, yet the return must still reach the
        // payment that is waiting.
        Robolectric.buildActivity(MainActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.parse("vpmgourmetcartao://pay-response?warning=Saldo%20insuficiente"))).create()
        ver("Saldo insuficiente")
        toque("Adicionar"); ver("Processando pagamento na maquininha...")
        // nsu, aut and card_brand together approve the charge, and a 6.00 credit line appears.
        retornoCartao("nsu=123&aut=456&card_brand=VISA"); ver("Cartão de Crédito: R$ 6.00")
        toque("Confirmar pagamento"); ver("Novo lançamento")
        val p = srv.vendasFechadas.single()["pagamentos"].asJsonArray.single().asJsonObject
        // Credit is form 2, and the approval fields are stored with the payment.
        assertEquals("2|123|456|VISA", listOf("idFormaPagamento", "nsu", "aut", "cardBrand").joinToString("|") { p[it].asString })
    }

    @Test
    fun job15_ultimosPedidos_doGarcomEErro() = with(compose) {
        // Ana's seed orders are listed with table, value and time.
        toque("Últimos pedidos"); ver("1 UN X-Burguer · Mesa 5")
        ver("R$ 32.50"); ver("19:35")
        onAllNodesWithText("1 UN Refrigerante Lata · Mesa 5").assertCountEquals(1)
        nenhum("Mesa 12", sub = true)
        toque("← Voltar"); toque("Sair")
        // A second waiter logs in through the login screen itself.
        digitar("Login", "carla"); digitar("Senha", "5678"); toque("Entrar")
        toque("Últimos pedidos"); ver("Você ainda não lançou nada.")
        toque("← Voltar")
        srv.close()
        // Offline, the list shows the connection error with the detail after the colon.
        toque("Últimos pedidos"); ver("Sem conexão com o servidor: ", sub = true)
    }
}

/** A waiter without the typing permission (bruno) only gets the QR path. */
@RunWith(RobolectricTestRunner::class)
class NovoLancamentoSoQrTest {
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val regras: RuleChain = RuleChain.outerRule(RegraServidor("bruno", "4321")).around(compose)

    @Test
    fun job9_semPermissaoDeDigitar_soQr() = with(compose) {
        toque("Novo lançamento"); ver("📷 Escanear QR da mesa")
        // Without the permission, neither the keypad confirmation nor the shortcut is offered.
        nenhum("Abrir catálogo"); nenhum("OK")
        escanear("📷 Escanear QR da mesa", "MESA-12"); ver("Catálogo")
        assertEquals("MESA-12", carrinho.numeroSugerido)
    }
}
