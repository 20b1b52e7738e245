/*
 * Provides two shared Compose pieces for bottom sheets: a modal sheet that shows caller content in
 * a scrollable, height-capped column under an optional bold title, and a footer row with two equal
 * buttons. The caller controls whether the sheet is shown; the sheet reports dismissal through
 * onDismiss, and the footer passes clicks to its two callbacks.
 */
package br.com.sellefen.vpmgourmet.ui.comum

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import br.com.sellefen.vpmgourmet.ui.theme.VpmCores

/** Modal inferior padrão (scroll interno). */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ModalInferior(
    onDismiss: () -> Unit,
    titulo: String? = null,
    content: @Composable ColumnScope.() -> Unit
) {
    // skipPartiallyExpanded = true makes the sheet open straight to full expansion, with no
    // half-height stop.
    val estado = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    val shape = RoundedCornerShape(topStart = 20.dp, topEnd = 20.dp)
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = estado,
        shape = shape,
        containerColor = VpmCores.bg
    ) {
        // Content taller than 620dp scrolls inside the sheet instead of growing it; padding comes
        // after verticalScroll, so the margins scroll along with the content.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(max = 620.dp)
                .verticalScroll(rememberScrollState())
                .padding(start = 14.dp, top = 0.dp, end = 14.dp, bottom = 28.dp)
        ) {
            // With a null title nothing is drawn, and content starts right at the 0dp top padding.
            if (titulo != null) {
                Text(
                    text = titulo,
                    color = VpmCores.texto,
                    fontWeight = FontWeight.Bold,
                    fontSize = 16.sp,
                    modifier = Modifier.padding(bottom = 10.dp)
                )
            }
            // The lambda runs in ColumnScope, so callers can use Column modifiers such as weight
            // or align, and it stacks below the title.
            content()
        }
    }
}

/** Botões de rodapé padrão: vermelho à esquerda / verde à direita. */
@Composable
fun BarraBotoesModal(
    textoEsquerda: String,
    textoDireita: String,
    habilitaDireita: Boolean = true,
    corEsquerda: Color = VpmCores.red,
    corDireita: Color = VpmCores.green,
    onEsquerda: () -> Unit,
    onDireita: () -> Unit
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.Top
    ) {
        // Both buttons use weight(1f), so they split the width left after the 10dp gap equally: in
        // a 300dp row, each gets 145dp.
        Button(
            onClick = onEsquerda,
            modifier = Modifier.weight(1f),
            colors = ButtonDefaults.buttonColors(containerColor = corEsquerda, contentColor = Color.White)
        ) { Text(textoEsquerda, fontWeight = FontWeight.Bold) }
        // Only this button can be disabled; when habilitaDireita is false, Material3's default
        // disabled colors replace corDireita.
        Button(
            onClick = onDireita,
            modifier = Modifier.weight(1f),
            enabled = habilitaDireita,
            colors = ButtonDefaults.buttonColors(containerColor = corDireita, contentColor = Color.White)
        ) { Text(textoDireita, fontWeight = FontWeight.Bold) }
    }
}
