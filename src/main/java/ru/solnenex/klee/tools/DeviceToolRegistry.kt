/*
 * Merges each tool group's name map into one lookup table and runs a tool by name. An unknown
 * name, or any Exception the tool throws, becomes a failure result.
 */
package ru.solnenex.klee.tools

import java.util.concurrent.CancellationException
import org.json.JSONObject

object DeviceToolRegistry {
    private val tools: Map<String, DeviceTool> = buildMap {
        putAll(ClockTools.all)
        putAll(AlarmTools.all)
        putAll(AppTools.all)
        putAll(CommTools.all)
        putAll(MediaTools.all)
        putAll(StateTools.all)
    }

    /** Имена действий, которые этот слой умеет исполнить. */
    val caps: Set<String> get() = tools.keys

    suspend fun execute(name: String, args: JSONObject, ctx: ToolContext): ToolResult {
        val tool = tools[name] ?: return ToolResult.fail("приложение не умеет «$name»")
        return try {
            tool.run(args, ctx)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            ToolResult.fail(e.message ?: "внутренняя ошибка")
        }
    }
}
