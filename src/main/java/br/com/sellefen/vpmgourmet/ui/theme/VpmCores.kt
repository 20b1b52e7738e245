/*
 * Holds the app palette as fixed opaque ARGB colors. Theme.kt takes some of them for the Material
 * scheme and the card fill; the others are used only through VpmCores.
 */
package br.com.sellefen.vpmgourmet.ui.theme

import androidx.compose.ui.graphics.Color

object VpmCores {
    val bg = Color(0xFFF5F6F8)
    val card = Color(0xFFFFFFFF)
    val surface2 = Color(0xFFEEF1F4)
    val linha = Color(0xFFDCDFE4)
    val texto = Color(0xFF1F2937)
    val muted = Color(0xFF6B7280)
    val green = Color(0xFF22C55E)
    val greenDark = Color(0xFF16A34A)
    val red = Color(0xFFEF4444)
    val blue = Color(0xFF2563EB)
    val warningBg = Color(0xFFFFF8F0)
    val orange = Color(0xFFE67E22)
    val selectedBg = Color(0xFFF0FDF4)
    val atrasoVerde = Color(0xFF2ECC71)
    val atrasoAmarelo = Color(0xFFF39C12)
    val atrasoVermelho = Color(0xFFE74C3C)
    val rosaTxt = Color(0xFFDB2777)
}
