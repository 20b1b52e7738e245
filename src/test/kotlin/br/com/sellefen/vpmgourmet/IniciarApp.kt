/*
 * Runs the app once under Robolectric with native graphics and captures its first screen.
 * RegraServidor is the outer rule around the Compose rule, so the server starts before
 * MainActivity and stops after it.
 */
package br.com.sellefen.vpmgourmet

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * The start command (README): `mvn -B test -Dtest=IniciarApp`. Starts the app as Android would
 * (VpmGourmetApp, then MainActivity) under Robolectric, with the server stand-in of stubs/ and the
 * app's server setting pointed at it, and saves what the first screen shows to
 * target/screenshots/inicio.png. -Dlogin=ana -Dsenha=1234 starts it logged in (the tables).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class IniciarApp {
    /**
     * login may be null and is passed on unchanged, while a missing password becomes an empty
     * string.
     */
    private val servidor = RegraServidor(System.getProperty("login"), System.getProperty("senha").orEmpty())
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val regras: RuleChain = RuleChain.outerRule(servidor).around(compose)

    @Test
    fun iniciar() {
        // The one-second wait gives the first screen time to load before the capture.
        Thread.sleep(1_000)
        println("screenshot: " + compose.screenshot("inicio").absolutePath)
    }
}
