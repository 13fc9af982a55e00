// Stand-in for the Klee server, used by the tests and by runs: its data (users, todos, phrases).
package ru.solnenex.klee.stub

import java.time.Duration
import java.time.Instant
import org.json.JSONObject

/** A todo as the stub keeps it; [list] and [color] (a StickerPaint name) feed the widget snapshot. */
data class StubTodo(
    val id: String,
    val title: String,
    val deadlineAt: Instant?,
    val completedAt: Instant? = null,
    val important: Boolean = false,
    val list: String = "",
    val color: String = "pink",
)

/** access=false → 402 on every API; voice=false → 403 on the live socket; space → spaceEnabled. */
data class StubUser(
    val email: String,
    val password: String,
    val access: Boolean = true,
    val voice: Boolean = true,
    val space: Boolean = true,
    val todos: List<StubTodo> = emptyList(),
)

class StubData(val users: List<StubUser>, val phrases: List<String>) {
    companion object {
        /** Reads the class path resource (stubs/data/klee-stub.json in the build). */
        fun load(resource: String = "/klee-stub.json", now: Instant = Instant.now()): StubData {
            val text = StubData::class.java.getResourceAsStream(resource)
                ?.use { it.readBytes().toString(Charsets.UTF_8) }
                ?: error("stub data $resource is not on the class path")
            return parse(text, now)
        }

        /**
         * Todo times are offsets from [now] (the load time), so the data never goes stale:
         * "deadlineIn" / "completedIn" are ISO-8601 durations ("PT3H", "-PT30M", "P2D"); absent or null = none.
         */
        fun parse(json: String, now: Instant = Instant.now()): StubData {
            val root = JSONObject(json)
            fun at(o: JSONObject, key: String): Instant? =
                if (o.isNull(key)) null else now.plus(Duration.parse(o.getString(key)))
            val users = root.getJSONArray("users").let { arr ->
                (0 until arr.length()).map { i ->
                    val u = arr.getJSONObject(i)
                    val todos = u.optJSONArray("todos")?.let { ts ->
                        (0 until ts.length()).map { j ->
                            val t = ts.getJSONObject(j)
                            StubTodo(
                                id = t.getString("id"),
                                title = t.getString("title"),
                                deadlineAt = at(t, "deadlineIn"),
                                completedAt = at(t, "completedIn"),
                                important = t.optBoolean("important"),
                                list = t.optString("list"),
                                color = t.optString("color", "pink"),
                            )
                        }
                    }.orEmpty()
                    StubUser(
                        email = u.getString("email"),
                        password = u.getString("password"),
                        access = u.optBoolean("access", true),
                        voice = u.optBoolean("voice", true),
                        space = u.optBoolean("space", true),
                        todos = todos,
                    )
                }
            }
            val phrases = root.optJSONArray("phrases")?.let { p -> (0 until p.length()).map { p.getString(it) } }
            return StubData(users, phrases.orEmpty())
        }
    }
}
