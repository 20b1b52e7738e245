/*
 * Card transaction kinds; only DEBITO maps to debit, the rest to credit.
 */
package br.com.sellefen.vpmgourmet.data.pagamento

enum class TipoTransacaoCartao { CREDITO, DEBITO }
