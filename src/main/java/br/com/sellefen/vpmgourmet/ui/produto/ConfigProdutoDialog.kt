/*
 * Shows a bottom modal that configures one product before it goes to the cart, either as a new
 * line or by editing an existing cart item. ConfigProdutoDialog loads the company configuration
 * first, then the product's observations and pizza flavours. It recomputes the unit price and
 * total from its own state on every recomposition. Two nested modals, SaboresDialog and
 * ObservacoesDialog, work on a private copy of the flavour or observation list and hand it back
 * only on OK, where the main dialog replaces its state. On Adicionar the choices are packed into
 * an ItemCarrinhoLocal for onConfirmar, and this function sets no state that closes itself.
 */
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
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.IconButton
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextAlign
import br.com.sellefen.vpmgourmet.data.models.UnidadeExtra
import coil.compose.AsyncImage
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.ui.graphics.Color
import br.com.sellefen.vpmgourmet.data.models.ObservacaoSelecionada

/**
 * When itemExistente is given, it seeds the quantity, weight text, unit, flavours, observations
 * and manual note, so an existing cart line can be edited. Otherwise quantidadeInicial seeds the
 * count and everything else starts empty.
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

    // remember has no keys here, so this and the following initial values are computed once, when
    // the dialog enters composition. A different produto or itemExistente passed later does not
    // reset them. A quantidadeInicial of 0 or below becomes 1.0.
    var quantidade by remember {
        mutableStateOf(itemExistente?.quantidade ?: quantidadeInicial.coerceAtLeast(1).toDouble())
    }
    var pesoTexto by remember {
        // For a weighable product being edited, the stored quantity is the weight, formatted with
        // three decimals in the default locale. For example, 1.25 becomes 1,250 or 1.250, and
        // pesoValido accepts both separators.
        mutableStateOf(if (produto.ehPesavel && itemExistente != null) String.format("%.3f", itemExistente.quantidade) else "")
    }
    // Restores the unit the existing item had chosen, falling back to the first extra unit. It
    // stays null when the product has no extra units, and both the price and the unit fallback on
    // confirm handle that case.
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
    // Stays null until the configuration loads, and also when that load fails. It is passed into
    // the price calculation as it is.
    var configuracao by remember { mutableStateOf<Configuracao?>(null) }
    // Only the load sets this, so a product without temObservacao never requires an observation.
    var obsObrigatoria by remember { mutableStateOf(false) }

    var mostrarSabores by remember { mutableStateOf(false) }
    var mostrarObs by remember { mutableStateOf(false) }
    // Starts true, so the first frame shows the spinner and Adicionar stays disabled until the
    // load finishes.
    var carregando by remember { mutableStateOf(true) }
    var erro by remember { mutableStateOf<String?>(null) }
    // Makes the flavour modal open automatically at most once for this dialog, even if the effect
    // runs again for another produto.id.
    var jaAbriuSaboresAuto by remember { mutableStateOf(false) }

    // Carrega configuração, observações e sabores; chave no produto.id
    LaunchedEffect(produto.id) {
        carregando = true
        erro = null
        // The three requests run in sequence, and the first exception skips the ones after it. For
        // example, a failed configuration request leaves both the observation and flavour lists
        // empty.
        try {
            val cfg = api.service().buscarConfiguracao(sessao.idEmpresa).corpoOuErro().configuracao
            configuracao = cfg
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
            // A failure only records the message. The form is still shown below it with whatever
            // lists did load.
            erro = e.message ?: "Erro ao carregar produto."
        } finally {
            // This runs on success and failure alike, so the spinner always stops. A pizza still
            // gets its flavour modal, which then shows its empty-list message if the flavours did
            // not load.
            carregando = false
            // após carregar, se for pizza e ainda não tiver sabores, abre o modal de sabores automaticamente
            if (produto.ehPizza && sabores.isEmpty() && !jaAbriuSaboresAuto) {
                jaAbriuSaboresAuto = true
                mostrarSabores = true
            }
        }
    }

    // Preço unitário a partir do preço-base do produto + sabores, observações e configuração.
    val produtoParaPreco = if (produto.temMultiplasUnidades && unidadeSelecionada != null) {
        // Se o produto tem opção de unidade, o preço base TEM que usar o preço da unidade escolhida!
        produto.copy(precoVenda = unidadeSelecionada!!.precoUnidade)
    } else {
        produto
    }
    // The unit's price replaces precoVenda before flavours, observations and configuration are
    // applied, so switching unit changes the base price. For example, choosing a unit priced 8.00
    // makes 8.00 the base.
    val precoUnitario = precoUnitarioComTudo(produtoParaPreco, sabores, observacoesSelecionadas, configuracao)

    // Commas become dots, so 1,5 and 1.5 both parse to 1.5, and blank or malformed text gives
    // null. Text with both separators, such as 1.234,5, becomes 1.234.5 and is rejected.
    val pesoValido = pesoTexto.replace(",", ".").toDoubleOrNull()
    // Each clause binds only for its product kind: a pizza needs at least one flavour, a required
    // observation needs one selected, a weighable product needs a weight above zero, and a
    // multi-unit product needs a chosen unit. All of them also require the load to have finished.
    val podeConfirmar = !carregando &&
        (!produto.ehPizza || sabores.isNotEmpty()) &&
        (!obsObrigatoria || observacoesSelecionadas.isNotEmpty()) &&
        (!produto.ehPesavel || (pesoValido != null && pesoValido > 0)) &&
        (!produto.temMultiplasUnidades || unidadeSelecionada != null)

    ModalInferior(onDismiss = onDismiss, titulo = produto.nome) {
        if (carregando) {
            CircularProgressIndicator(color = VpmCores.green)
        } else {
            // A load error is shown above the form rather than replacing it.
            erro?.let { Text(it, color = VpmCores.red); Spacer(Modifier.height(8.dp)) }

            // Galeria de fotos
            if (produto.nFotos > 0) {
                // fotoIndice lives in this dialog, so the carousel only reports the new index and
                // this lambda stores it.
                CarrosselFoto(produto.id, produto.nFotos, fotoIndice, imagens) { fotoIndice = it }
                Spacer(Modifier.height(12.dp))
            }

            // Opção de Unidade
            if (produto.temMultiplasUnidades) {
                Text("Unidade", color = VpmCores.texto, fontWeight = FontWeight.Bold)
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
                Text("Peso (kg)", color = VpmCores.texto, fontWeight = FontWeight.Bold)
                // The text is kept exactly as typed and is parsed into pesoValido again on every
                // recomposition.
                OutlinedTextField(
                    value = pesoTexto,
                    onValueChange = { pesoTexto = it },
                    modifier = Modifier.fillMaxWidth().padding(top = 6.dp),
                    placeholder = { Text("0,000") },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal)
                )
            } else {
                Text("Quantidade", color = VpmCores.texto, fontWeight = FontWeight.Bold)
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The count never drops below 1 and has no upper bound. It is held as a Double
                    // and shown truncated by toInt.
                    BotaoQuadrado("−", VpmCores.red) { if (quantidade > 1) quantidade -= 1 }
                    Text(
                        text = quantidade.toInt().toString(),
                        modifier = Modifier.padding(horizontal = 18.dp),
                        color = VpmCores.texto, fontSize = 18.sp, fontWeight = FontWeight.Bold
                    )
                    BotaoQuadrado("+", VpmCores.green) { quantidade += 1 }
                }
            }

            // Sabores / Complementos (Pizzas)
            if (produto.ehPizza) {
                Spacer(Modifier.height(14.dp))
                Text("Sabores / Complementos", color = VpmCores.texto, fontWeight = FontWeight.Bold)
                Spacer(Modifier.height(6.dp))
                BotaoSecundarioLaranja("Escolher sabores (${sabores.size}/${produto.maxPartes})") {
                    mostrarSabores = true
                }
                if (sabores.isEmpty()) {
                    Text(
                        "Selecione até ${produto.maxPartes} sabor(es)",
                        modifier = Modifier.padding(top = 6.dp),
                        color = VpmCores.muted, fontSize = 12.sp
                    )
                } else {
                    // Removing from the preview drops one part of that flavour, so 2x A becomes 1x
                    // A.
                    PreviewSabores(sabores) { alvo ->
                        sabores = removerUmaOcorrencia(sabores, alvo)
                    }
                }
            }

            // Observações / Adicionais
            if (observacoesDisponiveis.isNotEmpty()) {
                Spacer(Modifier.height(14.dp))
                Row(verticalAlignment = Alignment.Top) {
                    Text("Observações", color = VpmCores.texto, fontWeight = FontWeight.Bold)
                    if (obsObrigatoria) Text(" *", color = VpmCores.red, fontWeight = FontWeight.Bold)
                }
                Spacer(Modifier.height(6.dp))
                BotaoSecundarioLaranja("Adicionais / Observações (${observacoesSelecionadas.size})") {
                    mostrarObs = true
                }
                // Unlike flavours, removing an observation here drops the whole entry with all its
                // units.
                PreviewObservacoes(observacoesSelecionadas) { alvo ->
                    observacoesSelecionadas = observacoesSelecionadas.filter { it.id != alvo.id }
                }
            }

            // Observação manual
            Spacer(Modifier.height(14.dp))
            Text("Observação escrita", color = VpmCores.texto, fontWeight = FontWeight.Bold)
            OutlinedTextField(
                value = observacaoManual,
                onValueChange = { observacaoManual = it },
                modifier = Modifier.fillMaxWidth().padding(top = 6.dp),
                placeholder = { Text("Digite uma observação") }
            )

            // Total
            Spacer(Modifier.height(14.dp))
            // A weighable product without a valid weight totals 0.0. Otherwise the count is used.
            // For example, a unit price of 20.00 with weight text 0,750 gives a total of 15.00.
            val quantidadeFinal = if (produto.ehPesavel) pesoValido ?: 0.0 else quantidade
            val total = precoUnitario * quantidadeFinal
            Text("Total: R$ ${String.format("%.2f", total)}", color = VpmCores.greenDark, fontSize = 17.sp, fontWeight = FontWeight.Bold)

            BarraBotoesModal(
                textoEsquerda = "Cancelar",
                textoDireita = "Adicionar",
                habilitaDireita = podeConfirmar,
                onEsquerda = onDismiss,
                onDireita = {
                    val unidadeId = unidadeSelecionada?.idUnidade ?: produto.idUnidade
                    val unidadeSigla = unidadeSelecionada?.sigla ?: produto.siglaUnidade

                    onConfirmar(
                        ItemCarrinhoLocal(
                            produto = produto,
                            quantidade = quantidadeFinal,
                            precoUnitario = precoUnitario,
                            idUnidadeEscolhida = unidadeId,
                            siglaUnidadeEscolhida = unidadeSigla,
                            sabores = sabores,
                            saboresTexto = montarSaboresTexto(sabores),
                            observacoes = observacoesSelecionadas,
                            observacaoManual = observacaoManual.trim()
                        )
                    )
                }
            )
        }
    }

    // The nested modals are composed after the main one while their flag is true. Leaving
    // composition discards their temporary lists, so each opening starts from the current
    // selection.
    if (mostrarSabores) {
        SaboresDialog(
            disponiveis = saboresDisponiveis,
            maxPartes = produto.maxPartes,
            selecionadosIniciais = sabores,
            onConfirmar = { novos -> sabores = novos; mostrarSabores = false },
            onCancelar = { mostrarSabores = false }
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

/**
 * Lets the user build a pizza out of parts, where the list may hold the same flavour several
 * times, once per part. Only OK returns the list, while Voltar and dismiss discard it.
 */
