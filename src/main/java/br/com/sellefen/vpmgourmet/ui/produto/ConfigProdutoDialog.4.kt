package br.com.sellefen.vpmgourmet.ui.produto

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import br.com.sellefen.vpmgourmet.data.models.Produto
import br.com.sellefen.vpmgourmet.ui.theme.VpmCores

@Composable
private fun OpcaoSelecionavel(
    titulo: String,
    valor: String,
    selecionado: Boolean,
    destacarLaranja: Boolean,
    onClick: () -> Unit
) {
    // A selected option always shows the green border and fill, even when it is also flagged
    // orange; the orange highlight applies only while unselected.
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
        // The title's bold orange styling depends only on destacarLaranja, so it stays even after
        // the option is selected.
        val peso = if (destacarLaranja) FontWeight.Bold else FontWeight.Normal
        val cor = if (destacarLaranja) VpmCores.orange else VpmCores.texto

        // Weight 1f lets the title take the leftover width, keeping the value at the right edge.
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

@Composable
private fun PreviewSabores(
    sabores: List<Produto>,
    onRemoverUm: (Produto) -> Unit
) {
    // Groups identical flavours by id so each shows once with its count
    val agrupados: Map<Int, List<Produto>> = sabores.groupBy { it.id }
    Column(modifier = Modifier.padding(top = 6.dp)) {
        // groupBy keeps first-appearance order, so [A, B, A] shows "2x A" then "1x B". An empty
        // list draws nothing.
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
