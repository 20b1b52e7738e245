/*
 * Applies one fixed light Material 3 color scheme to the app and adds a card modifier. Screens
 * reach the private scheme only through VpmGourmetTheme.
 */
package br.com.sellefen.vpmgourmet.ui.theme

import androidx.compose.foundation.background
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * Only the listed roles are set; every other role keeps the lightColorScheme default.
 */
private val ColorSchemeVpm = lightColorScheme(
    primary = VpmCores.green,
    onPrimary = Color.White,
    secondary = VpmCores.orange,
    background = VpmCores.bg,
    onBackground = VpmCores.texto,
    surface = VpmCores.card,
    onSurface = VpmCores.texto,
    error = VpmCores.red,
)

@Composable
fun VpmGourmetTheme(content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = ColorSchemeVpm, content = content)
}

/**
 * raio is the corner radius in dp for both shadow and clip, default 14, so the card background
 * fills only the rounded outline.
 */
fun Modifier.cartaoVpm(raio: Int = 14): Modifier =
    this.shadow(3.dp, RoundedCornerShape(raio.dp))
        .clip(RoundedCornerShape(raio.dp))
        .background(VpmCores.card)