@Composable
private fun SaboresDialog(
    disponiveis: List<Produto>,
    maxPartes: Int,
    selecionadosIniciais: List<Produto>,
    onConfirmar: (List<Produto>) -> Unit,
    onCancelar: () -> Unit
) {
    // temp is seeded once from selecionadosIniciais, and every tap and removal edits only this
    // copy.
    val temp = remember { mutableStateOf(selecionadosIniciais) }
    val aviso = remember { mutableStateOf<String?>(null) }

    ModalInferior(titulo = "Monte os sabores", onDismiss = onCancelar) {
        Text(
            "${temp.value.size}/$maxPartes partes selecionadas — toque de novo pra somar mais parte do mesmo sabor",
            color = VpmCores.muted, fontSize = 12.sp
        )
        Spacer(Modifier.height(8.dp))
        if (disponiveis.isEmpty()) {
            Text("Nenhum sabor encontrado para este produto.", color = VpmCores.muted)
        } else {
            Column(
                verticalArrangement = Arrangement.spacedBy(6.dp)
            ) {
                disponiveis.forEach { sabor ->
                    // Cada toque soma mais uma parte do mesmo sabor, até o limite de partes.
                    val qtd = temp.value.count { it.id == sabor.id }
                    OpcaoSelecionavel(
                        titulo = sabor.nome,
                        valor = "$qtd/$maxPartes",
                        selecionado = qtd > 0,
                        destacarLaranja = sabor.ehPizza
                    ) {
                        // The limit counts all parts of all flavours. With maxPartes 2, tapping A
                        // twice gives [A, A], and a third tap on any flavour shows the warning
                        // instead of adding. With maxPartes 0, every tap warns.
                        if (temp.value.size >= maxPartes) {
                            aviso.value = "Máximo de $maxPartes partes."
                        } else {
                            // The warning is cleared only by a successful add. Removing a part in
                            // the preview leaves it on screen.
                            aviso.value = null
                            temp.value = temp.value + sabor
                        }
                    }
                }
            }
        }
        aviso.value?.let {
            Text(it, color = VpmCores.red, fontSize = 12.sp, modifier = Modifier.padding(top = 6.dp))
        }

        Spacer(Modifier.height(10.dp))
        Text("Sabores selecionados", color = VpmCores.texto, fontWeight = FontWeight.Bold)
        // Removing here drops one part, which frees room for another tap under the limit.
        PreviewSabores(temp.value) { alvo ->
        temp.value = removerUmaOcorrencia(temp.value, alvo) }
        BarraBotoesModal(
            textoEsquerda = "Voltar", textoDireita = "OK",
            onEsquerda = onCancelar,
            onDireita = { onConfirmar(temp.value) }
        )
    }
}

