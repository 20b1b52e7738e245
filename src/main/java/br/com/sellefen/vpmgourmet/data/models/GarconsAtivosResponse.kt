/*
 * Response envelope with an ok flag, an optional message and GarcomAtivo entries under usuarios.
 */
package br.com.sellefen.vpmgourmet.data.models

data class GarconsAtivosResponse(
    val ok: Boolean,
    val message: String? = null,
    val usuarios: List<GarcomAtivo> = emptyList()
)
