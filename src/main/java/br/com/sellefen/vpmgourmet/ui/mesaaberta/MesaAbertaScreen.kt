/*
 * Shows one open table, which MesaAbertaViewModel loads for idMesas, and runs the table actions.
 * The summary, the action buttons and the item list read mesa, itensExibicao, erro and aviso from
 * the view model. Every user action goes through acao, which clears aviso first. Three local flags
 * open bottom modals for the label, the bill split and the printer choice, and each modal passes
 * its input to a view-model call for idMesas. Lançar/Entregar writes the table number and label
 * into the shared CartStore before it navigates away.
 */
package br.com.sellefen.vpmgourmet.ui.mesaaberta

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.RadioButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import br.com.sellefen.vpmgourmet.data.models.Impressora
import br.com.sellefen.vpmgourmet.data.models.ItemMesa
import br.com.sellefen.vpmgourmet.data.models.formatarQuantidade
import br.com.sellefen.vpmgourmet.ui.cart.CartStore
import br.com.sellefen.vpmgourmet.ui.comum.BarraBotoesModal
import br.com.sellefen.vpmgourmet.ui.comum.ModalInferior
import br.com.sellefen.vpmgourmet.ui.theme.VpmCores
import br.com.sellefen.vpmgourmet.ui.theme.cartaoVpm
import org.koin.compose.koinInject
import org.koin.compose.viewmodel.koinViewModel

/**
 * Tela "Mesa Aberta": resumo da mesa, itens lançados e as ações de rótulo, divisão,
 * impressão do resumo e lançar/entregar.
 */
