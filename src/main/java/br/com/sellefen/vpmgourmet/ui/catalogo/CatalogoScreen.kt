/*
 * Shows the product catalogue and feeds the cart held in the view model's cartStore. Products
 * reach the cart from the row buttons, the typed product code and the barcode scanner. The code
 * and scanner paths end in adicionar, and the rows follow the same rule, so products that need
 * configuration go through ConfigProdutoDialog and then adicionarConfigurado. Search text, group
 * filter, selection mode and the loading, error and list state live in CatalogoViewModel; the
 * screen keeps only the dialog, the scanner and the lookup notice as local state. In selection
 * mode the row buttons change counts kept in the view model, not the cart, until the user taps
 * "Enviar seleção".
 */
package br.com.sellefen.vpmgourmet.ui.catalogo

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
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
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
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import br.com.sellefen.vpmgourmet.data.models.Produto
import br.com.sellefen.vpmgourmet.ui.carrinho.BotaoQuadrado
import br.com.sellefen.vpmgourmet.ui.produto.ConfigProdutoDialog
import br.com.sellefen.vpmgourmet.ui.theme.VpmCores
import br.com.sellefen.vpmgourmet.ui.theme.cartaoVpm
import org.koin.compose.viewmodel.koinViewModel

/** Pizza, pesável, observação ou várias unidades passam pela configuração antes do carrinho. */
private fun precisaConfigurar(produto: Produto) =
    produto.ehPizza || produto.ehPesavel || produto.temObservacao || produto.temMultiplasUnidades

/**
 * onAbrirCarrinho is the only navigation callback this screen takes. The view model defaults to
 * the one Koin provides for the current owner, so callers normally pass just the callback.
 */
