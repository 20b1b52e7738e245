/**
 * Stand-in for the app's real server, which is not part of this repository.
 *
 * An in-process HTTP server on 127.0.0.1 (free port) for the tests and the start command. It
 * answers every route of ApiService, plus `produtos/{id}/foto`, from in-memory state loaded from
 * the classpath resource `/dados.json` (the photo is `/foto.png`). Orders, removals, splits,
 * labels, prints and closed sales change that state; nothing is written to disk.
 *
 * Login issues a random token; every other route but `garcons/ativos` (the login screen's user
 * list, read before anyone logs in) needs it in the `x-auth-token` header, or answers 401. Errors are `{"ok":false,"message":"..."}` with a 4xx status.
 */
package br.com.sellefen.vpmgourmet.stub

import com.google.gson.GsonBuilder
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParseException
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.time.LocalDateTime
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Locale
import java.util.UUID

class ServidorStub : AutoCloseable {
    private class Falha(val status: Int, mensagem: String) : Exception(mensagem)
    private class Resposta(val status: Int, val corpo: ByteArray, val tipo: String = "application/json; charset=utf-8")
    /** An item ready to go on a table (without Id and horapedido yet) and the unit shown in pedidos/ultimos. */
    private class Lancamento(val item: JsonObject, val sigla: String)

    private val gson = GsonBuilder().serializeNulls().create()
    private val lock = Any()
    private var servidor: HttpServer? = null

    // Seed data without "mesas": configuracao, modulos, garcons, subgrupos, produtos, observacoes,
    // formasPagamento, impressoras.
    private var dados = JsonObject()
    private var foto = ByteArray(0)
    private val mesas = mutableListOf<JsonObject>()                    // open tables, without items
    private val itens = mutableMapOf<Int, MutableList<JsonObject>>()   // Mesa.Id -> its items
    private val tokens = mutableMapOf<String, Int>()                   // token -> waiter id
    private val chavesEnvio = mutableSetOf<String>()
    private val pedidosPorGarcom = mutableMapOf<Int, MutableList<JsonObject>>()
    private val vendas = mutableListOf<JsonObject>()
    private val impressoesFeitas = mutableListOf<JsonObject>()
    private var proximoMesaId = 1
    private var proximoItemId = 1
    private var proximoPedidoId = 1

    /** Base address, e.g. `http://127.0.0.1:40123`, without a trailing slash. */
    val url: String
        get() = "http://127.0.0.1:${(servidor ?: error("Servidor não iniciado.")).address.port}"

