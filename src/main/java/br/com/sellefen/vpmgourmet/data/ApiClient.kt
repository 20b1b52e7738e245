package br.com.sellefen.vpmgourmet.data

import java.util.concurrent.TimeUnit
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * Sabe construir o ApiService com os interceptadores certos (token na header,
 * registro de log básico, tratamento de sessão expirada).
 *
 * Usa o endereço do servidor guardado no SessionManager.
 */
class ApiClient(
    private val sessionManager: SessionManager,
    private val estadoApp: EstadoApp,
) {
    fun service(): ApiService {
        // Garante que a URL comece com http:// ou https:// e que
        // termine com "/", exigido pelo Retrofit para montar o endereço
        // de cada rota.
        val baseUrl = sessionManager.servidorUrl.trim()
        if (!baseUrl.startsWith("http://") && !baseUrl.startsWith("https://")) {
            throw IllegalArgumentException(
                "Endereço do servidor inválido: \"$baseUrl\""
            )
        }
        val baseUrlCorrigida = if (baseUrl.endsWith("/")) baseUrl else "$baseUrl/"

        // Interceptador que injeta o token, quando houver, em cada chamada
        // à API.
        val authInterceptor = Interceptor { chain ->
            val original = chain.request()
            val comToken = original.newBuilder().apply {
                sessionManager.token?.let { header("x-auth-token", it) }
            }.build()
            val resposta = chain.proceed(comToken)

            // Token inválido/expirado: derruba a sessão e avisa via EstadoApp,
            // sem apagar a configuração do servidor.
            if (resposta.code == 401) {
                sessionManager.limparSessao()
                estadoApp.sessaoExpirada = true
            }
            resposta
        }
        // Log básico no logcat.
        val loggingInterceptor = HttpLoggingInterceptor().apply {
            level = HttpLoggingInterceptor.Level.BASIC
        }

        val okHttp = OkHttpClient.Builder()
            .addInterceptor(authInterceptor)
            .addInterceptor(loggingInterceptor)
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(15, TimeUnit.SECONDS)
            .build()

        return Retrofit.Builder()
            .baseUrl(baseUrlCorrigida)
            .client(okHttp)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(ApiService::class.java)
    }
}
