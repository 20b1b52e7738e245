/*
 * Simulates a card charge, ignoring amount, type and installments, always returning Aprovado after
 * 2.5 seconds with a time-based nsu.
 */
package br.com.sellefen.vpmgourmet.data.pagamento

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.delay

/**
 * Simulação do processador de cartão. Sempre aprova após um pequeno atraso.
 */
class ProcessadorPagamentoCartaoMock : ProcessadorPagamentoCartao {
    override suspend fun cobrar(
        valorCentavos: Long,
        tipo: TipoTransacaoCartao,
        parcelas: Int,
    ): ResultadoCobrancaCartao {
        delay(2_500)
        // At 14:03:07 this gives "MOCK-140307", so two charges in the same second share an nsu.
        val nsu = "MOCK-" + SimpleDateFormat("HHmmss", Locale.getDefault()).format(Date())
        return ResultadoCobrancaCartao.Aprovado(
            nsu = nsu,
            aut = "000000",
            bandeira = "SIMULADO",
        )
    }
}
