/*
 * Carries the login name and password for authentication, with the company id defaulting to 1 when
 * it is not given.
 */
package br.com.sellefen.vpmgourmet.data.models

data class LoginRequest(
    val login: String,
    val senha: String,
    val idEmpresa: Int = 1
)
