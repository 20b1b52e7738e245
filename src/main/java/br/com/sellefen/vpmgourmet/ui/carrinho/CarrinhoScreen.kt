/*
 * Shows the point-of-sale cart: it lists the items held in the view model's cart store, lets the
 * operator change quantities or reopen product configuration, and collects a number and an
 * optional label. From there the order is either sent to a tab through enviarParaComanda or
 * finalized through a bottom payment modal. Finalizing first asks the view model to load payment
 * methods and then opens the modal. The modal adds payment lines until the remaining amount
 * reaches zero, charging card methods through an injected processor before their line is added,
 * and hands the lines to finalizarPdv as PagamentoRequest values. Dialog visibility and the item
 * being edited are screen-local state, while field values, errors and the sending flag live in the
 * view model.
 */
package br.com.sellefen.vpmgourmet.ui.carrinho

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.RadioButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import br.com.sellefen.vpmgourmet.data.models.FormaPagamento
import br.com.sellefen.vpmgourmet.data.models.PagamentoRequest
import br.com.sellefen.vpmgourmet.data.pagamento.ProcessadorPagamentoCartao
import br.com.sellefen.vpmgourmet.data.pagamento.ResultadoCobrancaCartao
import br.com.sellefen.vpmgourmet.data.pagamento.TipoTransacaoCartao
import br.com.sellefen.vpmgourmet.ui.cart.ItemCarrinhoLocal
import br.com.sellefen.vpmgourmet.ui.comum.BarraBotoesModal
import br.com.sellefen.vpmgourmet.ui.comum.ModalInferior
import br.com.sellefen.vpmgourmet.ui.produto.ConfigProdutoDialog
import br.com.sellefen.vpmgourmet.ui.theme.VpmCores
import br.com.sellefen.vpmgourmet.ui.theme.cartaoVpm
import org.koin.compose.viewmodel.koinViewModel
import org.koin.compose.koinInject
import kotlinx.coroutines.launch

