/*
 * Response envelope with an ok flag, an optional message and an Impressora list.
 */
package br.com.sellefen.vpmgourmet.data.models

data class ImpressorasResponse(
    val ok: Boolean,
    val message: String? = null,
    val impressoras: List<Impressora> = emptyList()
)
