/*
 * Carries a subgroup-list reply: success flag, optional message, subgroups.
 */
package br.com.sellefen.vpmgourmet.data.models

data class SubgruposResponse(
    val ok: Boolean,
    val message: String? = null,
    val subgrupos: List<Subgrupo> = emptyList(),
)
