/*
 * Shows the note (napomena) in a dialog with a rich-text editor, built as an HTML page with a
 * contenteditable area and hosted in a WebView. The current note from vm.invNapomena goes into the
 * page as a JSON literal. The page's script then handles formatting, clearing and zoom-to-fit. On
 * confirm, Kotlin calls the page's grab() through evaluateJavascript, decodes the returned JSON
 * string and passes it to vm.applyNapomenaHtml. The factory and the confirm button share the
 * WebView through a one-slot array kept by remember.
 */
package me.fenrolin.kasa.ui

import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import me.fenrolin.kasa.AppViewModel
import org.json.JSONObject
import org.json.JSONTokener

/** HTML dokument editora. Inicijalni sadržaj se prosljeđuje kao podatak (JSON), ne interpolira
 *  u skriptu — da korisnički tekst ikad ne postane izvršiv kod. */
private fun editorHtml(initial: String): String {
    // JSONObject escapes quotes, backslashes and control characters, so a note like a"b becomes
    // {"v":"a\"b"}. The script then reads the text back as init.v, not as code.
    val initialJson = JSONObject().put("v", initial).toString()
    // $initialJson is the only Kotlin template in this raw string, and trimIndent strips the
    // shared indentation. The fit-to-width loop in uklopi works like this: with content 1000px
    // wide and 700px available, v = 0.7. The first step at or above 0.7 is 0.75, which is still
    // larger than v, so it drops to 0.6. setZoom then sets the width to 100/0.6 ≈ 166.7%, so the
    // scaled box still spans the field.
    return """
<!doctype html><html lang="sr"><head><meta charset="utf-8">
<meta name="viewport" content="width=device-width,initial-scale=1">
<style>
  *{box-sizing:border-box}
  body{margin:0;font-family:sans-serif;background:#fff;color:#1b1b1b}
  .tb{display:flex;flex-wrap:wrap;gap:6px;padding:8px;border-bottom:1px solid #dcdcdc;
      position:sticky;top:0;background:#fafafa}
  .tb button{min-width:40px;height:38px;padding:0 10px;border:1px solid #cfd8d2;background:#fff;
      border-radius:9px;font-size:15px;cursor:pointer}
  .tb button:active{background:#e8f0ea}
  .tb .sep{width:1px;background:#dcdcdc;margin:2px 3px}
  .tb .del{margin-left:auto;border-color:#e8c4c4;color:#a12626;font-size:13px;font-weight:600}
  /* Dugački neprelomljivi nizovi (brojevi računa, linkovi) inače probiju širinu — ovdje se lome,
     pa uvećanje ostaje rezervisano za sadržaj koji se stvarno ne može prelomiti (tabele). */
  #ed{min-height:190px;padding:12px 14px;font-size:15px;line-height:1.5;outline:none;
      transform-origin:0 0;overflow-wrap:anywhere;word-break:break-word}
  #ed:empty:before{content:attr(data-ph);color:#9aa8a0}
  /* Sadržaj se ne smije prelivati preko širine polja — široke tabele/slike se skupljaju. */
  #ed table{max-width:100%} #ed img{max-width:100%;height:auto}
</style></head><body>
<div class="tb">
  <button type="button" onmousedown="return c(event,'bold')" style="font-weight:800">B</button>
  <button type="button" onmousedown="return c(event,'italic')" style="font-style:italic">I</button>
  <button type="button" onmousedown="return c(event,'underline')" style="text-decoration:underline">U</button>
  <span class="sep"></span>
  <button type="button" onmousedown="return c(event,'insertUnorderedList')">&#8226; &#8226;</button>
  <button type="button" onmousedown="return c(event,'insertOrderedList')">1.</button>
  <span class="sep"></span>
  <button type="button" id="zoom" onmousedown="return z(event)" title="Uvećanje">100%</button>
  <button type="button" class="del" onmousedown="return del(event)" title="Obriši sve">Obriši sve</button>
</div>
<div id="ed" contenteditable="true" data-ph="Unesite napomenu…"></div>
<script>
  var ed = document.getElementById('ed');

  // onmousedown + preventDefault: da klik na dugme ne oduzme fokus (i time i izbor teksta).
  function c(e, cmd){ e.preventDefault(); document.execCommand(cmd, false, null); ed.focus(); return false; }

  // Brisanje CIJELOG sadržaja napomene (ne samo izabranog dijela).
  function del(e){
    e.preventDefault();
    if (ed.innerHTML.trim() !== '' && !confirm('Obrisati cijelu napomenu?')) return false;
    ed.innerHTML = ''; setZoom(1); ed.focus(); return false;
  }

  // ---- Uvećanje ----
  // Zatečena napomena zna biti šira od ekrana (npr. prenesena sa portala), pa se pri otvaranju
  // automatski smanji taman toliko da SVE stane u širinu polja. Dugme onda ručno mijenja nivo.
  var koraci = [0.5, 0.6, 0.75, 0.9, 1.0, 1.25], zi = 4;
  function setZoom(v){
    ed.style.transform = (v === 1 ? 'none' : 'scale(' + v + ')');
    ed.style.width = (v === 1 ? 'auto' : (100 / v) + '%');
    document.getElementById('zoom').textContent = Math.round(v * 100) + '%';
  }
  function z(e){ e.preventDefault(); zi = (zi + 1) % koraci.length; setZoom(koraci[zi]); return false; }

  /** Smanji dok sadržaj ne stane u širinu (bez vodoravnog skrolovanja). */
  function uklopi(){
    setZoom(1);
    // Mjeri se STRANICA, ne samo #ed: sadržaj koji se prelije izlazi izvan #ed (koji nema
    // sopstveni skrol), pa bi poređenje ed.scrollWidth/clientWidth uvijek pokazalo da je uredu.
    var doc = document.documentElement;
    var siri = Math.max(ed.scrollWidth, doc.scrollWidth);
    var raspoloziv = doc.clientWidth;
    if (siri - raspoloziv <= 2) return;
    var v = raspoloziv / siri;
    for (var i = 0; i < koraci.length; i++) { if (koraci[i] >= v || i === koraci.length - 1) { zi = i; break; } }
    if (koraci[zi] > v && zi > 0) zi--;      // radije korak niže nego da nešto ostane vani
    setZoom(koraci[zi]);
  }

  var init = $initialJson;
  ed.innerHTML = init.v || '';
  setTimeout(uklopi, 0);                      // poslije prvog iscrtavanja, kad se zna prava širina

  // Native strana čita sadržaj preko ovoga.
  function grab(){ return ed.innerHTML.trim(); }
</script></body></html>
    """.trimIndent()
}

