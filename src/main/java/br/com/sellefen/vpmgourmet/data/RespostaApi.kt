package br.com.sellefen.vpmgourmet.data

import com.google.gson.Gson
import com.google.gson.JsonObject
import retrofit2.Response

// Instância única do Gson, reusada em todas as chamadas abaixo.
private val gson = Gson()

/**
 * Devolve o corpo da resposta ou lança ErroApi. Quando a resposta HTTP
 * não é sucesso, tenta ler a chave "message" do JSON de erro devolvido
 * pelo servidor para mostrar uma mensagem legível ao usuário, em vez
 * de um "HTTP 401" genérico.
 */
fun <T> Response<T>.corpoOuErro(): T {
    if (isSuccessful) {
        return body() ?: throw ErroApi("Resposta vazia do servidor.")
    }

    val textoErro = errorBody()?.string()
    val mensagemServidor = try {
        val json = gson.fromJson(textoErro, JsonObject::class.java)
        json?.get("message")?.asString
    } catch (_: Exception) {
        null
    }

    throw ErroApi(mensagemServidor ?: "Erro do servidor (HTTP ${code()}).")
}

/** Mesma regra de [corpoOuErro], na forma de função chamada com a resposta. */
@JvmName("corpoOuErroDe")
fun <T> corpoOuErro(resposta: Response<T>): T = resposta.corpoOuErro()