/**
 * Lets the user pick observations or paid add-ons, each kept once in the list with a per-entry
 * quantity that grows on each tap.
 */
@Composable
private fun ObservacoesDialog(
    disponiveis: List<ObservacaoDisponivel>,
    selecionadas: List<ObservacaoSelecionada>,
    onConfirmar: (List<ObservacaoSelecionada>) -> Unit,
    onDismiss: () -> Unit
) {
    // Como em SaboresDialog: nada chega ao chamador até o OK.
    val temp = remember { mutableStateOf(selecionadas) }

    ModalInferior(titulo = "Adicionais / Observações", onDismiss = onDismiss) {
        Text("Toque de novo pra somar mais uma unidade", color = VpmCores.muted, fontSize = 12.sp)
        Spacer(Modifier.height(8.dp))
        Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
            disponiveis.forEach { obs ->
                val qtd = temp.value.firstOrNull { it.id == obs.id }?.quantidade ?: 0
                // Only a positive price is shown. A free observation shows just its count.
                val preco = if (obs.valor > 0) " · R$ %.2f".format(obs.valor) else ""
                OpcaoSelecionavel(
                    titulo = obs.observacao,
                    valor = "${qtd}x$preco",
                    selecionado = qtd > 0,
                    destacarLaranja = false
                ) {
                    // The first tap appends a new entry with the constructor's default quantity.
                    // Later taps set the quantity to the current one plus one, with no upper
                    // limit.
                    temp.value = if (qtd == 0) {
                        temp.value + ObservacaoSelecionada(obs.id, obs.observacao, obs.valor)
                    } else {
                        temp.value.map { if (it.id == obs.id) it.copy(quantidade = qtd + 1) else it }
                    }
                }
            }
        }

        Spacer(Modifier.height(10.dp))
        Text("Selecionadas", color = VpmCores.texto, fontWeight = FontWeight.Bold)
        // Removing drops the whole entry with that id, whatever its quantity.
        PreviewObservacoes(temp.value) { alvo -> temp.value = temp.value.filter { it.id != alvo.id } }
        BarraBotoesModal(
            textoEsquerda = "Voltar", textoDireita = "OK",
            onEsquerda = onDismiss,
            onDireita = { onConfirmar(temp.value) }
        )
    }
}

