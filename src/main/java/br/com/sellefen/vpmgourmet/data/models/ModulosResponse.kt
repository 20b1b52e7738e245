/*
 * Reports which of three modules are enabled; each defaults to false.
 */
package br.com.sellefen.vpmgourmet.data.models

data class ModulosResponse(
    val ok: Boolean,
    val gourmet: Boolean = false,
    val forcaVendas: Boolean = false,
    val pdv: Boolean = false
)
