/*
 * Drives MainActivity end to end through its Compose semantics to check the table-side journeys:
 * start screen, server setup, login, picking a user, contact actions, session expiry, the table
 * list and an open table. RegraServidor is the outer rule, so the server stub is up and ana is
 * logged in before the activity launches; every test therefore starts on Mesas unless it calls
 * sair first. The helpers wait on visible text rather than on idleness, because replies come from
 * a local HTTP server on another thread. Server state (tables, items, prints) is read back through
 * regra.servidor to confirm that what the screen shows was also stored.
 */
package br.com.sellefen.vpmgourmet

import android.content.Intent
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import br.com.sellefen.vpmgourmet.data.ApiClient
import br.com.sellefen.vpmgourmet.data.corpoOuErro
import br.com.sellefen.vpmgourmet.data.models.EnviarPedidoRequest
import br.com.sellefen.vpmgourmet.data.models.ItemCarrinhoRequest
import br.com.sellefen.vpmgourmet.ui.cart.CartStore
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Jobs 1 to 8 of jobs.md, through MainActivity and the stand-in; MainActivity starts with ana logged in (Mesas). */
@RunWith(RobolectricTestRunner::class)
class JornadaMesasTest {
    /**
     * Kept as a field so the test body can reach the server and the session this rule prepares.
     */
    private val regra = RegraServidor("ana", "1234")
    private val compose = createAndroidComposeRule<MainActivity>()

    /**
     * The chain fixes the order: regra's before runs ahead of the activity launch, and its after
     * (server close, stopKoin) runs only once the activity is torn down.
     */
    @get:Rule
    val regras: RuleChain = RuleChain.outerRule(regra).around(compose)

    /**
     * Getters rather than values, because sessao resolves through Koin, which exists only after
     * the rule has run.
     */
    private val servidor get() = regra.servidor
    private val sessao get() = regra.sessao

    /** A fresh MainActivity (recreate would restore the nav stack) must first show [texto]. */
    private fun iniciarEVer(texto: String) = ActivityScenario.launch(MainActivity::class.java).use { esperar(texto) }

    /**
     * Logs out from Mesas and waits for the login screen, the starting point of jobs 2 to 5.
     */
    private fun sair() {
        clicar("Sair")
        esperar("Controle de acesso")
    }

    /** Waits until [t] shows (fails after 10 s). */
    private fun esperar(t: String) =
        compose.waitUntil(10_000) { compose.onAllNodesWithText(t).fetchSemanticsNodes().isNotEmpty() }

    /** Taps the last node showing [t] (a sheet's button comes after the screen's). */
    private fun clicar(t: String) {
        // Waiting first keeps onLast from failing on an empty set while the screen is still
        // loading.
        esperar(t)
        compose.onAllNodesWithText(t).onLast().performClick()
    }

    /**
     * Matches the editable node whose text includes [campo], which for these fields is the label.
     * Replacing the text clears the old value, so an empty [t] empties the field.
     */
    private fun digitar(campo: String, t: String) =
        compose.onNode(hasSetTextAction() and hasText(campo)).performTextReplacement(t)

    /**
     * This is the top edge in root coordinates, so a smaller value sits higher on screen;
     * comparing two tops checks list order.
     */
    private fun topo(t: String) = compose.onNodeWithText(t).fetchSemanticsNode().boundsInRoot.top

    @Test
    fun job1_telaInicialConformeServidorESessao() {
        // The rule logged ana in before launch, so the first screen is Mesas.
        esperar("Novo lançamento")
        // The rule's own scenario is closed so that each launch below builds a new activity that
        // reads the changed session.
        compose.activityRule.scenario.close()
        val url = sessao.servidorUrl
        // With no server URL, the app must open on Configurações instead of login.
        sessao.servidorUrl = ""
        iniciarEVer("Configurações")
        sessao.servidorUrl = url
        // The URL is restored but the session is cleared, so the app lands on the login screen.
        sessao.limparSessao()
        iniciarEVer("Controle de acesso")
    }