// Photo indices are 1-based: valid values run from 1 to nFotos.
@Composable
private fun CarrosselFoto(
    produtoId: Int,
    nFotos: Int,
    indiceAtual: Int,
    imagemCarregador: ImagemCarregador,
    onMudarIndice: (Int) -> Unit,
) {
    // The arrows and the counter appear only when there is more than one photo, and each arrow
    // ignores taps at its end.
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically
    ) {
        if (nFotos > 1) {
            IconButton(onClick = { if (indiceAtual > 1) onMudarIndice(indiceAtual - 1) }) { Text("◀") }
        }
        // The URL is built from the product id and the current index. The loader comes from the
        // same ImagemCarregador, and the height is fixed at 160 dp.
        AsyncImage(
            model = imagemCarregador.urlFoto(produtoId, indiceAtual),
            contentDescription = null,
            imageLoader = imagemCarregador.imageLoader,
            modifier = Modifier.height(160.dp).clip(RoundedCornerShape(12.dp))
        )
        if (nFotos > 1) {
            IconButton(onClick = { if (indiceAtual < nFotos) onMudarIndice(indiceAtual + 1) }) { Text("▶") }
        }
    }
    if (nFotos > 1) Text("$indiceAtual/$nFotos", Modifier.fillMaxWidth(), textAlign = TextAlign.Center, color = VpmCores.muted, fontSize = 12.sp)
}

