package br.com.sellefen.vpmgourmet.ui.produto

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import br.com.sellefen.vpmgourmet.data.models.Produto
import br.com.sellefen.vpmgourmet.ui.comum.BarraBotoesModal
import br.com.sellefen.vpmgourmet.ui.comum.ModalInferior
import br.com.sellefen.vpmgourmet.ui.theme.VpmCores

@Composable
private fun SaboresDialog(
    disponiveis: List<Produto>,
    maxPartes: Int,
    selecionadosIniciais: List<Produto>,
    onConfirmar: (List<Produto>) -> Unit,
    onCancelar: () -> Unit
) {
    // The list holds one entry per part, so a flavor picked twice appears twice. The initial list
    // is read only on first composition, and nothing reaches the caller until OK.
    val temp = remember { mutableStateOf(selecionadosIniciais) }
    val aviso = remember { mutableStateOf<String?>(null) }

    ModalInferior(titulo = "Monte os sabores", onFechar = onCancelar) {
        Text(
            "${temp.value.size}/$maxPartes partes selecionadas — toque de novo pra somar mais parte do mesmo sabor",
            color = VpmCores.muted, fontSize = 12.sp
        )
        Spacer(Modifier.height(8.dp))
        if (disponiveis.isEmpty()) {
            Text("Nenhum sabor encontrado para este produto.", color = VpmCores.muted)
        } else {
            Column(
                verticalArrangement = Arrangement.spacedBy(6.dp)
            ) {
                disponiveis.forEach { sabor ->
                    // Cada toque soma mais uma parte do mesmo sabor, até o limite de partes.
                    val qtd = temp.value.count { it.id == sabor.id }
                    OpcaoSelecionavel(
                        titulo = sabor.nome,
                        valor = "$qtd/$maxPartes",
                        selecionado = qtd > 0,
                        destacarLaranja = sabor.ehPizza
                    ) {
                        // The limit applies to the total across flavors. With maxPartes 2, tapping
                        // one flavor twice fills both parts and a third tap only shows the
                        // warning.
                        if (temp.value.size >= maxPartes) {
                            aviso.value = "Máximo de $maxPartes partes."
                        } else {
                            aviso.value = null
                            temp.value = temp.value + sabor
                        }
                    }
                }
            }
        }
        aviso.value?.let {
            Text(it, color = VpmCores.red, fontSize = 12.sp, modifier = Modifier.padding(top = 6.dp))
        }

        Spacer(Modifier.height(10.dp))
        Text("Sabores selecionados", color = VpmCores.texto, fontWeight = FontWeight.Bold)
        // Each removal drops a single part, so a flavor at 2/2 drops to 1/2.
        PreviewSabores(temp.value) { alvo ->
        temp.value = removerUmaOcorrencia(temp.value, alvo) }
        // OK confirms even when fewer than maxPartes parts, or none, are chosen.
        BarraBotoesModal(
            acaoSecundaria = "Voltar", acaoPrimaria = "OK",
            onSecundaria = onCancelar,
            onPrimaria = { onConfirmar(temp.value) }
        )
    }
}