    @Test
    fun job2_configuracaoDoServidor() {
        sair()
        clicar("⚙")
        // An empty client name must be rejected, and the assertion after Conectar shows the saved
        // URL is untouched.
        digitar("Nome do cliente", "")
        clicar("Conectar")
        esperar("Informe o nome do cliente.")
        assertEquals(servidor.url, sessao.servidorUrl)
        digitar("Nome do cliente", "Minha Loja1")
        // The URL preview is built from the name as typed, in lower case and without the space,
        // and it shows before Conectar is tapped.
        esperar("https://minhaloja1.servidor.example")
        clicar("Conectar")
        esperar("Controle de acesso")
        assertEquals("https://minhaloja1.servidor.example", sessao.servidorUrl)
        clicar("⚙")
        esperar("Configurações")
        esperar("https://minhaloja1.servidor.example")
    }

    @Test
    fun job3_login() {
        sair()
        clicar("Entrar")
        esperar("Informe usuário e senha.")
        digitar("Login", "bruno")
        digitar("Senha", "errada")
        clicar("Entrar")
        esperar("Usuário ou senha inválidos.")
        // A failed login must leave no token behind.
        assertNull(sessao.token)
        digitar("Senha", "4321")
        // Turns on the only toggleable control, which makes the session keep the login and
        // password, as the loginSalvo/senhaSalva assertion requires.
        compose.onNode(isToggleable()).performClick()
        clicar("Entrar")
        esperar("Bruno")
        esperar("Novo lançamento")
        with(sessao) {
            assertTrue(!token.isNullOrBlank())
            assertEquals("Bruno", nomeUsuario)
            // The id and the missing typing permission come from bruno's user record on the
            // server.
            assertEquals(2, idGarcom)
            assertFalse(podeDigitarMesa)
            assertEquals("bruno" to "4321", loginSalvo to senhaSalva)
        }
        // The preferences file must not hold the password in readable form even though senhaSalva
        // returns it. RegraServidor's keystore provider supplies the cipher key.
        val arquivo = RuntimeEnvironment.getApplication().getSharedPreferences("vpm_gourmet_sessao", 0).all
        assertFalse("4321" in arquivo.values)
    }

    @Test
    fun job4_escolherUsuarioDaLista() {
        sair()
        clicar("escolher da lista")
        esperar("Usuários")
        esperar("ana")
        clicar("bruno")
        // Picking bruno fills the Login field, so the same node must carry both the label and the
        // chosen name.
        compose.onNode(hasSetTextAction() and hasText("Login") and hasText("bruno")).assertExists()
    }

    @Test
    fun job5_faleConosco() {
        sair()
        // The shadow application records every activity start, which lets the test read the
        // intents the buttons fire.
        val app = shadowOf(RuntimeEnvironment.getApplication())
        clicar("☎")
        clicar("Chamar no WhatsApp")
        app.nextStartedActivity.let {
            // nextStartedActivity consumes the recorded starts in order, so each button's intent
            // is checked right after its tap.
            assertEquals(Intent.ACTION_VIEW to "https://wa.me/5511900000000", it.action to it.dataString)
        }
        clicar("Ligar")
        app.nextStartedActivity.let { assertEquals(Intent.ACTION_DIAL to "tel:+5511900000000", it.action to it.dataString) }
        // With checkActivities on, an intent that resolves to no activity throws. The screen must
        // absorb that, start nothing and stay on Fale Conosco.
        app.checkActivities(true)
        clicar("Chamar no WhatsApp")
        clicar("Ligar")
        assertNull(app.nextStartedActivity)
        esperar("Fale Conosco")
    }

    @Test
    fun job6_sessaoExpiradaVoltaAoLogin() {
        // Table 5 comes from the server's seed data, so seeing it shows the list has loaded.
        esperar("Mesa 5")
        // Invalidates every token on the server, so the next request is answered with 401.
        servidor.encerrarSessoes()
        clicar("Recarregar")
        esperar("Sua sessão expirou. Entre de novo.")
        esperar("Controle de acesso")
        assertNull(sessao.token)
        // Expiry clears the token but keeps the server URL, so only login is needed again.
        assertEquals(servidor.url, sessao.servidorUrl)
    }

