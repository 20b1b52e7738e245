package br.com.sellefen.vpmgourmet.data

import android.content.Context
import coil.ImageLoader
import okhttp3.Interceptor
import okhttp3.OkHttpClient

/**
 * Carregador de fotos de produtos, com o token da sessão em cada requisição.
 */
class ImagemCarregador(
    context: Context,
    private val sessionManager: SessionManager,
) {
    /**
     * Montado sob demanda, quando a primeira foto for pedida.
     */
    val imageLoader: ImageLoader by lazy {
        val authInterceptor = Interceptor { chain ->
            val original = chain.request()
            val comToken = original.newBuilder().apply {
                sessionManager.token?.let { header("x-auth-token", it) }
            }.build()
            chain.proceed(comToken)
        }

        val okHttp = OkHttpClient.Builder()
            .addInterceptor(authInterceptor)
            .build()

        ImageLoader.Builder(context)
            .okHttpClient(okHttp)
            .build()
    }

    fun urlFoto(idProduto: Int, indice: Int = 1): String {
        val base = sessionManager.servidorUrl.trimEnd('/')
        return "$base/produtos/$idProduto/foto?n=$indice"
    }
}
