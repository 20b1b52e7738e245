/*
 * Draws a numeric keypad as a three-column grid of rounded keys and sends each press to one of
 * three caller callbacks. TecladoNumerico turns each key label into a Tecla with theme colors, and
 * Tecla draws the tappable box. It keeps no state, so the caller holds the typed value.
 */
package br.com.sellefen.vpmgourmet.ui.comum

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Teclado numérico: grade 3×4 de teclas arredondadas.
 * A tecla `apagar` chama [onApagar], `ok` chama [onOk] e os dígitos chamam [onDigito].
 */
@Composable
fun TecladoNumerico(
    onDigito: (String) -> Unit,
    onApagar: () -> Unit,
    onOk: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // This order sets the layout: three columns give four rows, with delete bottom-left, 0
    // bottom-center and ok bottom-right. "apagar" and "ok" are markers matched below, not the text
    // shown on screen.
    val teclas = listOf("1", "2", "3", "4", "5", "6", "7", "8", "9", "apagar", "0", "ok")
    LazyVerticalGrid(
        columns = GridCells.Fixed(3),
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Any label other than the two markers is passed to onDigito unchanged, so the "7" key
        // calls onDigito("7").
        items(teclas) { t ->
            when (t) {
                "apagar" -> Tecla("⌫", MaterialTheme.colorScheme.secondary, MaterialTheme.colorScheme.onSecondary) { onApagar() }
                "ok" -> Tecla("OK", MaterialTheme.colorScheme.primary, MaterialTheme.colorScheme.onPrimary) { onOk() }
                else -> Tecla(t, MaterialTheme.colorScheme.surfaceVariant, MaterialTheme.colorScheme.onSurfaceVariant) { onDigito(t) }
            }
        }
    }
}

@Composable
private fun Tecla(texto: String, fundo: Color, corTexto: Color, onClick: () -> Unit) {
    // The height is the cell width divided by 1.8, so a 90 dp cell gives a 50 dp key. Clip comes
    // before background and clickable so the fill and the touch ripple both keep the rounded
    // corners.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .aspectRatio(1.8f)
            .clip(RoundedCornerShape(12.dp))
            .background(fundo)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Text(texto, color = corTexto, fontSize = 22.sp, fontWeight = FontWeight.Bold)
    }
}
