package me.fenrolin.kasa

import androidx.test.core.app.ApplicationProvider
import me.fenrolin.kasa.data.Prefs
import me.fenrolin.kasa.stub.BackendStub
import org.junit.rules.ExternalResource

/** Pokreće backend stand-in na 127.0.0.1 i usmjerava Prefs.baseUrl na njega prije starta aplikacije. */
class BackendRule : ExternalResource() {
    lateinit var stub: BackendStub

    override fun before() {
        stub = BackendStub().start()
        Prefs(ApplicationProvider.getApplicationContext()).baseUrl = stub.baseUrl
    }

    override fun after() = stub.stop()
}
