/*
 * Holds the shared test fixture: a JUnit rule that brings up the server stub, the keystore
 * provider and an optional logged-in session before the activity exists, and a helper that writes
 * the current screen, sheets included, to a PNG file.
 */
package br.com.sellefen.vpmgourmet

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import br.com.sellefen.vpmgourmet.data.ApiClient
import br.com.sellefen.vpmgourmet.data.SessionManager
import br.com.sellefen.vpmgourmet.data.corpoOuErro
import br.com.sellefen.vpmgourmet.data.models.LoginRequest
import br.com.sellefen.vpmgourmet.stub.ChaveiroStub
import br.com.sellefen.vpmgourmet.stub.ServidorStub
import java.io.File
import java.security.Security
import kotlinx.coroutines.runBlocking
import org.junit.rules.ExternalResource
import org.koin.core.context.GlobalContext
import org.koin.core.context.stopKoin

/**
 * Outer rule: starts the server stand-in of stubs/servidor on 127.0.0.1 and points the app's own
 * server setting (SessionManager.servidorUrl) at it before MainActivity starts; with [login], a
 * waiter is logged in through the stand-in first. Installs the AndroidKeyStore stand-in (saved
 * passwords are ciphered with its key). Stops Koin afterwards, so that the next test's
 * Application can start it again.
 */
class RegraServidor(private val login: String? = null, private val senha: String = "") : ExternalResource() {
    /**
     * One server per rule instance, so each test starts from fresh seed data. It only starts
     * listening in before.
     */
    val servidor = ServidorStub()
    /**
     * A getter, because Koin is only available while the Application's context is running.
     */
    val sessao: SessionManager get() = GlobalContext.get().get()

    override fun before() {
        // Must come before any password is saved, since saving uses this provider's key.
        Security.addProvider(ChaveiroStub())
        servidor.iniciar()
        // Set before the login call, because ApiClient builds its service from this URL.
        sessao.servidorUrl = servidor.url
        if (login != null) {
            val resposta = runBlocking {
                GlobalContext.get().get<ApiClient>().service().login(LoginRequest(login, senha)).corpoOuErro()
            }
            // Stores what the login screen would store: the token, the name, the id (0 without a
            // user), and typing permission, which is true only for the text "true" in any case.
            sessao.token = resposta.token
            sessao.nomeUsuario = resposta.usuario?.nome
            sessao.idGarcom = resposta.usuario?.id ?: 0
            sessao.podeDigitarMesa = resposta.usuario?.digitarMesaComanda.equals("true", ignoreCase = true)
        }
    }

    override fun after() {
        servidor.close()
        // Without stopKoin, the next test's Application would fail to start Koin again.
        stopKoin()
    }
}

/** Draws the activity and every compose window (a ModalBottomSheet has its own) into target/screenshots/[nome].png. */
fun AndroidComposeTestRule<*, *>.screenshot(nome: String): File {
    // Waiting for idle makes the drawing show the latest composed frame.
    waitForIdle()
    val base = activity.window.decorView
    // Each compose root that lives in another window (a dialog or sheet) contributes that window's
    // root view.
    val janelas = onAllNodes(isRoot()).fetchSemanticsNodes().mapNotNull { (it.root as? ViewRootForTest)?.view?.rootView }
    val bmp = Bitmap.createBitmap(base.width, base.height, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bmp)
    // distinct drops the activity's own root when it appears twice. The base is drawn first so the
    // other windows land on top.
    for (v in (listOf(base) + janelas).distinct()) {
        // Each window is shifted by its screen position, so popups appear where they sit on
        // screen.
        val loc = IntArray(2).also { v.getLocationOnScreen(it) }
        canvas.save(); canvas.translate(loc[0].toFloat(), loc[1].toFloat()); v.draw(canvas); canvas.restore()
    }
    val arquivo = File("target/screenshots/$nome.png")
    // Creates the folder on first use, so writing the file does not fail.
    arquivo.parentFile.mkdirs()
    arquivo.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
    return arquivo
}
