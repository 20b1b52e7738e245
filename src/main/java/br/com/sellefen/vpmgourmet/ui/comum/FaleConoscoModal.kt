/*
 * Shows a bottom modal, through ModalInferior with the caller's onDismiss, that lists the support
 * contact and offers two actions. One button opens a wa.me link with ACTION_VIEW and the other
 * opens the dialer with ACTION_DIAL. Both lambdas go through abrirIntentComFallback, which builds
 * the Intent only at tap time and ignores the case where no app can handle it.
 */
package br.com.sellefen.vpmgourmet.ui.comum

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import br.com.sellefen.vpmgourmet.ui.theme.VpmCores

/**
 * Digits only, with no plus sign or punctuation, because it is appended to the wa.me path and
 * placed after "tel:+".
 */
private const val TELEFONE_SUPORTE = "5511900000000"
/**
 * Used only as display text and never to build an Intent, so it must be kept matching
 * TELEFONE_SUPORTE by hand.
 */
private const val TELEFONE_EXIBICAO = "(11) 90000-0000"

@Composable
fun FaleConoscoModal(onDismiss: () -> Unit) {
    val contexto = LocalContext.current

    ModalInferior(titulo = "Fale Conosco", onDismiss = onDismiss) {
        Column(verticalArrangement = Arrangement.spacedBy(4.dp), horizontalAlignment = Alignment.Start) {
            Text(text = "Suporte Exemplo Sistemas", fontSize = 16.sp, color = VpmCores.texto)
            Text(text = TELEFONE_EXIBICAO, fontSize = 14.sp, color = VpmCores.muted)
        }
        // Keyed on contexto, so recompositions reuse the same click lambda and it is rebuilt only
        // when the Context changes.
        val abrirWhatsapp = remember(contexto) {
            {
                abrirIntentComFallback(contexto) {
                    Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse("https://wa.me/$TELEFONE_SUPORTE"),
                    )
                }
            }
        }
        Button(
            onClick = abrirWhatsapp,
            colors = ButtonDefaults.buttonColors(
                containerColor = VpmCores.green,
                contentColor = Color.White,
            ),
            modifier = Modifier.fillMaxWidth().padding(top = 14.dp),
        ) {
            Text("Chamar no WhatsApp")
        }
        val abrirDiscagem = remember(contexto) {
            {
                abrirIntentComFallback(contexto) {
                    // ACTION_DIAL opens the dialer with the number filled in but does not place
                    // the call, so no call permission is needed.
                    Intent(Intent.ACTION_DIAL, Uri.parse("tel:+$TELEFONE_SUPORTE"))
                }
            }
        }
        Button(
            onClick = abrirDiscagem,
            colors = ButtonDefaults.buttonColors(
                containerColor = VpmCores.surface2,
                contentColor = VpmCores.texto,
            ),
            modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
        ) {
            Text("Ligar")
        }
    }
}

/**
 * The builder runs inside the try, so a tap with no matching app does nothing and the modal stays
 * open.
 */
private fun abrirIntentComFallback(contexto: Context, montarIntent: () -> Intent) {
    try {
        contexto.startActivity(montarIntent())
    } catch (_: ActivityNotFoundException) {
        // nenhum app instalado consegue tratar o intent (sem WhatsApp, sem discador)
    }
}
