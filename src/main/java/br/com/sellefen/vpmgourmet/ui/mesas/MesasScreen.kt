/*
 * Lists the open tables from MesasViewModel and sends the waiter on to the next screen. Tapping a
 * table passes its id to onAbrirMesa, and the top buttons lead to a new order, the last orders or
 * logout. The ordering choices come from OrdemMesas.entries and set viewModel.ordem. On each
 * composition the list, the loading flag and the error are read back from the view model.
 */
package br.com.sellefen.vpmgourmet.ui.mesas

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.RadioButton
import androidx.compose.material3.RadioButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import br.com.sellefen.vpmgourmet.data.models.Mesa
import br.com.sellefen.vpmgourmet.ui.theme.VpmCores
import br.com.sellefen.vpmgourmet.ui.theme.cartaoVpm
import org.koin.compose.viewmodel.koinViewModel

/**
 * Tela inicial do garçom: mesas abertas (ordenadas conforme a escolha) e atalhos para
 * novo lançamento e últimos pedidos.
 */
@Composable
fun MesasScreen(
    onNovoLancamento: () -> Unit,
    onSair: () -> Unit,
    onAbrirMesa: (Int) -> Unit,
    onUltimosPedidos: () -> Unit,
    viewModel: MesasViewModel = koinViewModel(),
) {
    // Keyed on Unit, so the list reloads each time this screen enters composition.
    LaunchedEffect(Unit) { viewModel.carregar() }
    Column(Modifier.fillMaxSize().background(VpmCores.bg)) {
        Row(
            Modifier.fillMaxWidth().background(VpmCores.card).padding(horizontal = 12.dp, vertical = 14.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(Modifier.weight(1f)) {
                Text("Mesas", fontSize = 18.sp, color = VpmCores.texto, fontWeight = FontWeight.Bold)
                // The user name line appears only when the view model has a non-blank name.
                if (viewModel.nomeUsuario.isNotBlank()) Text(viewModel.nomeUsuario, color = VpmCores.muted, fontSize = 12.sp)
            }
            // Calls the same carregar as the initial load, without leaving the screen.
            Text("Recarregar", Modifier.padding(4.dp).clickable { viewModel.carregar() }, color = VpmCores.blue)
            Spacer(Modifier.width(8.dp))
            // The session is cleared before navigating, so the login screen starts logged out.
            Text(
                "Sair",
                Modifier.padding(4.dp).clickable {
                    viewModel.sair()
                    onSair()
                },
                color = VpmCores.red,
            )
        }

        Row(Modifier.fillMaxWidth().padding(12.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Button(
                onClick = onNovoLancamento,
                modifier = Modifier.weight(1f),
                colors = ButtonDefaults.buttonColors(containerColor = VpmCores.green, contentColor = Color.White),
            ) { Text("Novo lançamento", fontWeight = FontWeight.Bold) }
            Button(
                onClick = onUltimosPedidos,
                modifier = Modifier.weight(1f),
                colors = ButtonDefaults.buttonColors(containerColor = VpmCores.surface2, contentColor = VpmCores.texto),
            ) { Text("Últimos pedidos") }
        }

        // mesas re-sorts on read, so changing ordem is enough to reorder the list.
        Column(Modifier.padding(horizontal = 12.dp)) {
            // There is one radio row for each OrdemMesas entry, in declaration order. Tapping the
            // row or its button sets the same value.
            OrdemMesas.entries.forEach { opcao ->
                Row(
                    Modifier.fillMaxWidth().clickable { viewModel.ordem = opcao },
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    RadioButton(
                        selected = viewModel.ordem == opcao,
                        onClick = { viewModel.ordem = opcao },
                        colors = RadioButtonDefaults.colors(selectedColor = VpmCores.green),
                    )
                    Text(opcao.rotulo, color = VpmCores.texto)
                }
            }
        }

        Box(Modifier.fillMaxSize()) {
            // Same priority as the other lists: loading, then error, then empty, then the items.
            when {
                viewModel.carregando -> CircularProgressIndicator(Modifier.align(Alignment.Center))
                viewModel.erro != null -> Text(viewModel.erro.orEmpty(), Modifier.align(Alignment.Center).padding(16.dp), color = VpmCores.red)
                viewModel.mesas.isEmpty() -> Text("Nenhuma mesa aberta.", Modifier.align(Alignment.Center), color = VpmCores.muted)
                else -> LazyColumn(contentPadding = PaddingValues(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Items have no key. The card passes mesa.id to onAbrirMesa, not idMesa, which
                    // is the number shown on the card.
                    items(viewModel.mesas) { mesa ->
                        MesaCard(mesa, onClick = { onAbrirMesa(mesa.id) })
                    }
                }
            }
        }
    }
}

/**
 * The whole card can be tapped. clickable comes before padding, so the touch area and ripple cover
 * the padded card.
 */
@Composable
private fun MesaCard(mesa: Mesa, onClick: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().cartaoVpm().clickable(onClick = onClick).padding(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The delay dot appears only when the waiting time is known.
        corAtrasoMesa(mesa)?.let { cor ->
            Box(Modifier.size(12.dp).background(cor, CircleShape))
            Spacer(Modifier.width(10.dp))
        }
        Column(Modifier.weight(1f)) {
            Text("Mesa ${mesa.idMesa}", color = VpmCores.texto, fontWeight = FontWeight.Bold)
            // The label wins over the client name; a blank one falls back to the name.
            val identificacao = mesa.rotuloVenda?.takeIf { it.isNotBlank() } ?: mesa.nomeCliente?.takeIf { it.isNotBlank() }
            if (identificacao != null) Text(identificacao, color = VpmCores.muted, fontSize = 13.sp)
        }
        // The total uses two decimals in the default locale.
        Text("R$ %.2f".format(mesa.totalGeral), color = VpmCores.greenDark, fontWeight = FontWeight.Bold)
    }
}
