/*
 * Pure JVM checks of the model and pricing rules the journeys rely on: truthy database flags,
 * product traits, flavour pricing, CartStore merging, item texts, table lateness colours and how
 * corpoOuErro maps errors. No server, Koin or Android runtime is involved, so each test builds its
 * inputs in place.
 */
package br.com.sellefen.vpmgourmet

import br.com.sellefen.vpmgourmet.data.ErroApi
import br.com.sellefen.vpmgourmet.data.corpoOuErro
import br.com.sellefen.vpmgourmet.data.models.*
import br.com.sellefen.vpmgourmet.ui.cart.CartStore
import br.com.sellefen.vpmgourmet.ui.cart.ItemCarrinhoLocal
import br.com.sellefen.vpmgourmet.ui.mesas.corAtrasoMesa
import br.com.sellefen.vpmgourmet.ui.produto.*
import br.com.sellefen.vpmgourmet.ui.theme.VpmCores
import java.text.DecimalFormatSymbols
import java.time.LocalDateTime
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import okhttp3.ResponseBody.Companion.toResponseBody
import org.junit.Assert.*
import org.junit.Test
import retrofit2.Response

/** Plain rules the jobs rest on (no server, no Android host). */
class RegrasTest {
    private fun prod(id: Int, nome: String, preco: Double = 0.0) = Produto(id, nome, precoVenda = preco)

    @Test
    fun isTruthyDb_soTrue1SSimAparados() {
        // The value is trimmed and compared without case, and only true, 1, s and sim count.
        assertTrue(listOf(" TRUE ", "1", "s", " Sim ").all { it.isTruthyDb() })
        assertFalse(listOf(null, "yes", "N").any { it.isTruthyDb() })
    }

    @Test
    fun produto_pizzaPesavelUnidadesObservacao() {
        val u = UnidadeExtra(10, "300ml")
        // A product is a pizza by its S flag or by having a part limit.
        assertTrue(Produto(1, "a", lancaComplementosSabores = "S").ehPizza)
        assertTrue(Produto(1, "a", maxPartes = 2).ehPizza)
        assertFalse(Produto(1, "a", lancaComplementosSabores = "N").ehPizza)
        // Weighing is decided by unit Id 3, not by the KG abbreviation.
        assertTrue(Produto(1, "a", idUnidade = 3).ehPesavel)
        assertFalse(Produto(1, "a", siglaUnidade = "KG").ehPesavel)
        // Multiple units means at least two extra units.
        assertTrue(Produto(1, "a", unidadesExtras = listOf(u, u.copy(idUnidade = 11))).temMultiplasUnidades)
        assertFalse(Produto(1, "a", unidadesExtras = listOf(u)).temMultiplasUnidades)
        assertTrue(Produto(1, "a", temObservacaoDisponivel = "sim").temObservacao)
        assertFalse(Produto(1, "a").temObservacao)
    }

    @Test
    fun precoSabores_regrasPrioridadeObservacoesTexto() {
        val base = prod(10, "Pizza", 50.0)
        val a = prod(11, "A", 40.0)
        val b = prod(12, "B", 60.0)
        val aab = listOf(a, a, b)
        // The arguments are positional, in the order maior, medio, real.
        fun cfg(maior: String, medio: String, real: String) = Configuracao(maior, medio, real)
        fun preco(s: List<Produto>, c: Configuracao?) = calcularPrecoComSabores(base, s, c)
        // With no flavours, the base price holds whatever the settings are.
        assertEquals(50.0, preco(emptyList(), cfg("S", "S", "S")), 1e-9)
        assertEquals(50.0, preco(aab, null), 1e-9)
        assertEquals(50.0, preco(aab, cfg("N", "N", "N")), 1e-9)
        // With maior on, the dearest flavour sets the price: 60.
        assertEquals(60.0, preco(aab, cfg("S", "N", "N")), 1e-9)
        assertEquals(50.0, preco(aab, cfg("N", "S", "N")), 1e-9)
        // With real alone, the price is the mean of all three flavours: (40 + 40 + 60) / 3 =
        // 140/3.
        assertEquals(140.0 / 3, preco(aab, cfg("N", "N", "S")), 1e-9)
        assertEquals(60.0, preco(aab, cfg("S", "S", "S")), 1e-9)
        // medio outranks real: the result is 50, not 140/3.
        assertEquals(50.0, preco(aab, cfg("N", "S", "S")), 1e-9)
        val obs = listOf(ObservacaoSelecionada(1, "Bacon", 3.0, 2), ObservacaoSelecionada(2, "Queijo", 1.5))
        // The dearer of A and B is 60; Bacon 3.00 × 2 plus Queijo 1.50 gives 60 + 6 + 1.5 = 67.5.
        assertEquals(67.5, precoUnitarioComTudo(base, listOf(a, b), obs, cfg("S", "N", "N")), 1e-9)
        assertEquals("1/2 A, 1/2 B", montarSaboresTexto(listOf(a, b)))
        // The same flavour twice is written as one entry of two parts.
        assertEquals("2/2 A", montarSaboresTexto(listOf(a, a)))
        assertEquals("", montarSaboresTexto(emptyList()))
    }

