/*
 * Renders the login form and keeps nearly all of its state in the injected LoginViewModel: the
 * login, password, save-credentials flag, error message, loading flag and user list are read from
 * and written to it directly. The screen holds only two local flags that decide which bottom sheet
 * is open. Tapping "escolher da lista" asks the view model to load users and opens a sheet listing
 * them, and picking an entry copies its login into the login field. The Entrar button passes
 * aoLogar to viewModel.entrar and stays disabled while carregando is true. The phone and gear
 * glyphs open the contact modal or call aoConfiguracoes.
 */
package br.com.sellefen.vpmgourmet.ui.login

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.CircularProgressIndicator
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
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import br.com.sellefen.vpmgourmet.ui.comum.FaleConoscoModal
import br.com.sellefen.vpmgourmet.ui.comum.ModalInferior
import br.com.sellefen.vpmgourmet.ui.theme.VpmCores
import org.koin.androidx.compose.koinViewModel

/**
 * Tela de login: campo de login, botão "escolher da lista" abrindo o modal "Usuários",
 * senha, opção de salvar as credenciais e botão Entrar.
 */
@Composable
fun LoginScreen(
    aoLogar: () -> Unit,
    aoConfiguracoes: () -> Unit,
    viewModel: LoginViewModel = koinViewModel(),
) {
    // remember keeps these flags across recompositions only. They start as false again whenever
    // LoginScreen leaves and re-enters composition.
    var mostrarUsuarios by remember { mutableStateOf(false) }
    var mostrarFaleConosco by remember { mutableStateOf(false) }

    // The 24dp padding is applied after the background, so the background fills the whole screen
    // while the content is inset. Arrangement.Center centres the form vertically.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(VpmCores.bg)
            .padding(24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.Start,
    ) {
        // SpaceBetween pushes the title block to the left edge and the icon pair to the right edge
        // of the header.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top,
        ) {
            Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    "VPMGourmet",
                    fontSize = 26.sp,
                    fontWeight = FontWeight.Bold,
                    color = VpmCores.texto,
                )
                Text("Controle de acesso", color = VpmCores.muted)
            }
            Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                // Plain text glyphs act as buttons here. Each gets a fixed 32dp box, so the tap
                // area does not depend on how wide the glyph is.
                Text(
                    text = "☎",
                    modifier = Modifier
                        .size(32.dp)
                        .clickable { mostrarFaleConosco = true },
                    color = VpmCores.muted,
                    fontSize = 22.sp,
                )
                Text(
                    text = "⚙",
                    modifier = Modifier
                        .size(32.dp)
                        .clickable { aoConfiguracoes() },
                    color = VpmCores.muted,
                    fontSize = 22.sp,
                )
            }
        }
        Text(
            text = "Use o mesmo login e senha do sistema.",
            modifier = Modifier.padding(top = 4.dp, bottom = 20.dp),
            color = VpmCores.muted,
            fontSize = 12.sp,
        )

            // The field is controlled: it shows viewModel.login and writes every edit back. Typed
            // text appears only if that property is Compose-observable state.
            OutlinedTextField(
                value = viewModel.login,
                onValueChange = { viewModel.login = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Login") },
                singleLine = true,
            )
            Text(
                text = "escolher da lista",
                modifier = Modifier.padding(top = 4.dp).clickable {
                    // The load is started before the sheet opens. The sheet reads
                    // viewModel.usuarios, so until that list is filled it shows the empty-list
                    // message.
                    viewModel.carregarUsuarios()
                    mostrarUsuarios = true
                },
                color = VpmCores.orange,
                fontSize = 12.sp,
            )

            Spacer12()
            // PasswordVisualTransformation masks only what is displayed. viewModel.senha still
            // holds the plain text.
            OutlinedTextField(
                value = viewModel.senha,
                onValueChange = { viewModel.senha = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Senha") },
                visualTransformation = PasswordVisualTransformation(),
                singleLine = true,
            )

            Row(
                modifier = Modifier.padding(top = 4.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Checkbox(
                    checked = viewModel.salvarCredenciais,
                    onCheckedChange = { viewModel.salvarCredenciais = it },
                    colors = CheckboxDefaults.colors(checkedColor = VpmCores.green),
                )
                Text("Salvar login e senha", color = VpmCores.texto, fontSize = 14.sp)
            }

            // The error block exists only while erro is non-null. An empty string would still add
            // the spacer and a blank line.
            viewModel.erro?.let { msg ->
                Spacer12()
                Text(msg, color = MaterialTheme.colorScheme.error)
            }
            Spacer24()

            // Disabling the button while carregando is true stops repeated taps from starting
            // another entrar call during a request.
            Button(
                onClick = { viewModel.entrar(aoLogar) },
                modifier = Modifier.fillMaxWidth(),
                enabled = !viewModel.carregando,
                colors = ButtonDefaults.buttonColors(containerColor = VpmCores.green),
            ) {
                // The 20dp spinner takes the label's place, so the button keeps its height while
                // loading.
                if (viewModel.carregando) {
                    CircularProgressIndicator(
                        modifier = Modifier.size(20.dp),
                        color = MaterialTheme.colorScheme.onPrimary,
                    )
                } else {
                    Text("Entrar", fontWeight = FontWeight.Bold)
                }
            }
        }

    // The sheet sits outside the Column, so it does not take part in the form layout. Every
    // dismissal clears the flag.
    if (mostrarUsuarios) {
        ModalInferior(onDismiss = { mostrarUsuarios = false }, titulo = "Usuários") {
            // An empty list gives the same message whether the load has not finished yet or
            // nothing was returned.
            if (viewModel.usuarios.isEmpty()) {
                Text("Nenhum usuário retornado.", color = VpmCores.muted)
            } else {
                Column(
                    verticalArrangement = Arrangement.spacedBy(6.dp),
                    horizontalAlignment = Alignment.Start,
                ) {
                    // Each user becomes one full-width button. Choosing one sets only the login,
                    // leaves the password field unchanged, and closes the sheet.
                    for (ativo in viewModel.usuarios) {
                        Button(
                            onClick = {
                                viewModel.login = ativo.login
                                mostrarUsuarios = false
                            },
                            modifier = Modifier.fillMaxWidth(),
                            colors = ButtonDefaults.buttonColors(
                                containerColor = VpmCores.surface2,
                                contentColor = VpmCores.texto,
                            ),
                        ) {
                            Text(ativo.login)
                        }
                    }
                }
            }
        }
    }
    // The contact modal closes only through its onDismiss callback, which resets the flag.
    if (mostrarFaleConosco) {
        FaleConoscoModal(onDismiss = { mostrarFaleConosco = false })
    }
}

/**
 * These helpers keep the fixed 12dp and 24dp vertical gaps the same wherever they are used.
 */
@Composable
private fun Spacer12() {
    Spacer(modifier = Modifier.height(12.dp))
}

@Composable
private fun Spacer24() {
    Spacer(modifier = Modifier.height(24.dp))
}
