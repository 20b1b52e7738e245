package br.com.sellefen.vpmgourmet.ui.produto

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import br.com.sellefen.vpmgourmet.data.ImagemCarregador
import br.com.sellefen.vpmgourmet.data.models.UnidadeExtra
import br.com.sellefen.vpmgourmet.ui.theme.VpmCores
import coil.compose.AsyncImage

// Photo indices are 1-based: valid values run from 1 to nFotos.
@Composable
private fun CarrosselFoto(
    produtoId: Int,
    nFotos: Int,
    indiceAtual: Int,
    imagemCarregador: ImagemCarregador,
    onMudarIndice: (Int) -> Unit,
) {
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.Center,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // With one photo or none, no arrows or counter are shown.
        if (nFotos > 1) {
            // Stops at the first photo instead of wrapping. The index itself belongs to the
            // caller, which applies changes through onMudarIndice.
            IconButton(onClick = { if (indiceAtual > 1) onMudarIndice(indiceAtual - 1) }) { Text("◀") }
        }
        AsyncImage(
            model = imagemCarregador.urlFoto(produtoId, indiceAtual),
            contentDescription = null,
            imageLoader = imagemCarregador.imageLoader,
            modifier = Modifier.height(160.dp).clip(RoundedCornerShape(12.dp))
        )
        if (nFotos > 1) {
            // Stops at nFotos instead of wrapping around.
            IconButton(onClick = { if (indiceAtual < nFotos) onMudarIndice(indiceAtual + 1) }) { Text("▶") }
        }
    }
    if (nFotos > 1) Text("$indiceAtual/$nFotos", Modifier.fillMaxWidth(), textAlign = TextAlign.Center, color = VpmCores.muted, fontSize = 12.sp)
}

@Composable
private fun SeletorUnidade(unidade: UnidadeExtra, selecionada: Boolean, onClick: () -> Unit) {
    // Clip comes before background and clickable so the fill and ripple follow the rounded
    // corners. Padding comes last, so the padded area is also clickable.
    Row(
        Modifier
            .clip(RoundedCornerShape(10.dp))
            .background(if (selecionada) VpmCores.selectedBg else VpmCores.card)
            .border(1.dp, if (selecionada) VpmCores.green else VpmCores.linha, RoundedCornerShape(10.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 8.dp),
        verticalAlignment = Alignment.Top
    ) {
        // The price format follows the device's default locale, so 12.5 shows as "12.50" or
        // "12,50" depending on the device.
        Text("${unidade.sigla} · R$ ${"%.2f".format(unidade.precoUnidade)}", color = VpmCores.texto, fontSize = 13.sp, fontWeight = FontWeight.Bold)
    }
}