    @Test
    fun job7_mesas() {
        // An order on table 12 makes it the most recently served one.
        runBlocking {
            // The order is sent through ApiClient outside the UI, so the table list only shows its
            // effect after Recarregar.
            GlobalContext.get().get<ApiClient>().service()
                .enviarPedido(EnviarPedidoRequest(1, 1, "12", itens = listOf(ItemCarrinhoRequest(2, 1.0)), chaveEnvio = "k"))
                .corpoOuErro()
        }
        clicar("Recarregar")
        listOf("Ana", "Mesa 5", "Aniversário", "R$ 44.50", "Mesa 12", "Carlos").forEach { esperar(it) }
        // In the default order, Mesa 5 sits above Mesa 12.
        assertTrue(topo("Mesa 5") < topo("Mesa 12"))
        clicar("Atendidas mais recentemente")
        // In most-recent order, table 12 goes first because the order just sent is the latest.
        assertTrue(topo("Mesa 12") < topo("Mesa 5"))
        clicar("Novo lançamento")
        esperar("Nova mesa")
        clicar("← Voltar")
        clicar("Últimos pedidos")
        esperar("Seus últimos pedidos")
        clicar("← Voltar")
        clicar("Mesa 5")
        esperar("Lançar/Entregar")
        clicar("← Voltar")
        // With the server closed, the reload fails with a connection message that carries more
        // text after it, hence the substring match.
        servidor.close()
        clicar("Recarregar")
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Sem conexão com o servidor", substring = true).fetchSemanticsNodes().isNotEmpty() }
        // Logging out still works offline and clears the token.
        clicar("Sair")
        esperar("Controle de acesso")
        assertNull(sessao.token)
    }

    @Test
    fun job8_mesaAberta() {
        clicar("Mesa 5")
        esperar("X-Burguer")
        // AgrupaMesmoProduto "S": the two Refrigerante Lata lines show as one, quantity 2.
        assertEquals(1, compose.onAllNodesWithText("Refrigerante Lata").fetchSemanticsNodes().size)
        esperar("R$ 12.00")
        // The header's label button opens a sheet whose field is also labelled Rótulo.
        clicar("Rótulo")
        esperar("Rótulo da mesa")
        digitar("Rótulo", "Festa")
        clicar("Salvar")
        // The header shows the new label once the server answered (the sheet's field had it before).
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Aniversário").fetchSemanticsNodes().isEmpty() }
        esperar("Festa")
        // mesaPorNumero returns the server's JSON row for the table, and the label is stored in
        // RotuloVenda.
        assertEquals("Festa", servidor.mesaPorNumero("5")!!["RotuloVenda"].asString)
        clicar("Dividir")
        // Zero people must be refused with a message and nothing sent.
        digitar("Número de pessoas", "0")
        clicar("Dividir")
        esperar("Número de pessoas inválido.")
        clicar("Dividir")
        digitar("Número de pessoas", "2")
        clicar("Dividir")
        // 44.50 split between 2 people gives 22.25 each, and NumeroPessoas is saved on the server
        // as well.
        esperar("2 pessoas: R$ 22.25 por pessoa")
        assertEquals(2, servidor.mesaPorNumero("5")!!["NumeroPessoas"].asInt)
        // The first "Remover 1" belongs to the grouped Refrigerante line, which comes first in
        // display order. One unit goes, 44.50 − 6.00 = 38.50, and the server keeps only item Ids 1
        // and 2.
        compose.onAllNodesWithText("Remover 1")[0].performClick()
        esperar("R$ 38.50")
        assertEquals(listOf(1, 2), servidor.itensDaMesa(1).map { it["Id"].asInt })
        clicar("Imprimir")
        // Chooses the printer; the next Imprimir is the sheet's button, since clicar taps the last
        // match.
        clicar("Cozinha")
        clicar("Imprimir")
        esperar("Resumo enviado para impressão.")
        // Exactly one print job must be recorded, with the chosen printer's name.
        assertEquals("Cozinha", servidor.impressoes.single()["nomeimpressora"].asString)
        clicar("Lançar/Entregar")
        esperar("Catálogo")
        val carrinho = GlobalContext.get().get<CartStore>()
        // Ordering from an open table pre-fills the cart with its number and its new label.
        assertEquals("5" to "Festa", carrinho.numeroSugerido to carrinho.rotuloSugerido)
    }
}
