/*
 * Pairs an ok flag with a Configuracao that may be null.
 */
package br.com.sellefen.vpmgourmet.data.models

data class ConfiguracaoResponse(
    val ok: Boolean,
    val configuracao: Configuracao? = null
)
