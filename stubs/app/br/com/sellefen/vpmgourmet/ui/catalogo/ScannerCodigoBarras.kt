/*
 * Ler is enabled only while the text is not blank, and it sends the text trimmed, so spaces typed
 * around the code never reach aoDetectar.
 */
package br.com.sellefen.vpmgourmet.ui.catalogo

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier

import br.com.sellefen.vpmgourmet.ui.comum.BarraBotoesModal
import br.com.sellefen.vpmgourmet.ui.comum.ModalInferior

/**
 * Substituto (stand-in) do scanner de código de barras/QR Code pela câmera.
 *
 * A câmera é um dispositivo e não é reconstruída aqui: o código é digitado no campo
 * "Código lido" em vez de ser lido pela câmera. "Ler" entrega o texto digitado (sem espaços
 * nas pontas) a aoDetectar; "Cancelar" chama aoFechar.
 */
@Composable
fun ScannerCodigoBarras(aoDetectar: (String) -> Unit, aoFechar: () -> Unit) {
    var texto by remember { mutableStateOf("") }
    ModalInferior(onDismiss = aoFechar, titulo = "Scanner (simulado)") {
        OutlinedTextField(
            value = texto,
            onValueChange = { texto = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Código lido") },
            singleLine = true,
        )
        BarraBotoesModal(
            textoEsquerda = "Cancelar",
            textoDireita = "Ler",
            habilitaDireita = texto.isNotBlank(),
            onEsquerda = aoFechar,
            onDireita = { aoDetectar(texto.trim()) },
        )
    }
}