    @Test
    fun cartStore_juntaSimplesDiminuiSubstituiAltera() {
        val c = CartStore()
        val p = prod(1, "Refri", 6.0)
        val cfg = ItemCarrinhoLocal(produto = p, quantidade = 1.0, precoUnitario = 8.0, observacaoManual = "gelo")
        c.adicionarConfigurado(cfg)
        c.adicionarSimples(p)
        c.adicionarSimples(p)
        // The configured line stays separate, while the two simple adds merge into one line of 2.
        assertEquals(listOf(1.0, 2.0), c.itens.map { it.quantidade })
        assertEquals(2, c.quantidadeSimplesDe(1))
        assertEquals(3, c.totalItens)
        // 8.00 for the configured line plus 2 × 6.00 for the simple one gives 20.00.
        assertEquals(20.0, c.totalValor, 1e-9)
        c.diminuirSimples(1)
        c.diminuirSimples(1)
        // Two decrements remove the simple line and leave the configured one alone.
        assertEquals(listOf(cfg), c.itens)
        // An unknown key changes nothing.
        c.substituir("outra", cfg.copy(quantidade = 9.0))
        assertEquals(listOf(cfg), c.itens)
        c.substituir(cfg.chaveId, ItemCarrinhoLocal(produto = p, quantidade = 2.5, precoUnitario = 8.0))
        // Replacement keeps the old key even though the new item was built without it.
        assertEquals(cfg.chaveId to 2.5, c.itens.single().let { it.chaveId to it.quantidade })
        // A quantity of 0 removes the line.
        c.alterarQuantidade(cfg.chaveId, 0.0)
        assertTrue(c.itens.isEmpty())
    }

    @Test
    fun itemCarrinho_customizacaoETextoQuantidade() {
        val i = ItemCarrinhoLocal(produto = prod(1, "X"), quantidade = 2.7, precoUnitario = 1.0)
        assertFalse(i.temCustomizacao)
        // A blank manual observation does not count as customisation.
        assertFalse(i.copy(observacaoManual = "  ").temCustomizacao)
        listOf(
            i.copy(sabores = listOf(prod(2, "A"))), i.copy(observacoes = listOf(ObservacaoSelecionada(1, "o", 0.0))),
            i.copy(observacaoManual = "sem gelo"), i.copy(idUnidadeEscolhida = 10),
        ).forEach { assertTrue(it.temCustomizacao) }
        // A quantity of 2.7 on a product that is not weighed shows as 2.
        assertEquals("2", i.textoQuantidade)
        val sep = DecimalFormatSymbols.getInstance().decimalSeparator
        // A weighed quantity shows three decimals with the locale's separator, plus kg.
        assertEquals("1${sep}250 kg", i.copy(produto = Produto(1, "Kg", idUnidade = 3), quantidade = 1.25).textoQuantidade)
    }

    @Test
    fun itemMesa_textoObservacoesEmOrdemSemVaziosNemComplemento() {
        val item = ItemMesa(
            1, 1, observacao1 = "sem cebola", observacao3 = "  ", observacao4 = "bem passado",
            observacao10 = "sal", complemento = "1/2 A",
        )
        // Observations keep their slot order, and both blanks and the complement are left out.
        assertEquals("sem cebola, bem passado, sal", item.textoObservacoes)
    }

    @Test
    fun corAtrasoMesa_limitesEFallback() {
        val iso = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss")
        fun ha(min: Long) = LocalDateTime.now(ZoneOffset.UTC).minusMinutes(min).format(iso)
        fun cor(ultimo: String?, abertura: String? = null) = corAtrasoMesa(Mesa(1, "1", abertura, ultimoPedido = ultimo))
        // The last order is read as a UTC timestamp, with or without milliseconds and Z. 10, 20
        // and 30 minutes fall in three different bands.
        assertEquals(VpmCores.atrasoVerde, cor(ha(10) + ".000Z"))
        assertEquals(VpmCores.atrasoAmarelo, cor(ha(20)))
        assertEquals(VpmCores.atrasoVermelho, cor(ha(30)))
        // Opening time is read as today's local time: before 00:30, "30 min ago" lies ahead and clamps to 0.
        val abertura = LocalDateTime.now().minusMinutes(30)
        val esperada = if (abertura.toLocalDate() == LocalDateTime.now().toLocalDate()) VpmCores.atrasoVermelho else VpmCores.atrasoVerde
        // The last order is unreadable here, so the opening time decides the colour.
        assertEquals(esperada, cor("ontem", abertura.format(DateTimeFormatter.ofPattern("HH:mm:ss"))))
        // With no times at all, there is no colour.
        assertNull(cor(null))
    }

    @Test
    fun corpoOuErro_corpoMensagemHttpEVazio() {
        fun erro(r: Response<*>) = assertThrows(ErroApi::class.java) { r.corpoOuErro() }.message
        assertEquals("ok", Response.success("ok").corpoOuErro())
        // An error body in JSON yields its message field.
        assertEquals("Mesa fechada.", erro(Response.error<String>(404, """{"ok":false,"message":"Mesa fechada."}""".toResponseBody())))
        // A body that is not JSON yields a generic text with the HTTP code.
        assertEquals("Erro do servidor (HTTP 500).", erro(Response.error<String>(500, "<html>falhou</html>".toResponseBody())))
        // A successful response with no body is also an error.
        assertEquals("Resposta vazia do servidor.", erro(Response.success<String?>(null)))
    }
}
