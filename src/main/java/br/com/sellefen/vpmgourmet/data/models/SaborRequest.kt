/*
 * Request body holding one required integer id and nothing else.
 */
package br.com.sellefen.vpmgourmet.data.models

data class SaborRequest(val id: Int)
