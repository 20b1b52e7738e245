package br.com.sellefen.vpmgourmet.ui.produto

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import br.com.sellefen.vpmgourmet.data.models.ObservacaoSelecionada
import br.com.sellefen.vpmgourmet.ui.theme.VpmCores

// Lists the selected observations, one row each.
@Composable
private fun PreviewObservacoes(
    observacoes: List<ObservacaoSelecionada>,
    onRemover: (ObservacaoSelecionada) -> Unit
) {
    Column(
        modifier = Modifier.padding(top = 6.dp)
    ) {
        // A price is passed only when the unit value is positive, and it is multiplied by the
        // quantity: 2.50 × 3 gives 7.50. A zero unit value gives null, so that row shows no price.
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
    // The first padding sits outside the clip and spaces the rows apart. The clip comes before the
    // background so the fill follows the rounded corners.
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
        // The weight lets the text take the leftover width, which keeps the price and the button
        // at the right edge.
        Text(texto, Modifier.weight(1f), color = VpmCores.texto)
        // This also hides a total that is zero or negative, such as a quantity of 0. The format
        // uses the default locale, so 7.5 shows as "R$ 7.50" or "R$ 7,50".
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