    /** Loads the seed data and starts listening. */
    fun iniciar(): ServidorStub {
        carregar()
        val s = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0)
        s.createContext("/") { atender(it) }
        s.start()
        servidor = s
        return this
    }

    override fun close() {
        servidor?.stop(0)
        servidor = null
    }

    // ---- read-only helpers for tests (copies) ----

    /** The open table with that number (id_mesa), with its totals, or null. */
    fun mesaPorNumero(numero: String): JsonObject? =
        synchronized(lock) { mesas.firstOrNull { it.str("id_mesa") == numero }?.let { visaoMesa(it) } }

    /** Items of the open table with that Mesa.Id (empty if none). */
    fun itensDaMesa(idMesas: Int): List<JsonObject> =
        synchronized(lock) { itens[idMesas].orEmpty().map { it.deepCopy() } }

    /** Closed sales: {mesa, itens, pagamentos, idGarcom, fechadaEm}. */
    val vendasFechadas: List<JsonObject> get() = synchronized(lock) { vendas.map { it.deepCopy() } }

    /** Prints asked for: {idMesas, id_mesa, idImpressora, nomeimpressora, idGarcom}. */
    val impressoes: List<JsonObject> get() = synchronized(lock) { impressoesFeitas.map { it.deepCopy() } }

    /** What each waiter sent (waiter id -> pedidos/ultimos lines, newest first; seed items included). */
    val pedidos: Map<Int, List<JsonObject>>
        get() = synchronized(lock) { pedidosPorGarcom.mapValues { (_, l) -> l.map { it.deepCopy() } } }

    /** Invalidates every token issued so far (the next call with one gets 401). */
    /** How many product photos were served (each request carried a valid token). */
    var fotosServidas = 0
        private set

    fun encerrarSessoes() = synchronized(lock) { tokens.clear() }

    /** Changes one of the settings flags that `configuracao` returns (strings, e.g. "S"/"N"). */
    fun definirConfiguracao(chave: String, valor: String) = synchronized(lock) { dados.obj("configuracao").addProperty(chave, valor) }

    // ---- loading ----

    private fun recurso(nome: String): ByteArray =
        ServidorStub::class.java.getResourceAsStream(nome)?.use { it.readBytes() }
            ?: error("Recurso $nome não encontrado no classpath.")

    private fun carregar() = synchronized(lock) {
        dados = JsonParser.parseString(String(recurso("/dados.json"), Charsets.UTF_8)).asJsonObject
        foto = recurso("/foto.png")
        mesas.clear(); itens.clear(); tokens.clear(); chavesEnvio.clear()
        pedidosPorGarcom.clear(); vendas.clear(); impressoesFeitas.clear()
        val sementes = dados.remove("mesas")?.asJsonArray?.map { it.asJsonObject }.orEmpty()
        for (m in sementes) {
            val daMesa = m.remove("itens")?.asJsonArray?.map { it.asJsonObject }.orEmpty().toMutableList()
            mesas += m
            itens[m.int("Id")] = daMesa
            for (item in daMesa) {
                val garcom = lista("garcons").firstOrNull { it.str("nome") == item.strOu("nome_garcom") } ?: continue
                val sigla = produto(item.int("id_produto"))?.strOu("sigla_unidade").orEmpty().ifBlank { "UN" }
                registrarPedido(garcom.int("id"), m.str("id_mesa"), item, sigla)
            }
        }
        proximoMesaId = (mesas.maxOfOrNull { it.int("Id") } ?: 0) + 1
        proximoItemId = (itens.values.flatten().maxOfOrNull { it.int("Id") } ?: 0) + 1
        proximoPedidoId = (mesas.maxOfOrNull { it.intOu("ultimoPedidoId", 0) } ?: 0) + 1
    }

    // ---- HTTP ----

    private fun atender(t: HttpExchange) {
        val r = try {
            synchronized(lock) { rotear(t) }
        } catch (f: Falha) {
            erro(f.status, f.message.orEmpty())
        } catch (e: Exception) {
            when (e) {
                is JsonParseException, is IllegalStateException, is NumberFormatException,
                is UnsupportedOperationException, is ClassCastException -> erro(400, "Requisição inválida.")
                else -> erro(500, "Erro interno: ${e.message}")
            }
        }
        t.responseHeaders.set("Content-Type", r.tipo)
        t.sendResponseHeaders(r.status, r.corpo.size.toLong())
        t.responseBody.use { it.write(r.corpo) }
    }

    private fun rotear(t: HttpExchange): Resposta {
        val verbo = t.requestMethod.uppercase()
        val caminho = t.requestURI.path.trim('/').split('/')
        val parametros = consulta(t.requestURI.rawQuery)
        fun ehRota(metodo: String, vararg partes: String) =
            verbo == metodo && caminho.size == partes.size && partes.indices.all { partes[it] == "*" || partes[it] == caminho[it] }
        fun id(i: Int, seNao: String) = caminho[i].toIntOrNull() ?: throw Falha(404, seNao)

        if (ehRota("POST", "garcons", "login")) return login(corpo(t))
        if (ehRota("GET", "garcons", "ativos")) return ok("usuarios" to lista("garcons").map { g ->
            JsonObject().apply { listOf("id", "nome", "login").forEach { add(it, g[it]) } }
        })
        val idSessao = t.requestHeaders.getFirst("x-auth-token")?.let { tokens[it] }
            ?: throw Falha(401, "Sessão expirada.")
        return when {
            ehRota("GET", "configuracao") -> ok("configuracao" to dados["configuracao"])
            ehRota("GET", "modulos-disponiveis") ->
                ok(*dados.obj("modulos").entrySet().map { it.key to it.value }.toTypedArray())
            ehRota("GET", "mesas") -> ok("mesas" to mesas.map { visaoMesa(it) })
            ehRota("GET", "mesas", "*") -> mesaAberta(id(1, "Mesa não encontrada.")).let { ok("mesa" to visaoMesa(it), "itens" to itens[it.int("Id")]) }
            ehRota("GET", "produtos") -> listarProdutos(parametros)
            ehRota("GET", "subgrupos") -> ok("subgrupos" to dados["subgrupos"])
            ehRota("GET", "produtos", "*", "observacoes") -> {
                val prod = produtoOu404(id(1, "Produto não encontrado."))
                ok("observacoes" to lista("observacoes").filter { it.intOu("id_produto", 0) == prod.int("Id") }.map { o ->
                    JsonObject().apply { listOf("Id", "Observacao", "Valor").forEach { add(it, o[it]) } }
                })
            }
            ehRota("GET", "produtos", "*", "foto") -> {
                val prod = produtoOu404(id(1, "Produto não encontrado."))
                val n = parametros["n"]?.toIntOrNull() ?: 1
                if (n < 1 || n > prod.intOu("NFotos", 0)) throw Falha(404, "Foto não encontrada.")
                fotosServidas++
                Resposta(200, foto, "image/png")
            }
            ehRota("GET", "produtos-sabores") -> {
                val base = produtoOu404(parametros["idProdutoBase"]?.toIntOrNull() ?: throw Falha(400, "Informe idProdutoBase."))
                ok("produtos" to lista("produtos").filter { it.intOu("sabor_de", 0) == base.int("Id") }.map { visaoProduto(it) })
            }
            ehRota("POST", "pedido", "itens") -> enviarPedido(corpo(t), idSessao)
            ehRota("POST", "pedido", "item", "remover") -> removerItem(corpo(t))
            ehRota("POST", "mesas", "*", "dividir") -> {
                val mesa = mesaAberta(id(1, "Mesa não encontrada."))
                val n = corpo(t).int("numeroPessoas")
                if (n < 1) throw Falha(400, "O número de pessoas deve ser pelo menos 1.")
                mesa.addProperty("NumeroPessoas", n)
                ok("mesa" to visaoMesa(mesa))
            }
            ehRota("POST", "mesas", "*", "rotulo") -> {
                val mesa = mesaAberta(id(1, "Mesa não encontrada."))
                mesa.addProperty("RotuloVenda", corpo(t).strOu("rotulo").trim().ifBlank { null })
                ok("mesa" to visaoMesa(mesa))
            }
            ehRota("GET", "pedidos", "ultimos") -> {
                val idGarcom = parametros["idGarcom"]?.toIntOrNull() ?: idSessao
                ok("itens" to pedidosPorGarcom[idGarcom].orEmpty())
            }
            ehRota("GET", "impressoras-resumo") -> ok("impressoras" to dados["impressoras"])
            ehRota("POST", "imprimir-resumo") -> {
                val b = corpo(t)
                val mesa = mesaAberta(b.int("idMesas"))
                val impressora = lista("impressoras").firstOrNull { it.int("Id") == b.int("idImpressora") }
                    ?: throw Falha(404, "Impressora não encontrada.")
                impressoesFeitas += JsonObject().apply {
                    add("idMesas", mesa["Id"]); add("id_mesa", mesa["id_mesa"])
                    add("idImpressora", impressora["Id"]); add("nomeimpressora", impressora["nomeimpressora"])
                    addProperty("idGarcom", idSessao)
                }
                ok()
            }
            ehRota("GET", "formas-pagamento") -> ok("formas" to dados["formasPagamento"])
            ehRota("POST", "mesas", "enviar-fechar") -> enviarEFechar(corpo(t), idSessao)
            else -> throw Falha(404, "Rota não encontrada.")
        }
    }

    // ---- routes with more work ----

    private fun login(b: JsonObject): Resposta {
        val login = b.str("login").trim()
        val senha = b.str("senha")
        val g = lista("garcons").firstOrNull { it.str("login").equals(login, ignoreCase = true) }
        if (g == null || g.str("senha") != senha) throw Falha(403, "Usuário ou senha inválidos.")
        val token = UUID.randomUUID().toString()
        tokens[token] = g.int("id")
        return ok("token" to token, "usuario" to JsonObject().apply {
            listOf("id", "nome", "login").forEach { add(it, g[it]) }
            addProperty("idEmpresa", 1)
            addProperty("digitarMesaComanda", g.strOu("digitarMesaComanda").ifBlank { "True" })
        })
    }

    private fun listarProdutos(q: Map<String, String>): Resposta {
        val busca = q["busca"]?.trim().orEmpty()
        val grupo = q["idGrupo"]?.toIntOrNull()
        return ok("produtos" to lista("produtos").filter {
            !it.has("sabor_de") &&
                (busca.isEmpty() || it.str("nome_produto").contains(busca, ignoreCase = true)) &&
                (grupo == null || it.intOu("id_grupo", 0) == grupo)
        }.map { visaoProduto(it) })
    }

    private fun enviarPedido(b: JsonObject, idSessao: Int): Resposta {
        val chave = b.strOu("chaveEnvio")
        if (chave.isNotBlank() && chave in chavesEnvio) return ok("message" to "Pedido enviado.")
        val garcom = garcomDoPedido(b, idSessao)
        val numero = numeroMesa(b)
        val novos = b.lista("itens").map { montarItem(it, garcom) }
        if (novos.isEmpty()) throw Falha(400, "Nenhum item no pedido.")
        lancar(numero, b.strOu("rotulo"), novos, garcom)
        if (chave.isNotBlank()) chavesEnvio += chave
        return ok("message" to "Pedido enviado.")
    }

    private fun removerItem(b: JsonObject): Resposta {
        val mesa = mesaAberta(b.int("idMesas"))
        val lista = itens.getValue(mesa.int("Id"))
        val i = lista.indexOfLast { it.int("id_produto") == b.int("idProduto") }
        if (i < 0) throw Falha(404, "Produto não encontrado nesta mesa.")
        lista.removeAt(i)
        return ok("mesa" to visaoMesa(mesa), "itens" to lista)
    }

    private fun enviarEFechar(b: JsonObject, idSessao: Int): Resposta {
        val garcom = garcomDoPedido(b, idSessao)
        val numero = numeroMesa(b)
        val novos = b.lista("itensCarrinho").map { montarItem(it, garcom) }
        if (novos.isEmpty()) throw Falha(400, "Nenhum item na venda.")
        val pagamentos = b.lista("pagamentos")
        if (pagamentos.isEmpty()) throw Falha(400, "Informe ao menos uma forma de pagamento.")
        for (pg in pagamentos) {
            lista("formasPagamento").firstOrNull { it.int("Id") == pg.int("idFormaPagamento") }
                ?: throw Falha(400, "Forma de pagamento ${pg.int("idFormaPagamento")} não encontrada.")
        }
        // Cents, with one cent of tolerance; valor is what each payment covers (troco already out).
        val totalItens = Math.round(novos.sumOf { it.item.dbl("total") } * 100)
        val pago = Math.round(pagamentos.sumOf { it.dbl("valor") } * 100)
        if (pago < totalItens - 1) {
            throw Falha(400, "Pagamentos (R$ ${reais(pago / 100.0)}) não cobrem o total (R$ ${reais(totalItens / 100.0)}).")
        }
        val mesa = lancar(numero, b.strOu("rotulo"), novos, garcom)
        val idMesas = mesa.int("Id")
        vendas += JsonObject().apply {
            add("mesa", visaoMesa(mesa).apply { addProperty("status", "Fechada") })
            add("itens", gson.toJsonTree(itens.getValue(idMesas)))
            add("pagamentos", gson.toJsonTree(pagamentos))
            add("idGarcom", garcom["id"])
            addProperty("fechadaEm", agoraUtc())
        }
        mesas.remove(mesa)
        itens.remove(idMesas)
        return ok("message" to "Venda finalizada.")
    }

    // ---- domain ----

    private fun garcomDoPedido(b: JsonObject, idSessao: Int): JsonObject {
        val id = b.intOu("idGarcom", 0)
        return lista("garcons").firstOrNull { it.int("id") == id }
            ?: lista("garcons").first { it.int("id") == idSessao }
    }

    private fun numeroMesa(b: JsonObject) =
        b.str("numeroMesa").trim().ifBlank { throw Falha(400, "Informe o número da mesa/comanda.") }

    /** Prices one cart line from the catalogue (unit, flavours, observations) for this waiter. */
    private fun montarItem(r: JsonObject, garcom: JsonObject): Lancamento {
        val prod = produto(r.int("idProduto")) ?: throw Falha(400, "Produto ${r.int("idProduto")} não encontrado.")
        val qtd = r.dbl("quantidade")
        if (qtd <= 0) throw Falha(400, "Quantidade inválida para ${prod.str("nome_produto")}.")
        val idUnidade = r.intOu("idUnidade", prod.int("id_unidade"))
        val extra = prod.lista("unidades_extras").firstOrNull { it.int("id_unidade") == idUnidade }
        val sabores = r.lista("sabores").map { s ->
            produto(s.int("id")) ?: throw Falha(400, "Sabor ${s.int("id")} não encontrado.")
        }
        val obs = r.lista("observacoes")
        val preco = centavos(
            precoComSabores(extra?.dbl("preco_unidade") ?: prod.dbl("preco_venda"), sabores) +
                obs.sumOf { it.dbl("valor") * it.intOu("quantidade", 1) }
        )
        val item = JsonObject().apply {
            addProperty("Id", 0) // the real Id and horapedido are set when it goes on a table
            add("id_produto", prod["Id"])
            addProperty("quantidade", qtd)
            addProperty("preco_venda", preco)
            addProperty("total", centavos(preco * qtd))
            addProperty("horapedido", "")
            add("nome_produto", prod["nome_produto"])
            add("nome_garcom", garcom["nome"])
            addProperty("complemento", r.strOu("saboresTexto").trim().ifBlank { null })
            addProperty("OutrasObservacoes", r.strOu("observacaoManual").trim().ifBlank { null })
            obs.take(10).forEachIndexed { i, o ->
                val n = o.intOu("quantidade", 1)
                addProperty(if (i == 0) "observacao" else "observacao${i + 1}", (if (n > 1) "${n}x " else "") + o.str("texto"))
            }
        }
        return Lancamento(item, extra?.strOu("sigla") ?: prod.strOu("sigla_unidade").ifBlank { "UN" })
    }

    /** Same rules as the app: highest, distinct average or plain average of the flavours, by configuration. */
    private fun precoComSabores(base: Double, sabores: List<JsonObject>): Double {
        if (sabores.isEmpty()) return base
        val c = dados.obj("configuracao")
        fun sim(chave: String) = c.strOu(chave).trim().lowercase() in setOf("s", "sim", "1", "true")
        return when {
            sim("LancaMaiorPrecoSabores") -> sabores.maxOf { it.dbl("preco_venda") }
            sim("LancaPrecoMedioSabores") -> sabores.distinctBy { it.int("Id") }.map { it.dbl("preco_venda") }.average()
            sim("LancaPrecoRealSabores") -> sabores.map { it.dbl("preco_venda") }.average()
            else -> base
        }
    }

    /** Puts the items on the open table with that number, opening one if needed. */
    private fun lancar(numero: String, rotulo: String, novos: List<Lancamento>, garcom: JsonObject): JsonObject {
        val mesa = mesas.firstOrNull { it.str("id_mesa") == numero } ?: JsonObject().apply {
            addProperty("Id", proximoMesaId++)
            addProperty("id_mesa", numero)
            addProperty("horaabertura", agoraLocal("HH:mm:ss"))
            addProperty("status", "Aberta")
            addProperty("nome_cliente", null as String?)
            addProperty("RotuloVenda", null as String?)
            addProperty("ultimoPedido", null as String?)
            addProperty("ultimoPedidoId", 0)
            addProperty("NumeroPessoas", 1)
        }.also {
            mesas += it
            itens[it.int("Id")] = mutableListOf()
        }
        if (rotulo.isNotBlank()) mesa.addProperty("RotuloVenda", rotulo.trim())
        val hora = agoraLocal("HH:mm")
        for (l in novos) {
            l.item.addProperty("Id", proximoItemId++)
            l.item.addProperty("horapedido", hora)
            itens.getValue(mesa.int("Id")) += l.item
            registrarPedido(garcom.int("id"), numero, l.item, l.sigla)
        }
        mesa.addProperty("ultimoPedido", agoraUtc())
        mesa.addProperty("ultimoPedidoId", proximoPedidoId++)
        return mesa
    }

    private fun registrarPedido(idGarcom: Int, numero: String, item: JsonObject, sigla: String) {
        pedidosPorGarcom.getOrPut(idGarcom) { mutableListOf() }.add(0, JsonObject().apply {
            add("Id", item["Id"])
            add("quantidade", item["quantidade"])
            add("nome_produto", item["nome_produto"])
            addProperty("numero_mesa", numero)
            add("hora", item["horapedido"])
            addProperty("unidade", sigla)
            add("subtotal", item["total"])
        })
    }

    /** The table as the app sees it: totals, item count and per-person share computed from its items. */
    private fun visaoMesa(m: JsonObject): JsonObject {
        val lista = itens[m.int("Id")].orEmpty()
        val total = centavos(lista.sumOf { it.dbl("total") })
        val pessoas = m.intOu("NumeroPessoas", 1).coerceAtLeast(1)
        return m.deepCopy().apply {
            addProperty("totalgeral", total)
            addProperty("quantidadeprodutos", lista.size)
            addProperty("NumeroPessoas", pessoas)
            addProperty("TotalPagarPessoa", centavos(total / pessoas))
        }
    }

    private fun visaoProduto(p: JsonObject) = p.deepCopy().apply { remove("id_grupo"); remove("sabor_de") }

    private fun mesaAberta(id: Int) = mesas.firstOrNull { it.int("Id") == id } ?: throw Falha(404, "Mesa não encontrada.")
    private fun produto(id: Int) = lista("produtos").firstOrNull { it.int("Id") == id }
    private fun produtoOu404(id: Int) = produto(id) ?: throw Falha(404, "Produto não encontrado.")
    private fun lista(chave: String) = dados.lista(chave)

    // ---- small helpers ----

    private fun ok(vararg pares: Pair<String, Any?>): Resposta {
        val o = JsonObject().apply { addProperty("ok", true) }
        for ((k, v) in pares) o.add(k, if (v is JsonElement) v else gson.toJsonTree(v))
        return Resposta(200, gson.toJson(o).toByteArray(Charsets.UTF_8))
    }

    private fun erro(status: Int, mensagem: String) = Resposta(
        status,
        gson.toJson(JsonObject().apply { addProperty("ok", false); addProperty("message", mensagem) }).toByteArray(Charsets.UTF_8),
    )

    private fun corpo(t: HttpExchange): JsonObject {
        val texto = t.requestBody.use { String(it.readBytes(), Charsets.UTF_8) }
        return runCatching { JsonParser.parseString(texto).asJsonObject }
            .getOrElse { throw Falha(400, "Corpo da requisição inválido.") }
    }

    private fun consulta(raw: String?): Map<String, String> =
        raw.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
            val kv = it.split('=', limit = 2)
            URLDecoder.decode(kv[0], Charsets.UTF_8) to URLDecoder.decode(kv.getOrElse(1) { "" }, Charsets.UTF_8)
        }

    private fun centavos(v: Double) = Math.round(v * 100) / 100.0
    private fun reais(v: Double) = String.format(Locale("pt", "BR"), "%.2f", v)
    private fun agoraLocal(padrao: String) = LocalDateTime.now().format(DateTimeFormatter.ofPattern(padrao))
    private fun agoraUtc() = LocalDateTime.now(ZoneOffset.UTC).format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss"))

    private fun JsonObject.campo(k: String): JsonElement =
        get(k)?.takeUnless { it.isJsonNull } ?: throw Falha(400, "Campo obrigatório ausente: $k.")
    private fun JsonObject.int(k: String) = campo(k).asInt
    private fun JsonObject.dbl(k: String) = campo(k).asDouble
    private fun JsonObject.str(k: String): String = campo(k).asString
    private fun JsonObject.obj(k: String): JsonObject = campo(k).asJsonObject
    private fun JsonObject.intOu(k: String, padrao: Int) = get(k)?.takeUnless { it.isJsonNull }?.asInt ?: padrao
    private fun JsonObject.strOu(k: String): String = get(k)?.takeUnless { it.isJsonNull }?.asString.orEmpty()
    private fun JsonObject.lista(k: String): List<JsonObject> =
        (get(k)?.takeUnless { it.isJsonNull } as? JsonArray)?.map { it.asJsonObject }.orEmpty()
}