/**
 * Draws one tappable unit chip showing its sigla and price with two decimals. Its background and
 * border switch to the green style when selected.
 */
@Composable
private fun SeletorUnidade(unidade: UnidadeExtra, selecionada: Boolean, onClick: () -> Unit) {
    Row(
        Modifier
            .clip(RoundedCornerShape(10.dp))
            .background(if (selecionada) VpmCores.selectedBg else VpmCores.card)
            .border(1.dp, if (selecionada) VpmCores.green else VpmCores.linha, RoundedCornerShape(10.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 8.dp),
        verticalAlignment = Alignment.Top
    ) {
        Text("${unidade.sigla} · R$ ${"%.2f".format(unidade.precoUnidade)}", color = VpmCores.texto, fontSize = 13.sp, fontWeight = FontWeight.Bold)
    }
}

/**
 * Draws one tappable option row with its title on the left and valor on the right. Selection takes
 * precedence over the orange highlight for the border and background, while the text colour and
 * weight depend only on destacarLaranja.
 */
@Composable
private fun OpcaoSelecionavel(
    titulo: String,
    valor: String,
    selecionado: Boolean,
    destacarLaranja: Boolean,
    onClick: () -> Unit
) {
    val corBorda = when {
        selecionado -> VpmCores.green
        destacarLaranja -> VpmCores.orange
        else -> VpmCores.linha
    }

    val corFundo = when {
        selecionado -> VpmCores.selectedBg
        destacarLaranja -> VpmCores.warningBg
        else -> VpmCores.card
    }

    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(corFundo)
            .border(1.dp, corBorda, RoundedCornerShape(12.dp))
            .clickable(onClick = onClick)
            .padding(10.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        val peso = if (destacarLaranja) FontWeight.Bold else FontWeight.Normal
        val cor = if (destacarLaranja) VpmCores.orange else VpmCores.texto

        // weight(1f) lets the title take the spare width, so the value stays at the right edge.
        Text(
            text = titulo,
            color = cor,
            fontWeight = peso,
            modifier = Modifier.weight(1f)
        )
        Text(
            text = valor,
            color = VpmCores.greenDark,
            fontWeight = FontWeight.Bold
        )
    }
}

/**
 * Shows the flavour list as one row per flavour id, keeping the order in which each flavour first
 * appears. For example, [A, B, A] gives the rows 2x A and 1x B, and removing A leaves [B, A].
 */
@Composable
private fun PreviewSabores(
    sabores: List<Produto>,
    onRemoverUm: (Produto) -> Unit
) {
    // Groups identical flavours by id so each shows once with its count
    val agrupados: Map<Int, List<Produto>> = sabores.groupBy { it.id }
    Column(modifier = Modifier.padding(top = 6.dp)) {
        agrupados.values.forEach { lista ->
            val p = lista.first()
            val qt = lista.size
            LinhaPreview(
                texto = "${qt}x ${p.nome}",
                valor = null,
                onRemover = { onRemoverUm(p) }
            )
        }
    }
}

// Lists the selected observations, one row each.
@Composable
private fun PreviewObservacoes(
    observacoes: List<ObservacaoSelecionada>,
    onRemover: (ObservacaoSelecionada) -> Unit
) {
    Column(
        modifier = Modifier.padding(top = 6.dp)
    ) {
        observacoes.forEach { obs ->
            LinhaPreview(
                texto = obs.texto,
                valor = if (obs.valor > 0) obs.valor * obs.quantidade else null,
                onRemover = { onRemover(obs) }
            )
        }
    }
}

// One observation row with its total price, if any, and a remove button.
@Composable
private fun LinhaPreview(texto: String, valor: Double?, onRemover: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 3.dp)
            .clip(RoundedCornerShape(10.dp))
            .background(VpmCores.card)
            .border(1.dp, VpmCores.linha, RoundedCornerShape(10.dp))
            .padding(horizontal = 10.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(texto, Modifier.weight(1f), color = VpmCores.texto)
        // Flavour rows pass null, so they never show an amount.
        if (valor != null && valor > 0) Text(
            "R$ %.2f".format(valor), color = VpmCores.greenDark, fontWeight = FontWeight.Bold,
            modifier = Modifier.padding(end = 8.dp)
        )
        IconButton(onClick = onRemover) {
            Icon(
                Icons.Default.Close, null, tint = Color.Red,
                modifier = Modifier.size(16.dp)
            )
        }
    }
}

