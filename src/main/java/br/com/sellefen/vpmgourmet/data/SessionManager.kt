package br.com.sellefen.vpmgourmet.data

import android.content.Context
import android.content.SharedPreferences
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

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

    /**
     * A senha fica cifrada (AES/GCM) com uma chave do AndroidKeyStore, que não sai do aparelho;
     * uma senha que não se decifra mais (chave perdida) volta como null.
     */
    var senhaSalva: String?
        get() = prefs.getString(KEY_SENHA_SALVA, null)?.let { runCatching { decifrar(it) }.getOrNull() }
        set(value) { prefs.edit().putString(KEY_SENHA_SALVA, value?.let { cifrar(it) }).apply() }

    private fun chaveSenha(): SecretKey {
        val chaveiro = KeyStore.getInstance(CHAVEIRO).apply { load(null) }
        (chaveiro.getKey(ALIAS_CHAVE_SENHA, null) as SecretKey?)?.let { return it }
        val spec = KeyGenParameterSpec.Builder(ALIAS_CHAVE_SENHA, KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT)
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .build()
        return KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, CHAVEIRO).apply { init(spec) }.generateKey()
    }

    /** Base64 do IV (12 bytes) seguido do texto cifrado. */
    private fun cifrar(texto: String): String {
        val cifra = Cipher.getInstance(CIFRA).apply { init(Cipher.ENCRYPT_MODE, chaveSenha()) }
        return Base64.encodeToString(cifra.iv + cifra.doFinal(texto.toByteArray()), Base64.NO_WRAP)
    }

    private fun decifrar(salvo: String): String {
        val bytes = Base64.decode(salvo, Base64.NO_WRAP)
        val cifra = Cipher.getInstance(CIFRA).apply { init(Cipher.DECRYPT_MODE, chaveSenha(), GCMParameterSpec(128, bytes, 0, 12)) }
        return String(cifra.doFinal(bytes, 12, bytes.size - 12))
    }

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
        private const val CHAVEIRO = "AndroidKeyStore"
        private const val ALIAS_CHAVE_SENHA = "vpm_gourmet_senha"
        private const val CIFRA = "AES/GCM/NoPadding"

        const val DOMINIO_TUNEL = "tunel.example"
    }
}
