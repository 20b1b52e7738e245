/*
 * Response carrying a success flag, optional message and mesa list.
 */
package br.com.sellefen.vpmgourmet.data.models

data class MesasResponse(
    val ok: Boolean,
    val message: String? = null,
    val mesas: List<Mesa> = emptyList()
)
