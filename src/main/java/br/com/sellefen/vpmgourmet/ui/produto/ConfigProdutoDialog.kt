package br.com.sellefen.vpmgourmet.ui.produto

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import br.com.sellefen.vpmgourmet.data.ApiClient
import br.com.sellefen.vpmgourmet.data.ImagemCarregador
import br.com.sellefen.vpmgourmet.data.SessionManager
import br.com.sellefen.vpmgourmet.data.corpoOuErro
import br.com.sellefen.vpmgourmet.data.models.Configuracao
import br.com.sellefen.vpmgourmet.data.models.ObservacaoDisponivel
import br.com.sellefen.vpmgourmet.data.models.Produto
import br.com.sellefen.vpmgourmet.data.models.isTruthyDb
import br.com.sellefen.vpmgourmet.ui.cart.ItemCarrinhoLocal
import br.com.sellefen.vpmgourmet.ui.comum.BarraBotoesModal
import br.com.sellefen.vpmgourmet.ui.comum.ModalInferior
import br.com.sellefen.vpmgourmet.ui.theme.VpmCores
import org.koin.compose.koinInject

/**
 * Bottom-sheet for configuring a product before it goes into the cart. When itemExistente is
 * given, its quantity, unit, flavors and notes pre-fill the form. Confirming only calls
 * onConfirmar with the built item; the sheet does not dismiss itself.
 */
