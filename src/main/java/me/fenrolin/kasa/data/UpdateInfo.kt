package me.fenrolin.kasa.data

/** Provjera ažuriranja: izvorna aplikacija i web-aplikacija imaju zasebne verzije/URL-ove. */
data class UpdateInfo(
    val nativeLatest: String,    // zadnja verzija native aplikacije
    val nativeMin: String,       // najniža verzija native aplikacije
    val apkUrl: String?,         // URL .apk-a
    val force: Boolean,          // prisilno ažuriranje
    val webVersion: String,      // zadnja verzija web-aplikacije
    val webUrl: String?          // URL web-aplikacije
)
