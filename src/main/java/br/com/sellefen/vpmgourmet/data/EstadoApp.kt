package br.com.sellefen.vpmgourmet.data

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * Estado global compartilhado entre as telas.
 */
class EstadoApp {
    /** Ligada quando o servidor responde 401 (sessão expirada); observável pelo Compose. */
    var sessaoExpirada by mutableStateOf(false)
}