/**
 * Shows a text glyph inside an IconButton, used for the quantity minus and plus.
 */
@Composable
private fun BotaoQuadrado(
    texto: String, cor: Color, onClick: () -> Unit
) {
    IconButton(
        onClick = onClick
    ) {
        Text(
            text = texto, color = cor, fontSize = 26.sp, fontWeight = FontWeight.Bold
        )
    }
}

/**
 * A full-width orange outlined button whose whole area is clickable.
 */
@Composable
private fun BotaoSecundarioLaranja(
    texto: String, onClick: () -> Unit
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(VpmCores.warningBg)
            .border(1.5.dp, VpmCores.orange, RoundedCornerShape(12.dp))
            .clickable(onClick = onClick)
            .padding(12.dp),
        horizontalArrangement = Arrangement.Center
    ) {
        Text(
            text = texto,
            color = VpmCores.orange,
            fontWeight = FontWeight.Bold
        )
    }
}

// Removes only the first product with the same id; returns the list unchanged if none matches.
private fun removerUmaOcorrencia(lista: List<Produto>, alvo: Produto): List<Produto> {
    val index = lista.indexOfFirst { it.id == alvo.id }
    if (index < 0) return lista
    // Copying before removeAt leaves the given list untouched, since it may be the current state
    // value. The caller assigns the returned list to state.
    return lista.toMutableList().apply { removeAt(index) }
}
