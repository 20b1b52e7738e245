/*
 * Lets the user type a client name, builds a server URL from it under a fixed domain, and saves it
 * to the injected SessionManager before calling aoConcluir. The field starts from the stored URL's
 * subdomain and keeps only lowercase letters and digits as the user types. A preview line shows
 * the URL being built. Pressing the button with an empty name shows an error and leaves the stored
 * URL unchanged.
 */
package br.com.sellefen.vpmgourmet.ui.configuracao

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import br.com.sellefen.vpmgourmet.data.SessionManager
import br.com.sellefen.vpmgourmet.ui.theme.VpmCores
import java.util.Locale
import org.koin.compose.koinInject

@Composable
fun ConfiguracaoServidorScreen(
    aoConcluir: () -> Unit,
) {
    val sessionManager: SessionManager = koinInject()

    // Inicializa com o nome atual (extrai o subdomínio da URL salva, ou vazio)
    var nomeCliente by remember {
        mutableStateOf(
            sessionManager.servidorUrl
                .removePrefix("https://")
                .removePrefix("http://")
                .substringBefore(".")
        )
    }
    // Null hides the error text; only the button's empty-name branch sets it.
    var erro by remember { mutableStateOf<String?>(null) }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(VpmCores.bg)
            .padding(24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.Start,
    ) {
        Text("Configurações", color = VpmCores.texto, fontSize = 26.sp, fontWeight = FontWeight.Bold)
        Text(
            "Digite o nome deste cliente (o mesmo usado na instalação do túnel).",
            color = VpmCores.muted,
            modifier = Modifier.padding(top = 4.dp, bottom = 20.dp),
        )

        // Filtering drops dots, hyphens and spaces, so "Minha-Loja 2" becomes "minhaloja2".
        // Locale.ROOT makes lowercasing the same on every device locale.
        OutlinedTextField(
            value = nomeCliente,
            onValueChange = { digitado ->
                nomeCliente = digitado.filter { it.isLetterOrDigit() }.lowercase(Locale.ROOT)
            },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Nome do cliente") },
            placeholder = { Text("ex: minhaloja") },
            singleLine = true,
        )

        // Prévia da URL montada
        val preview = if (nomeCliente.isBlank()) {
            "https://____.servidor.example"
        } else {
            "https://$nomeCliente.servidor.example"
        }
        Text(preview, color = VpmCores.muted, fontSize = 13.sp, modifier = Modifier.padding(top = 8.dp))

        erro?.let {
            Text(it, color = MaterialTheme.colorScheme.error, modifier = Modifier.padding(top = 12.dp))
        }

        Spacer24()

        // Whitespace is already filtered out, so blank here means empty. The URL is saved before
        // aoConcluir runs, so the next screen can read the new value.
        Button(
            onClick = {
                val nome = nomeCliente.trim()
                if (nome.isBlank()) {
                    erro = "Informe o nome do cliente."
                } else {
                    sessionManager.servidorUrl = "https://$nome.servidor.example"
                    aoConcluir()
                }
            },
            modifier = Modifier.fillMaxWidth(),
        ) {
            Text("Conectar")
        }
    }
}

@Composable
private fun Spacer24() = Spacer(Modifier.height(24.dp))