@Composable
fun ConfigProdutoDialog(
    produto: Produto,
    quantidadeInicial: Int,
    onDismiss: () -> Unit,
    onConfirmar: (ItemCarrinhoLocal) -> Unit,
    itemExistente: ItemCarrinhoLocal? = null
) {
    val api: ApiClient = koinInject()
    val sessao: SessionManager = koinInject()
    val imagens: ImagemCarregador = koinInject()

    var quantidade by remember {
        // Quantity is a Double because weighable items share the field. For a new item,
        // quantidadeInicial is raised to at least 1, so 0 becomes 1.0.
        mutableStateOf(itemExistente?.quantidade ?: quantidadeInicial.coerceAtLeast(1).toDouble())
    }
    var pesoTexto by remember {
        // String.format uses the default locale, so under pt-BR 1.25 becomes "1,250". The comma is
        // turned back into a dot before parsing at the pesoValido line.
        mutableStateOf(if (produto.ehPesavel && itemExistente != null) String.format("%.3f", itemExistente.quantidade) else "")
    }
    // Pre-selects the unit the existing item used, otherwise the first extra unit. It stays null
    // when unidadesExtras is empty.
    var unidadeSelecionada by remember {
        mutableStateOf(
            produto.unidadesExtras.firstOrNull {
                it.idUnidade == itemExistente?.idUnidadeEscolhida
            } ?: produto.unidadesExtras.firstOrNull()
        )
    }
    // fotoIndice começa em 1
    var fotoIndice by remember { mutableStateOf(1) }
    var sabores by remember { mutableStateOf(itemExistente?.sabores ?: emptyList()) }
    var saboresDisponiveis by remember { mutableStateOf<List<Produto>>(emptyList()) }
    var observacoesDisponiveis by remember { mutableStateOf<List<ObservacaoDisponivel>>(emptyList()) }
    var observacoesSelecionadas by remember { mutableStateOf(itemExistente?.observacoes ?: emptyList()) }
    var observacaoManual by remember { mutableStateOf(itemExistente?.observacaoManual ?: "") }
    var configuracao by remember { mutableStateOf<Configuracao?>(null) }
    var obsObrigatoria by remember { mutableStateOf(false) }

    var mostrarSabores by remember { mutableStateOf(false) }
    var mostrarObs by remember { mutableStateOf(false) }
    var carregando by remember { mutableStateOf(true) }
    var erro by remember { mutableStateOf<String?>(null) }
    var jaAbriuSaboresAuto by remember { mutableStateOf(false) }

    // Carrega configuração, observações e sabores; chave no produto.id
    LaunchedEffect(produto.id) {
        carregando = true
        erro = null
        try {
            // The configuration is fetched first. If this call throws, the observation and flavor
            // requests are skipped and only erro is set. cfg itself may be null.
            val cfg = api.service().buscarConfiguracao(sessao.idEmpresa).corpoOuErro().configuracao
            configuracao = cfg
            // Without temObservacao no observations are loaded, and obsObrigatoria stays false.
            if (produto.temObservacao) {
                val obs = api.service().listarObservacoes(produto.id, sessao.idEmpresa).corpoOuErro()
                observacoesDisponiveis = obs.observacoes
                // obriga seleção se EXISTE observação E a config pede força + agrupamento
                obsObrigatoria = cfg?.forcaSelecaoObservacao.isTruthyDb() &&
                    cfg?.mostraObservacaoPorGrupo.isTruthyDb() &&
                    obs.observacoes.isNotEmpty()
            }
            if (produto.ehPizza) {
                val r = api.service().listarSabores(sessao.idEmpresa, produto.id).corpoOuErro()
                saboresDisponiveis = r.produtos
            }
        } catch (e: Exception) {
            erro = e.message ?: "Erro ao carregar produto."
        } finally {
            // This runs after both success and failure, so the flavor sheet can open even when
            // loading failed.
            carregando = false
            // após carregar, se for pizza e ainda não tiver sabores, abre o modal de sabores automaticamente
            if (produto.ehPizza && sabores.isEmpty() && !jaAbriuSaboresAuto) {
                // The flag stays true for the life of this composable. A rerun of the effect for
                // another produto.id will not reopen the flavor sheet automatically.
                jaAbriuSaboresAuto = true
                mostrarSabores = true
            }
        }
    }

    // Preço unitário a partir do preço-base do produto + sabores, observações e configuração.
    val produtoParaPreco = if (produto.temMultiplasUnidades && unidadeSelecionada != null) {
        // Se o produto tem opção de unidade, o preço base TEM que usar o preço da unidade escolhida!
        produto.copy(precoBase = unidadeSelecionada!!.precoUnidade)
    } else {
        produto
    }
    // Recomputed on every recomposition, so changing the unit, flavors or observations updates the
    // price at once.
    val precoUnitario = precoUnitarioComTudo(produtoParaPreco, sabores, observacoesSelecionadas, configuracao)

    // Accepts either separator: "1,5" and "1.5" both parse to 1.5. Blank or non-numeric text gives
    // null.
    val pesoValido = pesoTexto.replace(",", ".").toDoubleOrNull()
    // Each clause applies only when the product has that trait. Examples are pizza needing a
    // flavor, weighable needing a positive weight, and multi-unit needing a chosen unit.
    val podeConfirmar = !carregando &&
        (!produto.ehPizza || sabores.isNotEmpty()) &&
        (!obsObrigatoria || observacoesSelecionadas.isNotEmpty()) &&
        (!produto.ehPesavel || (pesoValido != null && pesoValido > 0)) &&
        (!produto.temMultiplasUnidades || unidadeSelecionada != null)

    ModalInferior(onDismiss = onDismiss, titulo = produto.nome) {
        if (carregando) {
            CircularProgressIndicator(color = VpmCores.Green)
        } else {
            erro?.let { Text(it, color = VpmCores.Red); Spacer(Modifier.height(8.dp)) }

            // Galeria de fotos
            if (produto.nFotos > 0) {
                CarrosselFoto(produto.id, produto.nFotos, fotoIndice, imagens) { fotoIndice = it }
                Spacer(Modifier.height(12.dp))
            }

            // Opção de Unidade
            if (produto.temMultiplasUnidades) {
                Text("Unidade", color = VpmCores.Texto, fontWeight = FontWeight.Bold)
                Row(
                    modifier = Modifier.padding(top = 6.dp),
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    produto.unidadesExtras.forEach { unidade ->
                        val selecionada = unidadeSelecionada?.idUnidade == unidade.idUnidade
                        SeletorUnidade(
                            unidade = unidade,
                            selecionada = selecionada
                        ) {
                            unidadeSelecionada = unidade
                        }
                    }
                }
                Spacer(Modifier.height(14.dp))
            }

            // Quantidade / Peso
            if (produto.ehPesavel) {
                Text("Peso (kg)", color = VpmCores.Texto, fontWeight = FontWeight.Bold)
                OutlinedTextField(
                    value = pesoTexto,
                    onValueChange = { pesoTexto = it },
                    modifier = Modifier.fillMaxWidth().padding(top = 6.dp),
                    placeholder = { Text("0,000") },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal)
                )
            } else {
                Text("Quantidade", color = VpmCores.Texto, fontWeight = FontWeight.Bold)
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Units have a floor of 1 and no upper limit.
                    BotaoQuadrado("−", VpmCores.Red) { if (quantidade > 1) quantidade -= 1 }
                    Text(
                        text = quantidade.toInt().toString(),
                        modifier = Modifier.padding(horizontal = 18.dp),
                        color = VpmCores.Texto, fontSize = 18.sp, fontWeight = FontWeight.Bold
                    )
                    BotaoQuadrado("+", VpmCores.Green) { quantidade += 1 }
                }
            }

            // Sabores / Complementos (Pizzas)
            if (produto.ehPizza) {
                Spacer(Modifier.height(14.dp))
                Text("Sabores / Complementos", color = VpmCores.Texto, fontWeight = FontWeight.Bold)
                Spacer(Modifier.height(6.dp))
                BotaoSecundarioLaranja("Escolher sabores (${sabores.size}/${produto.maxPartes})") {
                    mostrarSabores = true
                }
                if (sabores.isEmpty()) {
                    Text(
                        "Selecione até ${produto.maxPartes} sabor(es)",
                        modifier = Modifier.padding(top = 6.dp),
                        color = VpmCores.Muted, fontSize = 12.sp
                    )
                } else {
                    PreviewSabores(sabores) { alvo ->
                        sabores = removerUmaOcorrencia(sabores, alvo)
                    }
                }
            }

            // Observações / Adicionais
            if (observacoesDisponiveis.isNotEmpty()) {
                Spacer(Modifier.height(14.dp))
                Row(verticalAlignment = Alignment.Top) {
                    Text("Observações", color = VpmCores.Texto, fontWeight = FontWeight.Bold)
                    if (obsObrigatoria) Text(" *", color = VpmCores.Red, fontWeight = FontWeight.Bold)
                }
                Spacer(Modifier.height(6.dp))
                BotaoSecundarioLaranja("Adicionais / Observações (${observacoesSelecionadas.size})") {
                    mostrarObs = true
                }
                PreviewObservacoes(observacoesSelecionadas) { alvo ->
                    observacoesSelecionadas = observacoesSelecionadas.filter { it.id != alvo.id }
                }
            }

            // Observação manual
            Spacer(Modifier.height(14.dp))
            Text("Observação escrita", color = VpmCores.Texto, fontWeight = FontWeight.Bold)
            OutlinedTextField(
                value = observacaoManual,
                onValueChange = { observacaoManual = it },
                modifier = Modifier.fillMaxWidth().padding(top = 6.dp),
                placeholder = { Text("Digite uma observação") }
            )

            // Total
            Spacer(Modifier.height(14.dp))
            // An invalid weight counts as 0.0, so the total shows 0.00 instead of failing. For
            // example, a unit price of 30.0 with weight "1,5" gives 45.00.
            val quantidadeFinal = if (produto.ehPesavel) pesoValido ?: 0.0 else quantidade
            val total = precoUnitario * quantidadeFinal
            Text("Total: R$ ${String.format("%.2f", total)}", color = VpmCores.GreenDark, fontSize = 17.sp, fontWeight = FontWeight.Bold)

            BarraBotoesModal(
                cancelar = "Cancelar",
                confirmar = "Adicionar",
                confirmarAtivo = podeConfirmar,
                onCancel = onDismiss,
                onConfirm = {
                    val qFinal = if (produto.ehPesavel) pesoValido ?: 0.0 else quantidade
                    val unidadeId = unidadeSelecionada?.idUnidade ?: produto.idUnidade
                    val unidadeSigla = unidadeSelecionada?.sigla ?: produto.siglaUnidade

                    onConfirmar(
                        ItemCarrinhoLocal(
                            produto = produto,
                            quantidade = qFinal,
                            precoUnitario = precoUnitario,
                            idUnidadeEscolhida = unidadeId,
                            siglaUnidadeEscolhida = unidadeSigla,
                            sabores = sabores,
                            textoSabores = montarSaboresTexto(sabores),
                            observacoes = observacoesSelecionadas,
                            observacaoManual = observacaoManual.trim()
                        )
                    )
                }
            )
        }
    }

    // Closing either sub-sheet without confirming leaves the current selection untouched. Only
    // onConfirmar replaces it.
    if (mostrarSabores) {
        SaboresDialog(
            disponiveis = saboresDisponiveis,
            maxPartes = produto.maxPartes,
            selecionados = sabores,
            onConfirmar = { novos -> sabores = novos; mostrarSabores = false },
            onDismiss = { mostrarSabores = false }
        )
    }
    if (mostrarObs) {
        ObservacoesDialog(
            disponiveis = observacoesDisponiveis,
            selecionadas = observacoesSelecionadas,
            onConfirmar = { novas -> observacoesSelecionadas = novas; mostrarObs = false },
            onDismiss = { mostrarObs = false }
        )
    }
}
