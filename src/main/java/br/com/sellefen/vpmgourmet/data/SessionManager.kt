package br.com.sellefen.vpmgourmet.data

import android.content.Context
import android.content.SharedPreferences

/**
 * É onde fica guardada a sessão do usuário logado (token, nome, id de
 * empresa etc.) e o endereço do servidor.
 */
class SessionManager(context: Context) {
    private val prefs: SharedPreferences =
        context.getSharedPreferences("vpm_gourmet_sessao", Context.MODE_PRIVATE)

    var servidorUrl: String
        get() = prefs.getString(KEY_SERVIDOR_URL, "") ?: ""
        set(value) { prefs.edit().putString(KEY_SERVIDOR_URL, value.trimEnd('/')).apply() }

    /**
     * Verdadeiro quando já há um endereço de servidor salvo.
     */
    val servidorConfigurado: Boolean get() = servidorUrl.isNotBlank()

    var token: String?
        get() = prefs.getString(KEY_TOKEN, null)
        set(value) { prefs.edit().putString(KEY_TOKEN, value).apply() }

    var idEmpresa: Int
        get() = prefs.getInt(KEY_ID_EMPRESA, 1)
        set(value) { prefs.edit().putInt(KEY_ID_EMPRESA, value).apply() }

    var nomeUsuario: String?
        get() = prefs.getString(KEY_NOME_USUARIO, null)
        set(value) { prefs.edit().putString(KEY_NOME_USUARIO, value).apply() }

    var idGarcom: Int
        get() = prefs.getInt(KEY_ID_GARCOM, 0)
        set(value) { prefs.edit().putInt(KEY_ID_GARCOM, value).apply() }

    /**
     * Permissão de digitar o número da mesa.
     */
    var podeDigitarMesa: Boolean
        get() = prefs.getBoolean(KEY_DIGITAR_MESA, true)
        set(value) { prefs.edit().putBoolean(KEY_DIGITAR_MESA, value).apply() }

    /**
     * Credenciais salvas do último login.
     */
    var loginSalvo: String?
        get() = prefs.getString(KEY_LOGIN_SALVO, null)
        set(value) { prefs.edit().putString(KEY_LOGIN_SALVO, value).apply() }

    var senhaSalva: String?
        get() = prefs.getString(KEY_SENHA_SALVA, null)
        set(value) { prefs.edit().putString(KEY_SENHA_SALVA, value).apply() }

    fun limparCredenciaisSalvas() {
        prefs.edit().remove(KEY_LOGIN_SALVO).remove(KEY_SENHA_SALVA).apply()
    }

    val estaLogado: Boolean
        get() = !token.isNullOrBlank()

    /**
     * Só derruba o login (token e dados do usuário) — mantém servidor,
     * empresa e credenciais salvas.
     */
    fun limparSessao() {
        prefs.edit()
            .remove(KEY_TOKEN)
            .remove(KEY_NOME_USUARIO)
            .remove(KEY_ID_GARCOM)
            .remove(KEY_DIGITAR_MESA)
            .apply()
    }

    companion object {
        private const val KEY_SERVIDOR_URL = "servidor_url"
        private const val KEY_TOKEN = "token"
        private const val KEY_ID_EMPRESA = "id_empresa"
        private const val KEY_NOME_USUARIO = "nome_usuario"
        private const val KEY_ID_GARCOM = "id_garcom"
        private const val KEY_DIGITAR_MESA = "digitar_mesa"
        private const val KEY_LOGIN_SALVO = "login_salvo"
        private const val KEY_SENHA_SALVA = "senha_salva"

        const val DOMINIO_TUNEL = "tunel.example"
    }
}
