// Stand-in for the Klee server, used by the tests and by runs: web login, device link, todos,
// widgets snapshot, update and the live socket, served in-process by MockWebServer on 127.0.0.1.
package ru.solnenex.klee.stub

import java.io.Closeable
import java.net.InetAddress
import java.net.URLDecoder
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.Clock
import java.time.Instant
import java.time.format.DateTimeFormatter
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import java.util.logging.Level
import java.util.logging.Logger
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.json.JSONArray
import org.json.JSONObject

class KleeStub(
    data: StubData = StubData.load(),
    private val clock: Clock = Clock.systemDefaultZone(),
) : Closeable {

    private class Update(val versionCode: Int, val versionName: String, val minVersionCode: Int, val apk: ByteArray, val sha256: String)

    private val server = MockWebServer()
    private val users = data.users.associateBy { it.email }
    private val phrases = data.phrases
    private val todoLists = data.users.associate { it.email to it.todos.toMutableList() } // guarded by itself
    private val sessions = ConcurrentHashMap<String, StubUser>()
    private val tokens = ConcurrentHashMap<String, StubUser>()
    private val random = SecureRandom()
    private val downloads = AtomicInteger()
    @Volatile private var update: Update? = null
    @Volatile private var url: String? = null

    /** The live WebSocket endpoint: frames to send to the app and frames the app sent. */
    val live = StubLive()

    /** `http://127.0.0.1:<port>`, no trailing slash; after [start]. */
    val baseUrl: String get() = url ?: error("KleeStub.start() first")

    /** How many times the APK was downloaded. */
    val apkDownloads: Int get() = downloads.get()

    /** Binds 127.0.0.1:[port] (0 = a free port). */
    fun start(port: Int = 0): KleeStub = apply {
        Logger.getLogger(MockWebServer::class.java.name).level = Level.WARNING
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = route(request)
        }
        server.start(InetAddress.getByName("127.0.0.1"), port)
        url = "http://127.0.0.1:${server.port}"
    }

    /** Web login as the login form does it: the `klee_session` cookie value, or null for bad credentials. */
    fun login(email: String, password: String): String? =
        users[email]?.takeIf { it.password == password }?.let { newKey().also { key -> sessions[key] = it } }

    /** A new device token for [email], as `/api/app/device/link` would give it. */
    fun issueToken(email: String): String = newKey().also { tokens[it] = user(email) }

    /** Whether [token] is a live device token (false after refresh or unlink). */
    fun isTokenValid(token: String): Boolean = tokens.containsKey(token)

    fun todos(email: String): List<StubTodo> = list(email).let { synchronized(it) { it.toList() } }

    /** Adds the todo, or replaces the one with the same id. */
    fun addTodo(
        email: String, id: String, title: String, deadlineAt: Instant?,
        important: Boolean = false, list: String = "", color: String = "pink", completedAt: Instant? = null,
    ) {
        val todo = StubTodo(id, title, deadlineAt, completedAt, important, list, color)
        list(email).let { synchronized(it) { it.removeAll { t -> t.id == id }; it += todo } }
    }

    fun removeTodo(email: String, id: String) {
        list(email).let { synchronized(it) { it.removeAll { t -> t.id == id } } }
    }

    /** Serves an update; [sha256] overrides the real digest of [apk] (to simulate a corrupt download). */
    fun setUpdate(versionCode: Int, versionName: String, minVersionCode: Int, apk: ByteArray, sha256: String? = null) {
        val digest = MessageDigest.getInstance("SHA-256").digest(apk).joinToString("") { "%02x".format(it) }
        update = Update(versionCode, versionName, minVersionCode, apk, sha256 ?: digest)
    }

    fun clearUpdate() { update = null }

    override fun close() {
        live.shutdown()
        server.shutdown()
    }

    private fun user(email: String) = users[email] ?: throw IllegalArgumentException("no stub user $email")
    private fun list(email: String) = todoLists.getValue(user(email).email)
    private fun newKey() = ByteArray(16).also(random::nextBytes).joinToString("") { "%02x".format(it) }

    private fun route(r: RecordedRequest): MockResponse {
        val path = r.requestUrl?.encodedPath ?: "/"
        val get = r.method == "GET"
        return when {
            path == "/login" && get -> html(200, LOGIN_PAGE)
            path == "/login" && r.method == "POST" -> webLogin(r)
            path == "/api/app/device/link" && r.method == "POST" -> {
                val user = sessionOf(r) ?: return status(401)
                json(JSONObject().put("token", issueToken(user.email)))
            }
            path == "/api/app/device/refresh" && r.method == "POST" -> {
                val token = bearer(r)
                val user = token?.let(tokens::remove) ?: return status(401)
                json(JSONObject().put("token", issueToken(user.email)))
            }
            path == "/api/app/device/unlink" && r.method == "POST" ->
                if (bearer(r)?.let(tokens::remove) != null) status(204) else status(401)
            path == "/api/app/update" && get -> update?.let { u ->
                json(JSONObject().put("versionCode", u.versionCode).put("versionName", u.versionName)
                    .put("minVersionCode", u.minVersionCode).put("apkUrl", "$baseUrl/api/app/update/apk")
                    .put("sha256", u.sha256))
            } ?: status(204)
            path == "/api/app/update/apk" && get -> update?.let { u ->
                downloads.incrementAndGet()
                MockResponse().setHeader("Content-Type", "application/vnd.android.package-archive")
                    .setBody(Buffer().write(u.apk))
            } ?: status(404)
            path == "/api/live" && get -> api(r) { user ->
                if (!user.voice) status(403) else live.accept(r.requestUrl?.encodedQuery)
            }
            path == "/api/space/todos" && get -> api(r) { user ->
                json(JSONObject().put("todos", JSONArray(todos(user.email).map(::todoJson))))
            }
            path.startsWith("/api/space/todos/") && r.method == "PATCH" -> api(r) { user -> complete(r, user) }
            path == "/api/app/widgets" && get -> api(r) { user -> json(snapshot(user)) }
            path.startsWith("/api/") -> status(404)
            get -> html(200, CHAT_PAGE)
            else -> status(404)
        }
    }

    private fun webLogin(r: RecordedRequest): MockResponse {
        val form = r.body.readUtf8().split('&').filter { it.isNotEmpty() }.associate {
            val (k, v) = (it.split('=', limit = 2) + "").map { s -> URLDecoder.decode(s, "UTF-8") }
            k to v
        }
        val session = login(form["email"].orEmpty(), form["password"].orEmpty())
            ?: return html(401, LOGIN_PAGE.replace("<form", "<p>Неверная почта или пароль</p><form"))
        return status(302).setHeader("Location", "/")
            .setHeader("Set-Cookie", "$SESSION_COOKIE=$session; Path=/; HttpOnly")
    }

    private fun complete(r: RecordedRequest, user: StubUser): MockResponse {
        val id = URLDecoder.decode(r.requestUrl!!.encodedPath.substringAfterLast('/'), "UTF-8")
        val completed = runCatching { JSONObject(r.body.readUtf8()).getBoolean("completed") }.getOrNull()
            ?: return status(400)
        val todos = list(user.email)
        val todo = synchronized(todos) {
            val i = todos.indexOfFirst { it.id == id }
            if (i < 0) return status(404)
            val old = todos[i]
            old.copy(completedAt = if (completed) old.completedAt ?: clock.instant() else null).also { todos[i] = it }
        }
        return json(todoJson(todo))
    }

    /** Today's list (server's day, clock zone): open with a deadline up to the end of today, then done today. */
    private fun snapshot(user: StubUser): JSONObject {
        val now = clock.instant()
        val zone = clock.zone
        val today = now.atZone(zone).toLocalDate()
        val start = today.atStartOfDay(zone).toInstant()
        val end = today.plusDays(1).atStartOfDay(zone).toInstant()
        val all = todos(user.email)
        val open = all.filter { it.completedAt == null && it.deadlineAt != null && it.deadlineAt < end }
            .sortedBy { it.deadlineAt }
        val done = all.filter { it.completedAt != null && it.completedAt >= start && it.completedAt < end }
            .sortedBy { it.completedAt }
        val items = (open + done).map { t ->
            val d = t.deadlineAt
            val label = when {
                d == null -> null
                d >= start && d < end -> HH_MM.format(d.atZone(zone))
                else -> DD_MM.format(d.atZone(zone))
            }
            JSONObject().put("id", t.id).put("title", t.title).put("listTitle", t.list).put("color", t.color)
                .put("when", label ?: JSONObject.NULL)
                .put("overdue", t.completedAt == null && d != null && d < now)
                .put("important", t.important).put("done", t.completedAt != null)
        }
        val phrase = if (phrases.isEmpty()) "" else phrases[(today.dayOfYear - 1) % phrases.size]
        return JSONObject().put("day", today.toString()).put("spaceEnabled", user.space)
            .put("todos", JSONArray(items))
            .put("counts", JSONObject().put("done", done.size).put("total", items.size))
            .put("phrase", JSONObject().put("text", phrase))
    }

    private fun todoJson(t: StubTodo) = JSONObject().put("id", t.id).put("title", t.title)
        .put("deadlineAt", t.deadlineAt?.toString() ?: JSONObject.NULL)
        .put("completedAt", t.completedAt?.toString() ?: JSONObject.NULL)
        .put("important", t.important)

    private fun bearer(r: RecordedRequest): String? =
        r.getHeader("Authorization")?.takeIf { it.startsWith("Bearer ") }?.substring(7)?.trim()

    /** 401 without a live token, 402 without access, else [ok]. */
    private fun api(r: RecordedRequest, ok: (StubUser) -> MockResponse): MockResponse {
        val user = bearer(r)?.let(tokens::get) ?: return status(401)
        return if (user.access) ok(user) else status(402)
    }

    private fun sessionOf(r: RecordedRequest): StubUser? = r.headers.values("Cookie")
        .flatMap { it.split(';') }.map { it.trim() }
        .firstNotNullOfOrNull { c -> c.removePrefix("$SESSION_COOKIE=").takeIf { it != c }?.let(sessions::get) }

    private fun status(code: Int) = MockResponse().setResponseCode(code)
    private fun json(o: JSONObject) = MockResponse().setHeader("Content-Type", "application/json; charset=utf-8").setBody(o.toString())
    private fun html(code: Int, body: String) =
        MockResponse().setResponseCode(code).setHeader("Content-Type", "text/html; charset=utf-8").setBody(body)

    companion object {
        const val SESSION_COOKIE = "klee_session"
        private val HH_MM = DateTimeFormatter.ofPattern("HH:mm")
        private val DD_MM = DateTimeFormatter.ofPattern("dd.MM")
        private const val LOGIN_PAGE = "<!doctype html><html><body><h1>Klee</h1>" +
            "<form method=\"post\" action=\"/login\"><input name=\"email\" type=\"email\">" +
            "<input name=\"password\" type=\"password\"><button type=\"submit\">Войти</button></form></body></html>"
        private const val CHAT_PAGE = "<!doctype html><html><body><h1>Klee</h1><div id=\"chat\"></div></body></html>"
    }
}
