package br.com.sellefen.vpmgourmet.ui.mesas

import androidx.compose.ui.graphics.Color
import br.com.sellefen.vpmgourmet.data.models.Mesa
import br.com.sellefen.vpmgourmet.ui.theme.VpmCores
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone

/** Formato dos carimbos de data/hora do último pedido, interpretados em UTC. */
private val formatoIso = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).apply {
    timeZone = TimeZone.getTimeZone("UTC")
}

/** Cor do semáforo de atraso da mesa (verde abaixo de 15 min, amarelo abaixo de 25, vermelho a partir daí). */
fun corAtrasoMesa(mesa: Mesa): Color? = calcularAtrasoMinutos(mesa.ultimoPedido, mesa.horaAbertura)?.let {
    when {
        it >= 25 -> VpmCores.atrasoVermelho
        it >= 15 -> VpmCores.atrasoAmarelo
        else -> VpmCores.atrasoVerde
    }
}

/**
 * Minutos de espera desde o último pedido (ou, na falta dele, desde a abertura da comanda).
 * Em horários de "hoje" parseados de texto local o relógio já está local — não converte fuso.
 */
private fun calcularAtrasoMinutos(ultimoPedido: String?, horaAbertura: String?): Long? {
    val agora = System.currentTimeMillis()
    if (!ultimoPedido.isNullOrBlank()) {
        // Drops fractional seconds and a trailing Z so the seconds-only pattern parses;
        // "…:05.123Z" becomes "…:05".
        val ts = ultimoPedido.substringBefore(".").removeSuffix("Z")
        val ateMs = runCatching { formatoIso.parse(ts)?.time }.getOrNull()
        // A timestamp ahead of the device clock counts as 0 minutes. An unparseable one falls
        // through to the opening time.
        if (ateMs != null) return ((agora - ateMs) / 60000).coerceAtLeast(0)
    }
    if (!horaAbertura.isNullOrBlank()) {
        // Non-numeric pieces are dropped. Fewer than two numbers leaves the delay unknown (null).
        val partes = horaAbertura.split(":").mapNotNull { it.toIntOrNull() }
        if (partes.size >= 2) {
            // The date stays today, so an opening time later than now clamps to 0 minutes.
            val cal = Calendar.getInstance()
            cal.set(Calendar.HOUR_OF_DAY, partes[0])
            cal.set(Calendar.MINUTE, partes[1])
            cal.set(Calendar.SECOND, partes.getOrElse(2) { 0 })
            cal.set(Calendar.MILLISECOND, 0)
            return ((agora - cal.timeInMillis) / 60000).coerceAtLeast(0)
        }
    }
    return null
}
