/*
 * Lets the user pick the table for a new order, either by typing its number on an on-screen keypad
 * or by scanning a code, and then opens the catalog. Whether the keypad appears depends on a
 * session permission read from the injected SessionManager. The catalog is opened only through
 * irComMesa, which stores the chosen table in the shared CartStore as numeroSugerido before
 * calling aoIrCatalogo, so the catalog can read it. The typed digits and whether the scanner is
 * showing are kept in local Compose state.
 */
package br.com.sellefen.vpmgourmet.ui.novolancamento

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import br.com.sellefen.vpmgourmet.data.SessionManager
import br.com.sellefen.vpmgourmet.ui.cart.CartStore
import br.com.sellefen.vpmgourmet.ui.catalogo.ScannerCodigoBarras
import br.com.sellefen.vpmgourmet.ui.comum.TecladoNumerico
import br.com.sellefen.vpmgourmet.ui.theme.cartaoVpm
import br.com.sellefen.vpmgourmet.ui.theme.VpmCores

import org.koin.compose.koinInject

/**
 * Tela "Novo Lançamento": identifica a mesa (digitando o número ou lendo o
 * QR Code) e abre o catálogo.
 *
 * Quem pode digitar a mesa vê o teclado numérico, o botão do scanner e o
 * atalho "Abrir catálogo"; os demais só podem identificar a mesa pelo QR Code.
 */
@Composable
fun NovoLancamentoScreen(
    aoIrCatalogo: () -> Unit,
    aoVoltar: () -> Unit,
) {
    // Both dependencies come from the Koin container, so this composable must run inside a Koin
    // context.
    val sessionManager = koinInject<SessionManager>()
    val cartStore = koinInject<CartStore>()
    // This is read again on each recomposition, and it only decides which of the two layouts below
    // is drawn.
    val podeDigitar = sessionManager.podeDigitarMesa

    // This uses remember, not rememberSaveable, so the typed digits and an open scanner are lost
    // on a configuration change such as rotation.
    var numero by remember { mutableStateOf("") }
    var mostrarScanner by remember { mutableStateOf(false) }

    // The store is written before navigating so the catalog sees the value when it opens.
    // Surrounding spaces are trimmed and a blank result becomes null: "  12 " stores "12", while
    // "" or "   " stores null.
    fun irComMesa(valor: String) {
        // Sem validação numérica: o valor pode vir do QR Code (qualquer string).
        cartStore.numeroSugerido = valor.trim().takeIf { it.isNotBlank() }
        aoIrCatalogo()
    }

    Column(modifier = Modifier.fillMaxSize().background(VpmCores.bg)) {
        // In the header bar, "Voltar" calls aoVoltar directly and leaves CartStore untouched.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(VpmCores.card)
                .padding(horizontal = 12.dp, vertical = 14.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                "Nova mesa",
                color = VpmCores.texto,
                fontSize = 18.sp,
                fontWeight = FontWeight.Bold,
            )
            Text(
                "← Voltar",
                color = VpmCores.muted,
                modifier = Modifier
                    .padding(4.dp)
                    .clickable(onClick = aoVoltar),
            )
        }

        Column(modifier = Modifier.padding(12.dp)) {
            if (podeDigitar) {
                // ── Digitar/escanear a mesa ───────────────────────────────────
                Row(
                    modifier = Modifier,
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // weight(1f) gives this display all the row width left over after the 52 dp
                    // scanner button.
                    Box(
                        modifier = Modifier
                            .weight(1f)
                            .cartaoVpm(12)
                            .padding(14.dp),
                        contentAlignment = Alignment.TopStart,
                    ) {
                        // A placeholder in the muted color is shown until the first digit is
                        // typed.
                        Text(
                            text = numero.ifBlank { "Digite o número da mesa" },
                            color = if (numero.isBlank()) VpmCores.muted else VpmCores.texto,
                            fontSize = 16.sp,
                            fontWeight = FontWeight.Bold,
                        )
                    }

                    Button(
                        onClick = { mostrarScanner = true },
                        colors = ButtonDefaults.buttonColors(
                            containerColor = VpmCores.surface2,
                            contentColor = VpmCores.texto,
                        ),
                        modifier = Modifier.height(52.dp),
                    ) { Text("📷") }
                }

                Spacer(Modifier.height(14.dp))
                // Passing "" makes irComMesa store null, so the catalog opens without a suggested
                // table and any earlier suggestion is cleared.
                Button(
                    onClick = { irComMesa("") },
                    colors = ButtonDefaults.buttonColors(
                        containerColor = VpmCores.orange,
                        contentColor = Color.White,
                    ),
                    modifier = Modifier.fillMaxWidth().height(52.dp),
                ) { Text("Abrir catálogo", fontWeight = FontWeight.Bold) }

                Spacer(Modifier.height(16.dp))
                Text("Teclado", color = VpmCores.texto, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                Spacer(Modifier.height(8.dp))

                // Each digit is appended to numero as it is typed, and delete removes the last
                // character. OK does nothing while numero is blank. For example, typing 1, 2,
                // delete, OK opens the catalog with "1".
                TecladoNumerico(
                    onDigito = { dígito -> numero += dígito },
                    onApagar = { numero = numero.dropLast(1) },
                    onOk = { if (numero.isNotBlank()) irComMesa(numero) },
                )
            } else {
                // ── Escanear o QR da mesa ─────────────────────────────────────
                Text(
                    "Use o QR Code para identificar a mesa.",
                    color = VpmCores.muted,
                    modifier = Modifier.fillMaxWidth().padding(8.dp),
                )
                Spacer(Modifier.height(12.dp))
                Button(
                    onClick = { mostrarScanner = true },
                    colors = ButtonDefaults.buttonColors(
                        containerColor = VpmCores.green,
                        contentColor = Color.White,
                    ),
                    modifier = Modifier.fillMaxWidth(),
                ) { Text("📷 Escanear QR da mesa", fontWeight = FontWeight.Bold) }
            }
        }
    }

    // The scanner is emitted after the main Column and is only composed while mostrarScanner is
    // true. The camera buttons in either branch set that flag.
    if (mostrarScanner) {
        // When a code is detected, the scanner is hidden first and the raw scanned text goes
        // through irComMesa. Closing it only hides it, without changing CartStore or navigating.
        ScannerCodigoBarras(
            aoDetectar = {
                mostrarScanner = false
                irComMesa(it)
            },
            aoFechar = { mostrarScanner = false },
        )
    }
}
