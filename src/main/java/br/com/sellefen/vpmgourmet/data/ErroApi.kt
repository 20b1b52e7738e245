package br.com.sellefen.vpmgourmet.data

/**
 * Uma chamada ao servidor (ou a conexão até ele) deu um problema previsível;
 * a mensagem é a que deve ser exibida ao usuário.
 */
class ErroApi(message: String) : Exception(message)
