/*
 * Unannotated record, so Gson uses the property names id, nome and login as keys.
 */
package br.com.sellefen.vpmgourmet.data.models

data class GarcomAtivo(
    val id: Int,
    val nome: String,
    val login: String
)
