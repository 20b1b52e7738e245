package br.com.sellefen.vpmgourmet.ui.produto

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import br.com.sellefen.vpmgourmet.data.models.Produto
import br.com.sellefen.vpmgourmet.ui.theme.VpmCores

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

@Composable
private fun BotaoSecundarioLaranja(
    texto: String, onClick: () -> Unit
) {
    // Clipping comes before clickable so the ripple stays inside the rounded corners. Padding
    // comes after clickable so the padded margin is also tappable.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(VpmCores.WarningBg)
            .border(1.5.dp, VpmCores.Orange, RoundedCornerShape(12.dp))
            .clickable(onClick = onClick)
            .padding(12.dp),
        horizontalArrangement = Arrangement.Center
    ) {
        Text(
            text = texto,
            color = VpmCores.Orange,
            fontWeight = FontWeight.Bold
        )
    }
}

// Removes only the first product with the same id; returns the list unchanged if none matches.
private fun removerUmaOcorrencia(lista: List<Produto>, alvo: Produto): List<Produto> {
    // Matching is by id rather than by equality, so a copy holding other field values still counts
    // as the same product. A list with repeated entries loses one entry per call.
    val index = lista.indexOfFirst { it.id == alvo.id }
    if (index < 0) return lista
    // The removal works on a copy, so the caller's list is never modified.
    return lista.toMutableList().apply { removeAt(index) }
}