/**
 * WYSIWYG editor napomene: Bold/Italic/Underline, liste, brisanje i uvećanje.
 * "Završi" čita HTML iz editora i predaje ga modelu.
 */
@Composable
fun NapomenaEditorDialog(vm: AppViewModel) {
    // The array is remembered, so the same slot survives recomposition. Writing the WebView into
    // it does not trigger a recomposition.
    val webRef = remember { arrayOfNulls<WebView>(1) }

    // Dismissing the dialog or pressing "Odustani" closes it without reading the editor, so any
    // edits are dropped.
    ScaledAlertDialog(
        onDismissRequest = { vm.closeNapomenaEditor() },
        confirmButton = {
            TextButton(onClick = {
                val wv = webRef[0]
                if (wv == null) { vm.closeNapomenaEditor(); return@TextButton }
                wv.evaluateJavascript("grab()") { raw ->
                    val html = runCatching { JSONTokener(raw).nextValue() as? String }.getOrNull()
                    // evaluateJavascript delivers the result JSON-encoded, so a string arrives
                    // quoted and escaped, and JSONTokener unquotes it. A "null" result, a
                    // non-string value or a parse failure all give null, which is stored as an
                    // empty note.
                    vm.applyNapomenaHtml(html ?: "")
                }
            }) { Text("Završi") }
        },
        dismissButton = { TextButton(onClick = { vm.closeNapomenaEditor() }) { Text("Odustani") } },
        title = { Text("Napomena", fontWeight = FontWeight.Bold) },
        text = {
            Box(Modifier.fillMaxWidth().height(300.dp), contentAlignment = Alignment.TopStart) {
                // The factory runs only when the view is first created. Later recompositions do
                // not reload the page, so edits made in the WebView are kept while the dialog
                // stays open.
                AndroidView(
                    factory = { ctx ->
                        WebView(ctx).apply {
                            // The toolbar, the zoom and grab() all run as page script, so the
                            // editor does nothing without JavaScript.
                            settings.javaScriptEnabled = true
                            // With a WebViewClient set, navigation stays inside this WebView
                            // instead of being handed to another app.
                            webViewClient = WebViewClient()
                            // Exposes NapomenaBridge to page script as the global object Napomena.
                            addJavascriptInterface(NapomenaBridge(vm), "Napomena")
                            // The HTML is built from vm.invNapomena as it is when the view is
                            // created, with the default encoding set to UTF-8.
                            loadDataWithBaseURL(null, editorHtml(vm.invNapomena), "text/html", "UTF-8", null)
                            // Until this runs, webRef[0] is null, and "Završi" only closes the
                            // dialog without saving.
                            webRef[0] = this
                        }
                    },
                    modifier = Modifier.fillMaxWidth(),
                )
            }
        },
    )
}
