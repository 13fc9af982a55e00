package ru.solnenex.klee.tools

import org.json.JSONObject

/**
 * Инструмент устройства: исполняет действие по JSON-аргументам
 * и возвращает результат для ответа.
 */
fun interface DeviceTool {
    /**
     * Exceptions thrown from run are turned into a failure result by DeviceToolRegistry.execute.
     */
    suspend fun run(args: JSONObject, ctx: ToolContext): ToolResult
}
