/*
 * Request body carrying three required integer ids: idEmpresa, idMesas and idProduto.
 */
package br.com.sellefen.vpmgourmet.data.models

data class RemoverItemRequest(
    val idEmpresa: Int,
    val idMesas: Int,
    val idProduto: Int
)
