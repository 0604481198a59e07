/*
 * Serves a phone-facing presentation remote over the receiver's HTTP routes and keeps the shared
 * presentation state that the receiver side observes. handleRequest routes each request by path
 * and method: the portal paths return a generated HTML page, and the JSON API paths read or modify
 * a single PresentationState held in a StateFlow. Each mutating handler parses the JSON body,
 * replaces the state with an updated copy, and answers with a status code, a content type and a
 * body. Slide actions also go to sessionManager's log and to the optional onSlideAction callback.
 * Loading a deck with a web URL opens WebCastActivity on the main thread.
 */
package com.telvovia.castreceiver.core.presentation

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import com.telvovia.castreceiver.core.cast.CastSessionManager
import com.telvovia.castreceiver.data.ReceiverPreferences
import com.telvovia.castreceiver.ui.WebCastActivity
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONObject

class PresentationServer(
    private val context: Context,
    private val sessionManager: CastSessionManager,
    private val prefs: ReceiverPreferences
) {
    private val TAG = "PresentationServer"
    /**
     * Used by handleLoad to launch the activity on the main looper, whichever thread the request
     * is handled on.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * The single source of presentation state. Each handler reads the current value and writes
     * back a copy, so collectors of state always receive a whole snapshot rather than a partly
     * changed one.
     */
    private val _state = MutableStateFlow(PresentationState())
    val state: StateFlow<PresentationState> = _state.asStateFlow()

    // Callback when PowerPoint clicker changes slides
    var onSlideAction: ((action: String, slideIndex: Int) -> Unit)? = null

    /**
     * Returns (status code, (content type, body)) for the routes it owns. It returns null when
     * presentation mode is off in prefs or when no route matches, including a known API path with
     * the wrong method, such as GET on /api/presentation/action. The three portal paths answer any
     * method. localIp and port are only used to build the portal page and are passed through to
     * handleLoad.
     */
    fun handleRequest(uri: String, method: String, headers: Map<String, String>, body: String, localIp: String, port: Int): Pair<Int, Pair<String, String>>? {
        if (!prefs.presentationEnabled) return null

        // 1. HTML Clicker & Presenter Portal
        if (uri == "/present" || uri == "/slides" || uri == "/powerpoint") {
            // The page is rebuilt on every request, so a changed device name in prefs shows up on
            // the next load.
            val html = generatePresentationPortalHtml(localIp, port)
            return 200 to ("text/html; charset=utf-8" to html)
        }

        // 2. API: Get Presentation State
        if (uri == "/api/presentation/state" && method == "GET") {
            // Takes one snapshot so all fields in the response come from the same state value.
            val s = _state.value
            val json = JSONObject().apply {
                put("title", s.title)
                put("currentSlide", s.currentSlide)
                put("totalSlides", s.totalSlides)
                put("isPresenting", s.isPresenting)
                put("presenterName", s.presenterName)
                put("mode", s.mode)
                put("notes", s.notes)
                put("pointerX", s.pointerX)
                put("pointerY", s.pointerY)
                put("pointerActive", s.pointerActive)
                put("isBlackout", s.isBlackout)
            }
            return 200 to ("application/json" to json.toString())
        }

        // 3. API: Send Presentation Action (Next, Prev, First, Last, GoTo, Blackout)
        if (uri == "/api/presentation/action" && method == "POST") {
            return handleAction(body)
        }

        // 4. API: Update Laser Pointer Trackpad Coordinates
        if (uri == "/api/presentation/pointer" && method == "POST") {
            return handlePointer(body)
        }

        // 5. API: Load Slide Deck or Google Link
        if (uri == "/api/presentation/load" && method == "POST") {
            return handleLoad(body, localIp, port)
        }

        return null
    }

    private fun handleAction(body: String): Pair<Int, Pair<String, String>> {
        return try {
            val json = JSONObject(body)
            // A missing action defaults to "next", and lowercasing lets "Next" or "NEXT" match the
            // branches below.
            val action = json.optString("action", "next").lowercase()
            // A missing or non-numeric "slide" gives 0, which the goto branch treats as no target.
            val targetSlide = json.optInt("slide", 0)

            val currentState = _state.value
            // Slide numbers are 1-based. For next with current 3 and total 10 the result is 4, and
            // with current 10 and total 10 it stays at 10. If total is below current, the cap is
            // raised to current, so with current 1 and total 0 the result is 1. For prev, current
            // 1 gives 0, which is clamped to 1. Blackout, whiteout and unknown actions keep the
            // current slide.
            val newSlide = when (action) {
                "next" -> (currentState.currentSlide + 1).coerceAtMost(currentState.totalSlides.coerceAtLeast(currentState.currentSlide))
                "prev" -> (currentState.currentSlide - 1).coerceAtLeast(1)
                "first" -> 1
                "last" -> currentState.totalSlides
                "goto" -> if (targetSlide > 0) targetSlide else currentState.currentSlide
                else -> currentState.currentSlide
            }

            // Blackout toggles the black screen, whiteout clears it
            val isBlackout = when (action) {
                "blackout" -> !currentState.isBlackout
                "whiteout" -> false
                else -> currentState.isBlackout
            }

            // Every parsed action, including unknown ones, marks the presentation as active.
            // Pointer and load fields are carried over unchanged.
            _state.value = currentState.copy(
                currentSlide = newSlide,
                isPresenting = true,
                isBlackout = isBlackout
            )

            sessionManager.log("📊 PowerPoint actie: $action (Slide $newSlide)")
            // Invoked after the state is written, so a listener that reads state sees the new
            // slide. It receives the lowercased action string, including values this method does
            // not recognise.
            onSlideAction?.invoke(action, newSlide)

            // Built by hand because newSlide is an Int and needs no escaping. The portal script
            // reads currentSlide from this reply to update its slide counter.
            200 to ("application/json" to """{"status":"ok","currentSlide":$newSlide}""")
        } catch (e: Exception) {
            // Reached mainly when the body is not a JSON object, for example when it is empty.
            // JSONObject.put escapes the exception message, so quotes in it cannot break the JSON.
            400 to ("application/json" to JSONObject().put("error", "${e.message}").toString())
        }
    }

    /**
     * Stores laser pointer coordinates as fractions of the trackpad, with 0 to 1 on each axis. It
     * does not change the slide or the presenting flag.
     */
    private fun handlePointer(body: String): Pair<Int, Pair<String, String>> {
        return try {
            val json = JSONObject(body)
            val active = json.optBoolean("active", false)
            // Missing or non-numeric coordinates fall back to 0.5, the centre, and active defaults
            // to false, which hides the pointer.
            val x = json.optDouble("x", 0.5).toFloat()
            val y = json.optDouble("y", 0.5).toFloat()

            // Clamped here as well as in the portal script, so other clients cannot store values
            // outside 0 to 1. For example, x 1.3 is stored as 1.0 and y -0.2 as 0.0.
            _state.value = _state.value.copy(
                pointerX = x.coerceIn(0f, 1f),
                pointerY = y.coerceIn(0f, 1f),
                pointerActive = active
            )

            200 to ("application/json" to """{"status":"ok"}""")
        } catch (e: Exception) {
            400 to ("application/json" to JSONObject().put("error", "${e.message}").toString())
        }
    }

    /**
     * Starts a new presentation. It resets to slide 1, clears blackout and records the title, the
     * slide count and the mode. A non-blank url is also opened full screen in WebCastActivity.
     */
    private fun handleLoad(body: String, localIp: String, port: Int): Pair<Int, Pair<String, String>> {
        return try {
            val json = JSONObject(body)
            // Defaults apply when a field is absent: title "Presentatie", 10 slides and mode
            // "web_slides". An empty url means a state-only load with no activity launch.
            val title = json.optString("title", "Presentatie")
            val slideCount = json.optInt("totalSlides", 10)
            val mode = json.optString("mode", "web_slides")
            val url = json.optString("url", "").trim()

            // Rejects the request before any state change, so a bad link leaves the previous
            // presentation untouched.
            if (url.isNotBlank() && !isWebUrl(url)) {
                return 400 to ("application/json" to """{"error":"Ongeldige URL"}""")
            }

            // Pointer fields are not reset, so an active pointer from an earlier session carries
            // over.
            _state.value = _state.value.copy(
                title = title,
                totalSlides = slideCount,
                currentSlide = 1,
                isPresenting = true,
                mode = mode,
                isBlackout = false
            )

            sessionManager.log("📊 Presentatie geladen: '$title' via $mode")

            // If a URL (e.g., Google Slides embed link) is provided, open it in WebCastActivity
            if (url.isNotBlank()) {
                // The post returns at once, so the 200 response does not wait for the activity to
                // start. A launch failure inside the posted block is not caught by the try around
                // this method.
                mainHandler.post {
                    val intent = Intent(context, WebCastActivity::class.java).apply {
                        putExtra("WEB_URL", url)
                        // NEW_TASK is needed because context may not be an Activity. SINGLE_TOP
                        // hands the intent to an existing top WebCastActivity instead of stacking
                        // a new one.
                        addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_NEW_TASK)
                    }
                    context.startActivity(intent)
                }
            }

            200 to ("application/json" to """{"status":"ok","message":"Presentatie gestart"}""")
        } catch (e: Exception) {
            400 to ("application/json" to JSONObject().put("error", "${e.message}").toString())
        }
    }

    private fun isWebUrl(url: String): Boolean {
        val uri = Uri.parse(url)
        // A relative or scheme-less string parses with a null scheme and is rejected here.
        val scheme = uri.scheme?.lowercase() ?: return false
        return (scheme == "http" || scheme == "https") && !uri.host.isNullOrBlank()
    }

    /**
     * Builds the self-contained portal page, which has three tabs: a clicker with a local timer
     * and a pointer trackpad, screen sharing, and a slide-URL loader. Its script calls only the
     * endpoints above. Buttons and the arrow, Page, space, B and Home keys post actions.
     * Pointer-down and pointer-move with a button held send active coordinates, and pointer-up or
     * pointer-cancel send an inactive one. The screen-share and URL tabs post to the load
     * endpoint. The timer runs only in the browser and is never sent to the receiver.
     */
    private fun generatePresentationPortalHtml(localIp: String, port: Int): String {
        val deviceName = prefs.deviceName
        // Inside this raw string, every $name and ${...} is Kotlin interpolation, filled in when
        // the page is built. That is how deviceName, localIp and port get into the page. Any
        // JavaScript template literal added to the script would be expanded here too, so the
        // script uses string concatenation. trimIndent strips the shared leading indentation from
        // the page.
        return """
<!DOCTYPE html>
<html lang="nl">
<head>
  <meta charset="utf-8">
  <meta name="viewport" content="width=device-width, initial-scale=1.0, user-scalable=no">
  <title>$deviceName • PowerPoint & Presentatie Portal</title>
  <style>
    :root {
      --bg: #090d16;
      --card: #131c2e;
      --card-border: #1e293b;
      --primary: #2563eb;
      --primary-hover: #1d4ed8;
      --accent: #38bdf8;
      --green: #10b981;
      --red: #ef4444;
      --text: #f8fafc;
      --text-muted: #94a3b8;
    }
    * { box-sizing: border-box; margin: 0; padding: 0; font-family: -apple-system, BlinkMacSystemFont, 'Segoe UI', Roboto, Helvetica, Arial, sans-serif; }
    body { background: var(--bg); color: var(--text); min-height: 100vh; display: flex; flex-direction: column; align-items: center; padding: 16px; }
    .header { width: 100%; max-width: 650px; display: flex; align-items: center; justify-content: space-between; margin-bottom: 20px; padding: 12px 16px; background: var(--card); border: 1px solid var(--card-border); border-radius: 16px; }
    .header h1 { font-size: 1.15rem; font-weight: 700; color: #fff; }
    .badge { background: rgba(16, 185, 129, 0.2); color: var(--green); border: 1px solid var(--green); padding: 4px 10px; border-radius: 999px; font-size: 0.75rem; font-weight: 600; }
    
    .nav { width: 100%; max-width: 650px; display: flex; gap: 8px; margin-bottom: 16px; }
    .nav-btn { flex: 1; padding: 10px; background: var(--card); border: 1px solid var(--card-border); color: var(--text-muted); border-radius: 12px; font-weight: 600; font-size: 0.85rem; cursor: pointer; text-align: center; }
    .nav-btn.active { background: var(--primary); color: #fff; border-color: var(--primary); }

    .tab-content { width: 100%; max-width: 650px; display: none; }
    .tab-content.active { display: block; }

    .card { background: var(--card); border: 1px solid var(--card-border); border-radius: 16px; padding: 20px; margin-bottom: 16px; }
    .card h2 { font-size: 1rem; margin-bottom: 8px; color: var(--accent); }
    .card p { font-size: 0.85rem; color: var(--text-muted); line-height: 1.4; margin-bottom: 16px; }

    .btn { display: inline-flex; align-items: center; justify-content: center; gap: 8px; width: 100%; padding: 14px; background: var(--primary); color: #fff; border: none; border-radius: 12px; font-size: 1rem; font-weight: 600; cursor: pointer; transition: 0.2s; }
    .btn:hover { background: var(--primary-hover); }
    .btn-green { background: var(--green); }
    .btn-red { background: var(--red); }
    .btn-secondary { background: #334155; color: #fff; }

    /* Clicker Grid */
    .clicker-grid { display: grid; grid-template-columns: 1fr 1fr; gap: 12px; margin-bottom: 16px; }
    .click-big { height: 90px; font-size: 1.25rem; font-weight: 700; border-radius: 16px; }
    .slide-status { text-align: center; font-size: 1.5rem; font-weight: 800; color: var(--accent); padding: 12px; }

    /* Timer */
    .timer-box { text-align: center; margin-bottom: 16px; padding: 12px; background: rgba(0,0,0,0.3); border-radius: 12px; }
    .timer-digits { font-size: 2.2rem; font-weight: 800; font-variant-numeric: tabular-nums; color: #fff; }
    .timer-controls { display: flex; gap: 8px; justify-content: center; margin-top: 8px; }
    .timer-btn { padding: 6px 14px; border-radius: 8px; border: 1px solid var(--card-border); background: #1e293b; color: #fff; font-size: 0.8rem; cursor: pointer; }

    /* Laser Trackpad */
    .trackpad { width: 100%; height: 180px; background: #000; border: 2px dashed #334155; border-radius: 14px; position: relative; touch-action: none; cursor: crosshair; display: flex; align-items: center; justify-content: center; color: #64748b; font-size: 0.85rem; font-weight: 600; }
    .laser-dot { width: 14px; height: 14px; background: #ff0044; box-shadow: 0 0 12px #ff0044; border-radius: 50%; position: absolute; pointer-events: none; display: none; }

    input[type="text"] { width: 100%; padding: 12px 14px; background: #090d16; border: 1px solid var(--card-border); color: #fff; border-radius: 10px; margin-bottom: 12px; font-size: 0.9rem; }
  </style>
</head>
<body>
  <div class="header">
    <div>
      <h1>📊 $deviceName</h1>
      <p style="font-size:0.75rem; color:var(--text-muted);">PowerPoint & Presentation Suite</p>
    </div>
    <div class="badge" id="netStatus">ONLINE</div>
  </div>

  <div class="nav">
    <div class="nav-btn active" onclick="setTab('clicker')">📱 Clicker Remote</div>
    <div class="nav-btn" onclick="setTab('webrtc')">💻 Deel Scherm</div>
    <div class="nav-btn" onclick="setTab('slides')">📊 Slide Deck</div>
  </div>

  <!-- TAB 1: Clicker Remote -->
  <div id="tab-clicker" class="tab-content active">
    <div class="card">
      <div class="timer-box">
        <div class="timer-digits" id="timer">00:00</div>
        <div class="timer-controls">
          <button class="timer-btn" onclick="startTimer()">▶ Start</button>
          <button class="timer-btn" onclick="pauseTimer()">⏸ Pauze</button>
          <button class="timer-btn" onclick="resetTimer()">🔄 Reset</button>
        </div>
      </div>

      <div class="slide-status">Slide <span id="currentSlideNum">1</span></div>

      <div class="clicker-grid">
        <button class="btn btn-secondary click-big" onclick="sendAction('prev')">◀ Vorige</button>
        <button class="btn btn-green click-big" onclick="sendAction('next')">Volgende ▶</button>
      </div>

      <div class="clicker-grid">
        <button class="btn btn-secondary" onclick="sendAction('blackout')">◼ Zwart Scherm</button>
        <button class="btn btn-secondary" onclick="sendAction('first')">⏮ Eerste</button>
      </div>

      <h2 style="margin-top:16px;">🔴 Virtuele Laserpointer</h2>
      <p>Beweeg je vinger of muis over het vlak om een laserstip op de TV te projecteren:</p>
      <div class="trackpad" id="trackpad">
        Beweeg hier voor laserpointer
        <div class="laser-dot" id="dot"></div>
      </div>
    </div>
  </div>

  <!-- TAB 2: WebRTC Screen & PPT Share -->
  <div id="tab-webrtc" class="tab-content">
    <div class="card">
      <h2>💻 Draadloos Scherm & PowerPoint Delen</h2>
      <p>Kies je PowerPoint-diashow of het hele scherm om met 60fps in Full HD naar $deviceName te streamen (geen software installatie nodig!).</p>
      <button class="btn" id="startShareBtn" onclick="startScreenShare()">▶ Start PowerPoint Schermdeling</button>
      <video id="localPreview" autoplay playsinline muted style="width:100%; border-radius:12px; margin-top:16px; display:none; background:#000;"></video>
    </div>
  </div>

  <!-- TAB 3: Web Slides / Google Slides / PDF -->
  <div id="tab-slides" class="tab-content">
    <div class="card">
      <h2>📊 Presentatie Link of Deck Inladen</h2>
      <p>Plak een Google Slides, Canva, Marp of PDF link om deze schermvullend op de ontvanger te tonen:</p>
      <input type="text" id="slideUrl" placeholder="https://docs.google.com/presentation/d/.../embed" />
      <button class="btn btn-green" onclick="loadSlideUrl()">🚀 Start Presentatie op Scherm</button>
    </div>
  </div>

  <script>
    let seconds = 0;
    let timerInterval = null;

    function setTab(name) {
      document.querySelectorAll('.tab-content').forEach(el => el.classList.remove('active'));
      document.querySelectorAll('.nav-btn').forEach(el => el.classList.remove('active'));
      document.getElementById('tab-' + name).classList.add('active');
      event.target.classList.add('active');
    }

    function startTimer() {
      if (timerInterval) return;
      timerInterval = setInterval(() => {
        seconds++;
        const m = String(Math.floor(seconds / 60)).padStart(2, '0');
        const s = String(seconds % 60).padStart(2, '0');
        document.getElementById('timer').innerText = m + ':' + s;
      }, 1000);
    }
    function pauseTimer() { clearInterval(timerInterval); timerInterval = null; }
    function resetTimer() { pauseTimer(); seconds = 0; document.getElementById('timer').innerText = '00:00'; }

    async function sendAction(action) {
      try {
        const res = await fetch('/api/presentation/action', {
          method: 'POST',
          headers: {'Content-Type': 'application/json'},
          body: JSON.stringify({ action: action })
        });
        const data = await res.json();
        if (data.currentSlide) {
          document.getElementById('currentSlideNum').innerText = data.currentSlide;
        }
      } catch (e) { console.error(e); }
    }

    // Keyboard support (Logitech presenter & arrow keys)
    window.addEventListener('keydown', (e) => {
      if (e.key === 'ArrowRight' || e.key === 'PageDown' || e.key === ' ') { sendAction('next'); }
      else if (e.key === 'ArrowLeft' || e.key === 'PageUp') { sendAction('prev'); }
      else if (e.key === 'b' || e.key === 'B') { sendAction('blackout'); }
      else if (e.key === 'Home') { sendAction('first'); }
    });

    // Laserpointer Trackpad
    const trackpad = document.getElementById('trackpad');
    const dot = document.getElementById('dot');

    function updatePointer(e, active) {
      const rect = trackpad.getBoundingClientRect();
      const clientX = e.touches ? e.touches[0].clientX : e.clientX;
      const clientY = e.touches ? e.touches[0].clientY : e.clientY;
      const x = Math.max(0, Math.min(1, (clientX - rect.left) / rect.width));
      const y = Math.max(0, Math.min(1, (clientY - rect.top) / rect.height));

      if (active) {
        dot.style.display = 'block';
        dot.style.left = (x * 100) + '%';
        dot.style.top = (y * 100) + '%';
      } else {
        dot.style.display = 'none';
      }

      fetch('/api/presentation/pointer', {
        method: 'POST',
        headers: {'Content-Type': 'application/json'},
        body: JSON.stringify({ active: active, x: x, y: y })
      }).catch(() => {});
    }

    trackpad.addEventListener('pointerdown', (e) => { trackpad.setPointerCapture(e.pointerId); updatePointer(e, true); });
    trackpad.addEventListener('pointermove', (e) => { if (e.buttons > 0) updatePointer(e, true); });
    trackpad.addEventListener('pointerup', (e) => updatePointer(e, false));
    trackpad.addEventListener('pointercancel', (e) => updatePointer(e, false));

    // Screen Share
    async function startScreenShare() {
      try {
        const stream = await navigator.mediaDevices.getDisplayMedia({ video: { cursor: 'always' }, audio: true });
        const video = document.getElementById('localPreview');
        video.srcObject = stream;
        video.style.display = 'block';
        document.getElementById('startShareBtn').innerText = '⏹ Schermdeling Actief';
        document.getElementById('startShareBtn').classList.add('btn-red');
        
        // Notify receiver
        await fetch('/api/presentation/load', {
          method: 'POST',
          headers: {'Content-Type': 'application/json'},
          body: JSON.stringify({ title: 'Live PowerPoint Presentatie', mode: 'webrtc_mirror', url: 'http://$localIp:$port/present' })
        });
      } catch (err) {
        alert('Schermdeling geannuleerd of niet ondersteund door browser');
      }
    }

    async function loadSlideUrl() {
      const url = document.getElementById('slideUrl').value.trim();
      if (!url) return alert('Voer een geldige presentatie URL in');
      await fetch('/api/presentation/load', {
        method: 'POST',
        headers: {'Content-Type': 'application/json'},
        body: JSON.stringify({ title: 'Online Slides', mode: 'web_slides', url: url })
      });
      alert('Presentatie gestart op TV!');
    }
  </script>
</body>
</html>
        """.trimIndent()
    }
}