@Composable
fun CatalogoScreen(onAbrirCarrinho: () -> Unit, viewModel: CatalogoViewModel = koinViewModel()) {
    // Taking the store from the view model means the row counters, the dialog result and the
    // totals bar all use one instance.
    val cartStore = viewModel.cartStore

    // Estado local da tela: produto em configuração, scanner aberto, código digitado e aviso
    // de busca por código.
    var produtoConfigurando by remember { mutableStateOf<Produto?>(null) }
    var mostrarScanner by remember { mutableStateOf(false) }
    var codigoProduto by remember { mutableStateOf("") }
    // A null value hides the red line under the code field. A text stays until the next code
    // lookup or the opening of the scanner clears it.
    var mensagem by remember { mutableStateOf<String?>(null) }

    // Keyed on Unit, so the group chips and the product list load when the screen enters
    // composition and are not requested again on recomposition.
    LaunchedEffect(Unit) {
        viewModel.carregarGrupos()
        viewModel.carregar()
    }

    // Same path as the row's add button: simple products go straight to the cart, the others
    // open the configuration sheet.
    fun adicionar(produto: Produto) {
        // Setting produtoConfigurando is what opens the dialog drawn at the end of this
        // composable.
        if (precisaConfigurar(produto)) produtoConfigurando = produto else cartStore.adicionarSimples(produto)
    }

    // Result of a barcode or product-code lookup; null means not found (or a failed request).
    val aoEncontrar: (Produto?) -> Unit = { p ->
        mensagem = if (p == null) "Produto não encontrado." else null
        if (p != null) adicionar(p)
    }

    // The children stack from top to bottom: the header, the two search rows, the group chips, the
    // optional selection bar, the list that takes the remaining height and the optional totals
    // bar.
    Column(modifier = Modifier.fillMaxSize().background(VpmCores.bg)) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(VpmCores.card)
                .padding(horizontal = 12.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text("Catálogo", fontSize = 18.sp, color = VpmCores.texto, fontWeight = FontWeight.Bold)
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Toggling the mode also clears the last selection notice.
                Text(
                    "Seleção",
                    modifier = Modifier.padding(4.dp).clickable {
                        viewModel.modoConsulta = !viewModel.modoConsulta
                        viewModel.avisoSelecao = null
                    },
                    color = VpmCores.muted,
                )
                // The switch and the "Seleção" label write the same modoConsulta flag, so either
                // one flips the mode.
                Switch(
                    checked = viewModel.modoConsulta,
                    onCheckedChange = {
                        viewModel.modoConsulta = it
                        viewModel.avisoSelecao = null
                    },
                )
                // The last lookup notice is cleared before the scanner opens, so an old "not
                // found" does not stay on screen over a new scan.
                IconButton(onClick = { mensagem = null; mostrarScanner = true }) { Text("📷", fontSize = 20.sp) }
            }
        }

        Column(modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp)) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                // Typing only updates busca. carregar runs when the keyboard's Search action or
                // the Buscar button is used, so the list does not reload on every keystroke.
                OutlinedTextField(
                    value = viewModel.busca,
                    onValueChange = { viewModel.busca = it },
                    modifier = Modifier.weight(1f),
                    label = { Text("Buscar produto") },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                    keyboardActions = KeyboardActions(onSearch = { viewModel.carregar() }),
                )
                Button(
                    onClick = { viewModel.carregar() },
                    colors = ButtonDefaults.buttonColors(containerColor = VpmCores.surface2, contentColor = VpmCores.texto),
                ) { Text("Buscar") }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                OutlinedTextField(
                    value = codigoProduto,
                    onValueChange = { codigoProduto = it },
                    modifier = Modifier.weight(1f),
                    label = { Text("Código do produto") },
                    singleLine = true,
                )
                // The button is disabled while the text is blank, and the code is trimmed, so " 42
                // " is looked up as "42" and an empty code is never sent. The notice is cleared
                // first so that aoEncontrar sets it again from the result.
                Button(
                    onClick = { mensagem = null; viewModel.buscarPorCodigoProduto(codigoProduto.trim(), aoEncontrar) },
                    enabled = codigoProduto.isNotBlank(),
                    colors = ButtonDefaults.buttonColors(containerColor = VpmCores.surface2, contentColor = VpmCores.texto),
                ) { Text("Buscar código") }
            }
            mensagem?.let { Text(it, modifier = Modifier.padding(top = 4.dp), color = VpmCores.red) }
        }

        // "Todos" clears the group filter; the selected chip is highlighted in green.
        LazyRow(
            contentPadding = PaddingValues(horizontal = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            item { ChipGrupo("Todos", viewModel.grupoSelecionado == null) { viewModel.definirGrupo(null) } }
            // Chips are keyed by group id, and the highlight compares ids instead of objects, so
            // the highlight survives a reload of the group list.
            items(viewModel.grupos, key = { it.id }) { grupo ->
                ChipGrupo(grupo.nome, viewModel.grupoSelecionado?.id == grupo.id) { viewModel.definirGrupo(grupo) }
            }
        }

        // The bar appears only in selection mode. Every count change and every mode switch clears
        // avisoSelecao, so a notice shown here disappears as soon as the user edits the selection
        // again.
        if (viewModel.modoConsulta) {
            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 8.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(viewModel.avisoSelecao.orEmpty(), modifier = Modifier.weight(1f), color = VpmCores.greenDark)
                Button(
                    onClick = { viewModel.confirmarSelecoes() },
                    colors = ButtonDefaults.buttonColors(containerColor = VpmCores.green, contentColor = Color.White),
                ) { Text("Enviar seleção", fontWeight = FontWeight.Bold) }
            }
        }

        // weight(1f) gives this box all the height left between the chips and the totals bar,
        // which keeps the totals bar at the bottom of the screen.
        Box(modifier = Modifier.weight(1f).fillMaxWidth()) {
            // Loading hides any error, and an error hides the list.
            when {
                viewModel.carregando -> CircularProgressIndicator(Modifier.align(Alignment.Center))
                viewModel.erro != null -> Text(viewModel.erro.orEmpty(), Modifier.align(Alignment.Center).padding(16.dp), color = VpmCores.red)
                viewModel.produtos.isEmpty() -> Text("Nenhum produto encontrado.", Modifier.align(Alignment.Center), color = VpmCores.muted)
                else -> LazyColumn(contentPadding = PaddingValues(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Rows are keyed by product id, so a row's state and the scroll position
                    // follow the product when the list is reloaded or filtered.
                    items(viewModel.produtos, key = { it.id }) { produto ->
                        ProdutoCard(produto) {
                            when {
                                // Selection mode only counts here; confirmarSelecoes moves the
                                // counts into the cart.
                                viewModel.modoConsulta -> {
                                    BotaoQuadrado("−", VpmCores.red) { viewModel.avisoSelecao = null; viewModel.diminuirSelecao(produto.id) }
                                    Quantidade(viewModel.quantidadeSelecionada(produto.id))
                                    BotaoQuadrado("+", VpmCores.green) { viewModel.avisoSelecao = null; viewModel.aumentarSelecao(produto.id) }
                                }
                                // These products get no counter here, because their cart entries
                                // are created through the dialog instead of being counted per
                                // unit.
                                precisaConfigurar(produto) -> Button(
                                    onClick = { produtoConfigurando = produto },
                                    colors = ButtonDefaults.buttonColors(containerColor = VpmCores.orange, contentColor = Color.White),
                                ) { Text("Configurar") }
                                else -> {
                                    // The count shown comes from quantidadeSimplesDe on the same
                                    // store that adicionarSimples and diminuirSimples change, so
                                    // it follows the buttons as they are pressed.
                                    BotaoQuadrado("−", VpmCores.red) { cartStore.diminuirSimples(produto.id) }
                                    Quantidade(cartStore.quantidadeSimplesDe(produto.id))
                                    BotaoQuadrado("+", VpmCores.green) { cartStore.adicionarSimples(produto) }
                                }
                            }
                        }
                    }
                }
            }
        }

        // The bar is hidden while the cart has no items. The total uses two decimals in the
        // default locale, so 12.5 appears as "R$ 12.50", or "R$ 12,50" under a Portuguese locale.
        if (cartStore.totalItens > 0) {
            HorizontalDivider(color = VpmCores.linha)
            Row(
                modifier = Modifier.fillMaxWidth().background(VpmCores.card).padding(12.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Column {
                    Text("${cartStore.totalItens} itens", color = VpmCores.muted)
                    Text("R$ ${"%.2f".format(cartStore.totalValor)}", fontSize = 18.sp, color = VpmCores.texto, fontWeight = FontWeight.Bold)
                }
                Button(
                    onClick = onAbrirCarrinho,
                    colors = ButtonDefaults.buttonColors(containerColor = VpmCores.green, contentColor = Color.White),
                ) { Text("Ver carrinho", fontWeight = FontWeight.Bold) }
            }
        }
    }

    // The dialog is drawn after the Column so it appears over the screen. It starts at quantity 1
    // whether the row button, a code lookup or a scan opened it.
    produtoConfigurando?.let { p ->
        // The dialog does not close itself on confirm, so the screen closes it.
        ConfigProdutoDialog(
            produto = p,
            quantidadeInicial = 1,
            onDismiss = { produtoConfigurando = null },
            onConfirmar = {
                cartStore.adicionarConfigurado(it)
                produtoConfigurando = null
            },
        )
    }

    // The scanner closes before the lookup starts, and the lookup result reaches the screen
    // through aoEncontrar, just as for a typed code.
    if (mostrarScanner) {
        ScannerCodigoBarras(
            aoDetectar = { codigo ->
                mostrarScanner = false
                viewModel.buscarPorCodigoBarras(codigo, aoEncontrar)
            },
            aoFechar = { mostrarScanner = false },
        )
    }
}

