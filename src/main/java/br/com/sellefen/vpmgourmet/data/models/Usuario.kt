/*
 * Holds a user's id, name, login, company id and optional digitarMesaComanda value.
 */
package br.com.sellefen.vpmgourmet.data.models

data class Usuario(
    val id: Int,
    val nome: String,
    val login: String,
    val idEmpresa: Int,
    val digitarMesaComanda: String? = null,
)
