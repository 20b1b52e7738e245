/*
 * Hands a payment deeplink reply to the coroutine suspended in aguardarRetorno, which stores its
 * continuation in one shared field; receberRetorno resumes it with the Uri and clears the field,
 * and with no waiter the reply is dropped.
 */
package br.com.sellefen.vpmgourmet.data.pagamento

import android.net.Uri
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Recebe o retorno do app InfinitePay (deeplink `vpmgourmetcartao://pay-response`) e repassa para
 * quem está aguardando a resposta.
 */
class PagamentoDeeplinkBridge {
    private var continuacaoPendente: CancellableContinuation<Uri?>? = null

    suspend fun aguardarRetorno(): Uri? = suspendCancellableCoroutine { cont ->
        continuacaoPendente = cont
        cont.invokeOnCancellation { continuacaoPendente = null }
    }

    fun receberRetorno(uri: Uri?) {
        continuacaoPendente?.resume(uri)
        continuacaoPendente = null
    }
}