/**
 * Background, text colour and weight all switch on selecionado. Because the background and
 * clickable come before padding, the whole padded pill is coloured and can be tapped.
 */
@Composable
private fun ChipGrupo(texto: String, selecionado: Boolean, onClick: () -> Unit) {
    Text(
        texto,
        modifier = Modifier
            .background(if (selecionado) VpmCores.green else VpmCores.surface2, RoundedCornerShape(16.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 8.dp),
        color = if (selecionado) Color.White else VpmCores.texto,
        fontWeight = if (selecionado) FontWeight.Bold else FontWeight.Normal,
    )
}

/**
 * Name, price and unit take the free width through weight(1f), and acoes is drawn at the right
 * end, so the caller chooses the controls for each row.
 */
@Composable
private fun ProdutoCard(produto: Produto, acoes: @Composable () -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth().cartaoVpm().padding(12.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(modifier = Modifier.weight(1f)) {
            Text(produto.nome, color = VpmCores.texto, fontWeight = FontWeight.Bold)
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // The price uses two decimals in the default locale, followed by the unit
                // abbreviation in muted text.
                Text("R$ ${"%.2f".format(produto.precoVenda)}", color = VpmCores.greenDark, fontWeight = FontWeight.Bold)
                Text(produto.siglaUnidade, color = VpmCores.muted)
            }
        }
        acoes()
    }
}

@Composable
private fun Quantidade(valor: Int) {
    // Horizontal padding keeps the number clear of the square − and + buttons on either side.
    Text(valor.toString(), modifier = Modifier.padding(horizontal = 10.dp), color = VpmCores.texto, fontWeight = FontWeight.Bold)
}
