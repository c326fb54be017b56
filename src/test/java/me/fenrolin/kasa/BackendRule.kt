package me.fenrolin.kasa

import androidx.lifecycle.ViewModelProvider
import me.fenrolin.kasa.data.AppLang
import me.fenrolin.kasa.data.Loc
import me.fenrolin.kasa.data.Prefs
import me.fenrolin.kasa.stub.BackendStub
import org.junit.rules.ExternalResource

/**
 * Pokreće backend stand-in na 127.0.0.1 i usmjerava Prefs.baseUrl na njega prije starta aplikacije.
 * Robolectric daje svakom testu novu Application, a statičko stanje procesa ostaje: jezik i
 * AndroidViewModelFactory (koja pamti prvu Application) se zato vraćaju na početak.
 */
class BackendRule : ExternalResource() {
    lateinit var stub: BackendStub

    override fun before() {
        // Reset the cached factory so ViewModels bind to this test's Application, not one left
        // over from an earlier test.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
            .apply { isAccessible = true }.set(null, null)
        Loc.lang = AppLang.SR
        stub = BackendStub().start()
        // This must run before the app starts, or its first requests miss the stub.
        Prefs(app).baseUrl = stub.baseUrl
    }

    override fun after() = stub.stop()
}
