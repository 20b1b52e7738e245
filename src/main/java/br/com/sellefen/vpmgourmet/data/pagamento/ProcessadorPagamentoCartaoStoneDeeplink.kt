package br.com.sellefen.vpmgourmet.data.pagamento

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri

/**
 * Chama o app de pagamento da Stone via deeplink e aguarda o retorno por [bridge].
 */
class ProcessadorPagamentoCartaoStoneDeeplink(
    private val context: Context,
    private val bridge: PagamentoDeeplinkBridge
) : ProcessadorPagamentoCartao {

    companion object {
        const val ESQUEMA_RETORNO = "vpmgourmetcartao"
    }

    /**
     * The amount goes out in cents, unchanged: 1050 becomes amount=1050.
     */
    override suspend fun cobrar(valorCentavos: Long, tipo: TipoTransacaoCartao, parcelas: Int): ResultadoCobrancaCartao {
        val builder = Uri.Builder()
            .scheme("payment-app")
            .authority("pay")
            .appendQueryParameter("return_scheme", ESQUEMA_RETORNO)
            .appendQueryParameter("amount", valorCentavos.toString())
            .appendQueryParameter("editable_amount", "0")
            .appendQueryParameter("transaction_type", if (tipo == TipoTransacaoCartao.DEBITO) "debit" else "credit")
        // Only credit gets installment_type=none.
        if (tipo == TipoTransacaoCartao.CREDITO) builder.appendQueryParameter("installment_type", "none")

        val intent = Intent(Intent.ACTION_VIEW).apply {
            // Starting an activity from a non-Activity Context requires FLAG_ACTIVITY_NEW_TASK.
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            data = builder.build()
        }

        try {
            context.startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            // With no app to handle the deeplink, the call returns Recusado instead of throwing.
            return ResultadoCobrancaCartao.Recusado("App de pagamento da Stone não encontrado neste aparelho -- só funciona rodando num terminal POS Stone de verdade.")
        }

        // A null reply from the bridge counts as a cancellation.
        val uriRetorno = bridge.aguardarRetorno() ?: return ResultadoCobrancaCartao.Cancelado
        val code = uriRetorno.getQueryParameter("code")
        // Only code "0" approves; any other value, including a missing code, is a refusal.
        return if (code == "0") {
            ResultadoCobrancaCartao.Aprovado(
                nsu = uriRetorno.getQueryParameter("itk") ?: uriRetorno.getQueryParameter("atk") ?: "",
                aut = uriRetorno.getQueryParameter("authorization_code"),
                bandeira = uriRetorno.getQueryParameter("brand")
            )
        } else {
            // The message is URL-decoded; without one, a missing code reads "code=null".
            ResultadoCobrancaCartao.Recusado(uriRetorno.getQueryParameter("message")?.let { Uri.decode(it) } ?: "Pagamento recusado (code=$code)")
        }
    }
}
