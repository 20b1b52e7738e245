/*
 * Login result: success flag with optional message, token and usuario.
 */
package br.com.sellefen.vpmgourmet.data.models

data class LoginResponse(
    val ok: Boolean,
    val message: String? = null,
    val token: String? = null,
    val usuario: Usuario? = null
)
