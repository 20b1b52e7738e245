package br.com.sellefen.vpmgourmet

import android.content.Intent
import android.os.Bundle
import androidx.activity.compose.setContent
import androidx.activity.ComponentActivity
import br.com.sellefen.vpmgourmet.data.pagamento.PagamentoDeeplinkBridge
import org.koin.android.ext.android.inject

class MainActivity : ComponentActivity() {

    private val pagamentoDeeplinkBridge: PagamentoDeeplinkBridge by inject()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            AppNavegacao()
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // recebe deep-links quando a Activity já estiver em foreground
        if (intent.data?.host == "pay-response") {
            pagamentoDeeplinkBridge.receberRetorno(intent.data)
        }
    }
}