@Composable
fun MesaAbertaScreen(
    idMesas: Int,
    onLancarEntregar: () -> Unit,
    onVoltar: () -> Unit,
    viewModel: MesaAbertaViewModel = koinViewModel(),
) {
    // CartStore comes from Koin and is only written here, inside the Lançar/Entregar action.
    val cartStore = koinInject<CartStore>()
    var mostrarRotulo by remember { mutableStateOf(false) }
    var mostrarDividir by remember { mutableStateOf(false) }
    var mostrarImpressoras by remember { mutableStateOf(false) }

    // Keyed on idMesas, so opening another table reloads the data, while recomposing for the same
    // table does not.
    LaunchedEffect(idMesas) { viewModel.carregar(idMesas) }

    // The notice stays visible until the next action, which clears it first.
    fun acao(bloco: () -> Unit) {
        viewModel.aviso = null
        bloco()
    }

    // mesa is read once per composition. The header, the buttons and the label modal below all use
    // this same value.
    val mesa = viewModel.mesa
    Column(Modifier.fillMaxSize().background(VpmCores.bg)) {
        Row(
            Modifier.fillMaxWidth().background(VpmCores.card).padding(horizontal = 12.dp, vertical = 14.dp),
            verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.SpaceBetween
        ) {
            // Until the table loads, the title reads just "Mesa", without a number.
            Text(if (mesa != null) "Mesa ${mesa.idMesa}" else "Mesa", fontSize = 18.sp, color = VpmCores.texto, fontWeight = FontWeight.Bold)
            Text("← Voltar", Modifier.padding(4.dp).clickable { onVoltar() }, color = VpmCores.muted)
        }

        if (mesa != null) {
            Column(Modifier.fillMaxWidth().background(VpmCores.card).padding(start = 12.dp, end = 12.dp, bottom = 12.dp)) {
                // The label and the opening time appear only when they are present and not blank.
                mesa.rotuloVenda?.takeIf { it.isNotBlank() }?.let { Text(it, color = VpmCores.texto, fontWeight = FontWeight.SemiBold) }
                mesa.horaAbertura?.takeIf { it.isNotBlank() }?.let { Text("Aberta às $it", color = VpmCores.muted, fontSize = 13.sp) }
                Text("R$ %.2f".format(mesa.totalGeral), color = VpmCores.greenDark, fontSize = 20.sp, fontWeight = FontWeight.Bold)
                // The per-person line appears only for two or more people. Its amount is the
                // model's totalPagarPessoa as given; it is not computed here.
                if (mesa.numeroPessoas > 1) {
                    Text("${mesa.numeroPessoas} pessoas: R$ %.2f por pessoa".format(mesa.totalPagarPessoa), color = VpmCores.texto)
                }
            }
            Row(Modifier.fillMaxWidth().padding(start = 12.dp, end = 12.dp, top = 12.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                BotaoAcao("Rótulo", Modifier.weight(1f)) { acao { mostrarRotulo = true } }
                BotaoAcao("Dividir", Modifier.weight(1f)) { acao { mostrarDividir = true } }
                // The printer list is requested again every time this modal is opened.
                BotaoAcao("Imprimir", Modifier.weight(1f)) {
                    acao {
                        viewModel.carregarImpressoras()
                        mostrarImpressoras = true
                    }
                }
            }
            // The suggestion is stored before navigating, so the catalogue and cart already see it.
            Button(
                onClick = {
                    acao {
                        // rotuloVenda may be null, and then the earlier label suggestion is
                        // replaced by null.
                        cartStore.numeroSugerido = mesa.idMesa
                        cartStore.rotuloSugerido = mesa.rotuloVenda
                        onLancarEntregar()
                    }
                },
                modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp),
                colors = ButtonDefaults.buttonColors(containerColor = VpmCores.green, contentColor = Color.White),
            ) { Text("Lançar/Entregar", fontWeight = FontWeight.Bold) }
        }

        // Errors and notices sit above the list, so they show whether or not the table loaded.
        viewModel.erro?.let { Text(it, Modifier.padding(horizontal = 12.dp, vertical = 6.dp), color = VpmCores.red) }
        viewModel.aviso?.let { Text(it, Modifier.padding(horizontal = 12.dp, vertical = 6.dp), color = VpmCores.greenDark) }

        // fillMaxSize takes the height left below the header, the actions and the notices.
        Box(Modifier.fillMaxSize()) {
            when {
                viewModel.carregando -> CircularProgressIndicator(Modifier.align(Alignment.Center))
                // While no table is loaded and nothing is loading, the box stays empty; any error
                // already shows above it.
                mesa == null -> Unit
                viewModel.itensExibicao.isEmpty() -> Text("Nenhum item lançado.", Modifier.align(Alignment.Center), color = VpmCores.muted)
                else -> LazyColumn(contentPadding = PaddingValues(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Removal sends only the product id, not the row. removerUltimaOcorrencia
                    // therefore picks which entry of that product to remove, even when several
                    // rows show the same product.
                    items(viewModel.itensExibicao) { item ->
                        ItemMesaCard(item, onRemover = { acao { viewModel.removerUltimaOcorrencia(idMesas, item.idProduto) } })
                    }
                }
            }
        }
    }

    // A loaded table is required as well, because the field is prefilled from mesa.
    if (mostrarRotulo && mesa != null) {
        // The state lives inside the if, so the field is prefilled again each time the modal opens.
        var texto by remember { mutableStateOf(mesa.rotuloVenda.orEmpty()) }
        ModalInferior(onDismiss = { mostrarRotulo = false }, titulo = "Rótulo da mesa") {
            // The text is sent to salvarRotulo exactly as typed, without trimming, and a blank
            // text is sent as well.
            OutlinedTextField(value = texto, onValueChange = { texto = it }, modifier = Modifier.fillMaxWidth(), label = { Text("Rótulo") }, singleLine = true)
            BarraBotoesModal(
                textoEsquerda = "Cancelar",
                textoDireita = "Salvar",
                onEsquerda = { mostrarRotulo = false },
                onDireita = {
                    viewModel.salvarRotulo(idMesas, texto)
                    mostrarRotulo = false
                },
            )
        }
    }

    if (mostrarDividir) {
        // The field starts empty each time the modal opens, because its state lives inside the if.
        var texto by remember { mutableStateOf("") }
        ModalInferior(onDismiss = { mostrarDividir = false }, titulo = "Dividir conta") {
            OutlinedTextField(
                value = texto,
                onValueChange = { texto = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Número de pessoas") },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                singleLine = true,
            )
            BarraBotoesModal(
                textoEsquerda = "Cancelar",
                textoDireita = "Dividir",
                onEsquerda = { mostrarDividir = false },
                onDireita = {
                    // Invalid text becomes 0, which the view model rejects with its own error.
                    viewModel.dividirConta(idMesas, texto.toIntOrNull() ?: 0)
                    mostrarDividir = false
                },
            )
        }
    }

    if (mostrarImpressoras) {
        // The selection starts as none each time the modal opens, so Imprimir stays disabled until
        // a printer is picked.
        var selecionada by remember { mutableStateOf<Impressora?>(null) }
        ModalInferior(onDismiss = { mostrarImpressoras = false }, titulo = "Imprimir resumo") {
            if (viewModel.impressoras.isEmpty()) Text("Nenhuma impressora encontrada.", color = VpmCores.muted, fontSize = 12.sp)
            // Tapping the row or the radio button selects the printer, and the selected one is
            // found by comparing ids.
            viewModel.impressoras.forEach { impressora ->
                Row(Modifier.fillMaxWidth().clickable { selecionada = impressora }, verticalAlignment = Alignment.CenterVertically) {
                    RadioButton(
                        selected = selecionada?.id == impressora.id,
                        onClick = { selecionada = impressora },
                        colors = RadioButtonDefaults.colors(selectedColor = VpmCores.green),
                    )
                    Text(impressora.nome, color = VpmCores.texto)
                }
            }
            BarraBotoesModal(
                textoEsquerda = "Cancelar",
                textoDireita = "Imprimir",
                habilitaDireita = selecionada != null,
                onEsquerda = { mostrarImpressoras = false },
                onDireita = {
                    selecionada?.let { viewModel.imprimirResumo(idMesas, it.id) }
                    mostrarImpressoras = false
                },
            )
        }
    }
}

/**
 * The caller passes the weight modifier, so the three action buttons share the row equally.
 */
@Composable
private fun BotaoAcao(texto: String, modifier: Modifier, onClick: () -> Unit) {
    Button(
        onClick = onClick,
        modifier = modifier,
        colors = ButtonDefaults.buttonColors(containerColor = VpmCores.surface2, contentColor = VpmCores.texto),
    ) { Text(texto) }
}

/**
 * The first line shows the quantity, the name and the line total. The unit price and the optional
 * detail lines follow.
 */
@Composable
private fun ItemMesaCard(item: ItemMesa, onRemover: () -> Unit) {
    Column(Modifier.fillMaxWidth().cartaoVpm().padding(12.dp)) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text(formatarQuantidade(item.quantidade), Modifier.padding(end = 10.dp), color = VpmCores.texto, fontWeight = FontWeight.Bold)
            Text(item.nomeProduto, Modifier.weight(1f), color = VpmCores.texto, fontWeight = FontWeight.Bold)
            // Amounts use two decimals in the default locale, so 7.5 appears as "R$ 7.50".
            Text("R$ %.2f".format(item.total), color = VpmCores.greenDark, fontWeight = FontWeight.Bold)
        }
        Text("Unitário: R$ %.2f".format(item.precoVenda), color = VpmCores.muted, fontSize = 12.sp)
        // Each detail line appears only when it has content.
        listOfNotNull(item.nomeGarcom, item.horaPedido, item.textoObservacoes, item.complemento, item.outrasObservacoes)
            .filter { it.isNotBlank() }
            .forEach { Text(it, color = VpmCores.muted, fontSize = 12.sp) }
        // The button sits at the end of the card. The screen wraps onRemover in acao, so the
        // notice is cleared before the removal.
        TextButton(onClick = onRemover, modifier = Modifier.align(Alignment.End)) {
            Text("Remover 1", color = VpmCores.red)
        }
    }
}
