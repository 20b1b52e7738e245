/*
 * Shows the user's recent orders, loaded through UltimosPedidosViewModel. Loading is triggered
 * when the screen first appears. A header row holds the title and a back action that calls
 * aoVoltar. Below it, one body state is chosen from the view model's carregando, erro and itens
 * values: a spinner, an error message, an empty notice or a scrolling list. Each list row shows
 * the hour, the summary and the subtotal formatted as currency.
 */
package br.com.sellefen.vpmgourmet.ui.ultimospedidos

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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import br.com.sellefen.vpmgourmet.ui.theme.VpmCores
import org.koin.compose.viewmodel.koinViewModel

@Composable
fun UltimosPedidosScreen(aoVoltar: () -> Unit, viewModel: UltimosPedidosViewModel = koinViewModel()) {
    // Keying the effect on Unit runs carregar once each time the screen enters composition, not on
    // every recomposition.
    LaunchedEffect(Unit) { viewModel.carregar() }
    Column(Modifier.fillMaxSize().background(VpmCores.bg)) {
        Row(
            Modifier.fillMaxWidth().background(VpmCores.card).padding(horizontal = 12.dp, vertical = 14.dp),
            verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.SpaceBetween
        ) {
            Text("Seus últimos pedidos", fontSize = 18.sp, color = VpmCores.texto, fontWeight = FontWeight.Bold)
            Text("← Voltar", Modifier.padding(4.dp).clickable { aoVoltar() }, color = VpmCores.muted)
        }
        Box(Modifier.fillMaxSize()) {
            // Branch order sets priority: loading beats an error, and an error beats an empty
            // list, so an empty list shows the spinner while a load is running.
            when {
                viewModel.carregando -> CircularProgressIndicator(Modifier.align(Alignment.Center))
                // orEmpty hands Text a non-null String even though erro was just checked.
                viewModel.erro != null -> Text(viewModel.erro.orEmpty(), Modifier.align(Alignment.Center).padding(16.dp), color = VpmCores.red)
                viewModel.itens.isEmpty() -> Text("Você ainda não lançou nada.", Modifier.align(Alignment.Center), color = VpmCores.muted)
                else -> LazyColumn(contentPadding = PaddingValues(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Keying rows by id keeps item identity when the list changes; ids must be
                    // unique, since duplicate keys make LazyColumn fail.
                    items(viewModel.itens, key = { it.id }) { item ->
                        Column(
                            Modifier.fillMaxWidth().background(VpmCores.card, MaterialTheme.shapes.medium).padding(bottom = 6.dp)
                        ) {
                            Row(Modifier.fillMaxWidth().padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                                // The fixed 70dp hour column and the weighted summary keep
                                // subtotals aligned at the right edge across rows.
                                Text(item.hora, Modifier.width(70.dp), color = VpmCores.muted)
                                Text(item.resumo, Modifier.weight(1f), color = VpmCores.texto, fontWeight = FontWeight.SemiBold)
                                Text(formatarReal(item.subtotal), color = VpmCores.rosaTxt)
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Uses the default locale, so 12.5 gives "R$ 12.50", or "R$ 12,50" under a Portuguese locale.
 */
private fun formatarReal(valor: Double) = "R$ %.2f".format(valor)
