/*
 * Builds a payment deeplink, launches the InfinitePay app with it, then suspends on the bridge
 * until the reply Uri arrives and maps its query parameters to a result. A missing app gives
 * Recusado, a null reply gives Cancelado.
 */
package br.com.sellefen.vpmgourmet.data.pagamento

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri

/**
 * Integra com o app da InfinitePay instalado no aparelho: chama o deeplink de pagamento
 * ("infinitepaydash://infinitetap-app" + query) passando o esquema de retorno ESQUEMA_RETORNO.
 * O retorno "vpmgourmetcartao://pay-response?..." chega via PagamentoDeeplinkBridge; este
 * processador aguarda esse retorno e o converte no mesmo ResultadoCobrancaCartao usado pelo mock.
 */
class ProcessadorPagamentoCartaoInfinitePayDeeplink(
    private val context: Context,
    private val bridge: PagamentoDeeplinkBridge,
) : ProcessadorPagamentoCartao {

    override suspend fun cobrar(
        valorCentavos: Long,
        tipo: TipoTransacaoCartao,
        parcelas: Int,
    ): ResultadoCobrancaCartao {
        // The current time in milliseconds keeps each order_id distinct between calls.
        val orderId = "vpmcartao-${System.currentTimeMillis()}"
        val uri = Uri.Builder()
            .scheme("infinitepaydash")
            .authority("infinitetap-app")
            .appendQueryParameter("amount", valorCentavos.toString())
            .appendQueryParameter(
                "payment_method",
                if (tipo == TipoTransacaoCartao.DEBITO) "debit" else "credit"
            )
            .appendQueryParameter("installments", parcelas.toString())
            .appendQueryParameter("order_id", orderId)
            .appendQueryParameter("result_url", "$ESQUEMA_RETORNO://pay-response")
            .appendQueryParameter("app_client_referrer", "VPMGourmetCartao")
            .build()

        // NEW_TASK lets startActivity work when the context is not an Activity.
        val intent = Intent(Intent.ACTION_VIEW).apply {
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            data = uri
        }
        try {
            context.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            return ResultadoCobrancaCartao.Recusado(
                "App InfinitePay não encontrado neste aparelho -- precisa estar instalado e logado com a mesma conta da maquininha."
            )
        }

        // Suspends until receberRetorno is called; the bridge must receive the reply for this to
        // return.
        val retorno = bridge.aguardarRetorno()
            ?: return ResultadoCobrancaCartao.Cancelado

        val aviso = retorno.getQueryParameter("warning")
        val nsu = retorno.getQueryParameter("nsu")
        // Só é aprovado quando não há "warning" e o nsu veio preenchido.
        return if (aviso.isNullOrBlank() && !nsu.isNullOrBlank()) {
            // With no warning and nsu "123", the result is Aprovado with that nsu plus the aut and
            // card_brand parameters, which may be null.
            ResultadoCobrancaCartao.Aprovado(
                nsu = nsu,
                aut = retorno.getQueryParameter("aut"),
                bandeira = retorno.getQueryParameter("card_brand"),
            )
        } else {
            // Any non-null warning becomes the refusal message; with neither warning nor nsu, the
            // default text is used.
            ResultadoCobrancaCartao.Recusado(aviso ?: "Pagamento por aproximação não confirmado.")
        }
    }

    companion object {
        /**
         * The result_url is built from this scheme, so the reply comes back on it.
         */
        const val ESQUEMA_RETORNO = "vpmgourmetcartao"
    }
}
