/*
 * Charges an amount in cents as debit or credit with an installment count, so callers can swap the
 * simulated and deeplink implementations freely.
 */
package br.com.sellefen.vpmgourmet.data.pagamento

/**
 * Contrato comum para processar uma cobrança na maquininha -- implementado tanto pela simulação
 * (ProcessadorPagamentoCartaoMock) quanto pela integração por deeplink com o app da InfinitePay
 * (ProcessadorPagamentoCartaoInfinitePayDeeplink).
 */
interface ProcessadorPagamentoCartao {
    suspend fun cobrar(
        valorCentavos: Long,
        tipo: TipoTransacaoCartao,
        parcelas: Int = 1,
    ): ResultadoCobrancaCartao
}