@Composable
fun CarrinhoScreen(aoConcluir: () -> Unit, viewModel: CarrinhoViewModel = koinViewModel()) {

    // Estado local da tela: modal de pagamento do PDV e item do carrinho em edicao.
    var mostrarDialogoPdv by remember { mutableStateOf(false) }
    var itemEditando by remember { mutableStateOf<ItemCarrinhoLocal?>(null) }

    // Keyed on concluido, so the effect runs again whenever the flag changes, and aoConcluir is
    // called only while it is true; this includes the first composition if the flag is already
    // true.
    LaunchedEffect(viewModel.concluido) {
        if (viewModel.concluido) aoConcluir()
    }

    Column(
        modifier = Modifier.fillMaxSize().background(VpmCores.bg),
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(VpmCores.card)
                .padding(horizontal = 12.dp, vertical = 14.dp),
        ) {
            Text("Carrinho", fontSize = 18.sp, color = VpmCores.texto, fontWeight = FontWeight.Bold)
        }

        // weight(1f) gives the list all height left over, which keeps the total and buttons fixed
        // at the bottom while items scroll.
        LazyColumn(
            modifier = Modifier.weight(1f),
            contentPadding = PaddingValues(12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // chaveId is the lazy key, so rows keep their identity when an item is replaced or
            // removed, and it must be unique across the cart because duplicate keys make
            // LazyColumn throw. The minus button always sends quantidade - 1 without checking a
            // lower bound, so what happens at one or below is decided by alterarQuantidade.
            items(viewModel.cartStore.itens, key = { it.chaveId }) { item ->
                ItemCarrinhoCard(
                    item = item,
                    onEditar = { itemEditando = item },
                    onAdicionar = { viewModel.cartStore.alterarQuantidade(item.chaveId, item.quantidade + 1) },
                    onRemover = { viewModel.cartStore.alterarQuantidade(item.chaveId, item.quantidade - 1) },
                )
            }
        }

        HorizontalDivider(color = VpmCores.linha)

        Column(modifier = Modifier.background(VpmCores.card).padding(12.dp)) {
            // String.format uses the device's default locale, so the decimal separator follows the
            // device, for example 12,50 on a Brazilian Portuguese device.
            Text("Total: R$ ${"%.2f".format(viewModel.cartStore.totalValor)}", fontSize = 20.sp, color = VpmCores.texto, fontWeight = FontWeight.Bold)

            Spacer(modifier = Modifier.height(8.dp))

            // KeyboardType.Number only chooses the on-screen keyboard; the field does not filter
            // the text, so numero can still hold any characters.
            OutlinedTextField(
                value = viewModel.numero,
                onValueChange = { viewModel.numero = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Número (mesa/senha/comanda)") },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                singleLine = true,
                colors = TextFieldDefaults.colors(focusedContainerColor = VpmCores.card, unfocusedContainerColor = VpmCores.card),
            )

            Spacer(modifier = Modifier.height(6.dp))

            OutlinedTextField(
                value = viewModel.rotulo,
                onValueChange = { viewModel.rotulo = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Rótulo (nome, opcional)") },
                singleLine = true,
                colors = TextFieldDefaults.colors(focusedContainerColor = VpmCores.card, unfocusedContainerColor = VpmCores.card),
            )

            // The error text takes space only when the view model has one; a null error also drops
            // the spacer.
            viewModel.erro?.let { erro ->
                Spacer(modifier = Modifier.height(8.dp))
                Text(erro, color = VpmCores.red)
            }

            Spacer(modifier = Modifier.height(12.dp))

            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Both action buttons are disabled while enviando is true, so a second send or
                // finalize cannot start while one is in flight.
                Button(
                    onClick = { viewModel.enviarParaComanda() },
                    modifier = Modifier.weight(1f),
                    enabled = !viewModel.enviando,
                    colors = ButtonDefaults.buttonColors(containerColor = VpmCores.surface2, contentColor = VpmCores.texto),
                ) { Text("Enviar pra comanda") }

                // The payment methods are requested before the dialog is shown, and the dialog
                // reads viewModel.formas directly. If the list arrives after the dialog opens, the
                // remember keyed on formas inside the dialog resets the selection to the first
                // method.
                Button(
                    onClick = {
                        viewModel.carregarFormasPagamento()
                        mostrarDialogoPdv = true
                    },
                    modifier = Modifier.weight(1f),
                    enabled = !viewModel.enviando,
                    colors = ButtonDefaults.buttonColors(containerColor = VpmCores.green, contentColor = Color.White),
                ) {
                    // Only the finalize button swaps its label for a spinner; the tab button keeps
                    // its text and is only disabled.
                    if (viewModel.enviando) CircularProgressIndicator(modifier = Modifier.height(20.dp), color = Color.White)
                    else Text("Finalizar venda", fontWeight = FontWeight.Bold)
                }
            }
        }
    }

    if (mostrarDialogoPdv) {
        // The dialog is emitted after the main column so it draws over it. On confirm, the flag is
        // cleared before finalizarPdv runs, so the modal closes whatever the outcome of
        // finalizing.
        DialogoPagamentoPdv(
            formas = viewModel.formas,
            total = viewModel.cartStore.totalValor,
            onCancelar = { mostrarDialogoPdv = false },
            onConfirmar = { pagamentos ->
                mostrarDialogoPdv = false
                viewModel.finalizarPdv(pagamentos)
            },
        )
    }

    // Reabre a configuracao do produto preenchida com o item atual; ao confirmar, o item
    // e substituido no carrinho.
    itemEditando?.let { local ->
        ConfigProdutoDialog(
            produto = local.produto,
            quantidadeInicial = local.quantidade.toInt(),
            onDismiss = { itemEditando = null },
            onConfirmar = { novo ->
                viewModel.cartStore.substituir(local.chaveId, novo)
                itemEditando = null
            },
            itemExistente = local,
        )
    }
}

/**
 * Draws one cart line: tapping the card opens editing, while the minus and plus buttons call their
 * own callbacks. Flavors, the observation list and the manual note each appear only when they have
 * content, and the quantity is shown through textoQuantidade.
 */
@Composable
private fun ItemCarrinhoCard(item: ItemCarrinhoLocal, onEditar: () -> Unit, onAdicionar: () -> Unit, onRemover: () -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth().cartaoVpm().clickable(onClick = onEditar).padding(12.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(modifier = Modifier.weight(1f)) {
            Text(item.produto.nome, color = VpmCores.texto, fontWeight = FontWeight.Bold)
            if (item.saboresTexto.isNotBlank()) Text(item.saboresTexto, color = VpmCores.muted, fontSize = 12.sp)
            // Observations are shown as a single comma-separated line of their texto values.
            if (item.observacoes.isNotEmpty()) Text(item.observacoes.joinToString(", ") { it.texto }, color = VpmCores.muted, fontSize = 12.sp)
            if (item.observacaoManual.isNotBlank()) Text(item.observacaoManual, color = VpmCores.muted, fontSize = 12.sp)
            Text("R$ ${"%.2f".format(item.totalItem)}", color = VpmCores.greenDark, fontWeight = FontWeight.Bold)
        }
        BotaoQuadrado("−", VpmCores.red, onRemover)
        Text(item.textoQuantidade, modifier = Modifier.padding(horizontal = 10.dp), color = VpmCores.texto, fontWeight = FontWeight.Bold)
        BotaoQuadrado("+", VpmCores.green, onAdicionar)
    }
}

/**
 * The symbol is drawn as text inside an IconButton, so it gets the standard touch target; being
 * internal, other screens in the module can reuse it.
 */
@Composable
internal fun BotaoQuadrado(texto: String, cor: Color, onClick: () -> Unit) {
    IconButton(onClick = onClick) {
        Text(texto, fontSize = 24.sp, fontWeight = FontWeight.Bold, color = cor)
    }
}

/**
 * Methods whose SEFAZ code is "03" or "04" are charged on the card terminal before their line is
 * added; every other code is recorded as soon as Adicionar is pressed.
 */
private fun formaExigeTef(forma: FormaPagamento) = forma.codigoSefaz in setOf("03", "04")

// Codigo SEFAZ "04" roda como debito; os demais cartoes rodam como credito.
private fun tipoTransacaoCartao(forma: FormaPagamento): TipoTransacaoCartao =
    if (forma.codigoSefaz == "04") TipoTransacaoCartao.DEBITO else TipoTransacaoCartao.CREDITO

// So dinheiro aceita valor acima do restante; a diferenca vira troco.
private fun formaEhDinheiro(forma: FormaPagamento) = forma.codigoSefaz == "01"

/**
 * Builds a list of partial payments against total until nothing remains, then enables
 * confirmation. All state is remembered inside this composable, so closing the modal discards the
 * lines. The card processor comes from Koin by default and can be passed in instead.
 */
@Composable
private fun DialogoPagamentoPdv(
    formas: List<FormaPagamento>,
    total: Double,
    onCancelar: () -> Unit,
    onConfirmar: (List<PagamentoRequest>) -> Unit,
    processadorCartao: ProcessadorPagamentoCartao = koinInject(),
) {
    var pagamentos by remember { mutableStateOf<List<PagamentoLinha>>(emptyList()) }
    // Keyed on formas, so a new list resets the selection to its first entry, or to null when the
    // list is empty.
    var formaSelecionada by remember(formas) { mutableStateOf(formas.firstOrNull()) }
    // The remaining amount is rounded to cents so float noise cannot leave a phantom balance. For
    // example, with a total of 0.30 and payments of 0.10 and 0.20, the sum is 0.30000000000000004;
    // the difference times 100 is about -5.5e-15, which rounds to 0, so restante is exactly 0.0.
    val restante = ((total - pagamentos.sumOf { it.valor }) * 100).let { Math.round(it) / 100.0 }
    // Keyed on restante, so adding or removing a line refills the field with the new balance and
    // drops anything typed. The 0.009 threshold treats less than one cent as settled and leaves
    // the field empty.
    var valorTexto by remember(restante) {
        mutableStateOf(if (restante > 0.009) "%.2f".format(restante) else "")
    }
    var erroLocal by remember { mutableStateOf<String?>(null) }
    // Liga enquanto a transacao de cartao/TEF esta em andamento; no lugar do formulario
    // aparece um indicador de progresso.
    var processandoCartao by remember { mutableStateOf(false) }
    // This scope is tied to the dialog's composition, so a card charge still running is cancelled
    // if the dialog leaves the screen.
    val escopo = rememberCoroutineScope()

    ModalInferior(onCancelar, "Pagamento") {
        Text("Total do pedido: R$ ${"%.2f".format(total)}", color = VpmCores.texto)

        // Pagamentos ja registrados, cada um pode ser removido.
        if (pagamentos.isNotEmpty()) {
            Spacer(modifier = Modifier.height(8.dp))
            // Removal builds a new list, so the state sees a new value and restante, the value
            // field and the form are all recomputed.
            pagamentos.forEachIndexed { i, p ->
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                    // Change is shown only on lines that have a positive troco, which only cash
                    // lines can carry.
                    val troco = if (p.troco > 0) " (troco R$ ${"%.2f".format(p.troco)})" else ""
                    Text("${p.forma.descricao}: R$ ${"%.2f".format(p.valor)}$troco", modifier = Modifier.weight(1f), color = VpmCores.texto, fontSize = 13.sp)
                    IconButton(onClick = { pagamentos = pagamentos.toMutableList().also { it.removeAt(i) } }) {
                        Text("Excluir", color = VpmCores.red, fontSize = 12.sp)
                    }
                }
            }
        }

        Spacer(modifier = Modifier.height(8.dp))
        // A negative balance is shown as zero.
        Text("Restante: R$ ${"%.2f".format(restante.coerceAtLeast(0.0))}", color = VpmCores.texto, fontWeight = FontWeight.Bold)

        // The form to add a payment is shown only while at least one cent remains; once the
        // balance is settled, only the confirm bar stays.
        if (restante > 0.009) {
            Spacer(modifier = Modifier.height(14.dp))
            Text("Adicionar forma de pagamento", color = VpmCores.texto, fontWeight = FontWeight.Bold)
            if (formas.isEmpty()) {
                Text("Nenhuma forma de pagamento cadastrada.", modifier = Modifier.padding(top = 6.dp), color = VpmCores.muted, fontSize = 12.sp)
            } else if (processandoCartao) {
                Column(
                    modifier = Modifier.fillMaxWidth().padding(top = 16.dp, bottom = 8.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    CircularProgressIndicator(color = VpmCores.green)
                    Spacer(modifier = Modifier.height(10.dp))
                    Text("Processando pagamento na maquininha...", color = VpmCores.texto, fontWeight = FontWeight.Bold)
                    Text("Siga as instruções na tela da maquininha (inserir/aproximar cartão).", color = VpmCores.muted, fontSize = 12.sp)
                }
            } else {
                Column(modifier = Modifier.padding(top = 6.dp)) {
                    formas.forEach { f ->
                        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                            RadioButton(
                                selected = formaSelecionada?.id == f.id,
                                onClick = { formaSelecionada = f },
                                colors = RadioButtonDefaults.colors(selectedColor = VpmCores.green),
                            )
                            Text(f.descricao, color = VpmCores.texto)
                        }
                    }
                }

                formaSelecionada?.let { f ->
                    if (formaEhDinheiro(f)) Text("Pode digitar um valor maior -- o troco é calculado automaticamente.", color = VpmCores.muted, fontSize = 11.sp)
                }
                formaSelecionada?.let { f ->
                    if (formaExigeTef(f)) Text("Ao confirmar, a cobrança é enviada pra maquininha.", color = VpmCores.muted, fontSize = 11.sp)
                }
                // A comma is accepted as the decimal separator because the click handler replaces
                // it with a dot before parsing, so 12,50 becomes 12.5.
                OutlinedTextField(
                    value = valorTexto,
                    onValueChange = { valorTexto = it },
                    modifier = Modifier.fillMaxWidth().padding(top = 6.dp),
                    label = { Text("Valor") },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                    singleLine = true,
                )
                erroLocal?.let {
                    Text(it, modifier = Modifier.padding(top = 4.dp), color = VpmCores.red, fontSize = 12.sp)
                }
                // Checks run in order: first a method must be selected, then the value must parse
                // and be positive, then any overpayment is allowed only for cash. Only after all
                // three does the handler either add a line or start a card charge.
                Button(
                    onClick = {
                        val forma = formaSelecionada
                        val digitado = valorTexto.replace(",", ".").toDoubleOrNull()
                        if (forma == null) { erroLocal = "Escolha a forma de pagamento."; return@Button }
                        if (digitado == null || digitado <= 0) { erroLocal = "Informe um valor válido."; return@Button }

                        val valorEfetivo: Double
                        val trocoEfetivo: Double
                        if (digitado > restante + 0.001) {
                            // Overpayment is allowed only for cash; the 0.001 margin lets a value
                            // equal to the balance pass despite float noise. For example, with
                            // 37.50 remaining, typing 50 in cash records 37.50 with 12.50 change,
                            // while 50 by card sets an error.
                            if (!formaEhDinheiro(forma)) { erroLocal = "Valor maior que o restante da conta."; return@Button }
                            valorEfetivo = restante
                            // The change is rounded to cents, for example 50 - 37.3 gives
                            // 12.700000000000003, which becomes 12.7.
                            trocoEfetivo = Math.round((digitado - restante) * 100) / 100.0
                        } else {
                            valorEfetivo = digitado
                            trocoEfetivo = 0.0
                        }
                        erroLocal = null

                        if (formaExigeTef(forma)) {
                            // A linha so entra depois que a maquininha aprovar.
                            processandoCartao = true
                            // The charge runs in the dialog's scope, so the click returns at once
                            // and the progress view stays up until cobrar completes.
                            escopo.launch {
                                // The amount is sent in cents as a Long, so 37.50 becomes 3750;
                                // the transaction type follows the SEFAZ code of the method.
                                val resultado = processadorCartao.cobrar(Math.round(valorEfetivo * 100), tipoTransacaoCartao(forma))
                                // The flag is cleared before the result is examined, so the form
                                // comes back after an approval, a refusal or a cancellation.
                                processandoCartao = false
                                when (resultado) {
                                    is ResultadoCobrancaCartao.Aprovado -> {
                                        // A card line never carries change, and it keeps the nsu,
                                        // aut and bandeira returned by the approval for the
                                        // payment request.
                                        pagamentos = pagamentos + PagamentoLinha(forma, valorEfetivo, 0.0, resultado.nsu, resultado.aut, resultado.bandeira)
                                    }
                                    is ResultadoCobrancaCartao.Recusado -> erroLocal = resultado.mensagem
                                    // Cancelado: nenhuma linha entra e o formulario volta.
                                    ResultadoCobrancaCartao.Cancelado -> {}
                                }
                            }
                        } else {
                            // A method that is not charged on the terminal is added at once, with
                            // any cash change computed above.
                            pagamentos = pagamentos + PagamentoLinha(forma, valorEfetivo, trocoEfetivo)
                        }
                    },
                    modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
                    colors = ButtonDefaults.buttonColors(containerColor = VpmCores.green, contentColor = Color.White),
                ) { Text("Adicionar") }
            }
        }

        // Confirmation requires that no charge is pending, that the balance is settled, and that
        // at least one line exists, so a zero total with no payments still cannot be confirmed.
        val podeConfirmar = !processandoCartao && restante <= 0.009 && pagamentos.isNotEmpty()
        // The Cancelar button does nothing while a card charge is pending. On confirm, each line
        // maps in order to a PagamentoRequest carrying the method id, value, change and the card
        // data from the approval.
        BarraBotoesModal(
            textoEsquerda = "Cancelar",
            textoDireita = "Confirmar pagamento",
            habilitaDireita = podeConfirmar,
            onEsquerda = { if (!processandoCartao) onCancelar() },
            onDireita = {
                onConfirmar(pagamentos.map { PagamentoRequest(it.forma.id, it.valor, it.troco, it.nsu, it.aut, it.bandeira) })
            },
        )
    }
}
