/*
 * Opens the dialer or an SMS draft for a given number and leaves the final call or send to the
 * user. A blank or whitespace-only number fails before any intent is built.
 */
package ru.solnenex.klee.tools

import android.content.Intent
import android.net.Uri

object CommTools {
    private val dialNumber = DeviceTool { args, ctx ->
        val number = args.optString("number").trim()
        if (number.isEmpty()) return@DeviceTool ToolResult.fail("не указан номер")
        // Uri.encode escapes characters such as # so they stay part of the number inside the tel:
        // URI.
        val intent = Intent(Intent.ACTION_DIAL, Uri.parse("tel:${Uri.encode(number)}"))
        ctx.launch(intent, "Открыла набор номера $number, осталось нажать вызов.")
    }

    /** Открыть СМС с уже вписанным текстом; отправка всё равно за пользователем. */
    private val composeSms = DeviceTool { args, ctx ->
        val number = args.optString("number").trim()
        if (number.isEmpty()) return@DeviceTool ToolResult.fail("не указан номер")
        val intent = Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:${Uri.encode(number)}"))
            .putExtra("sms_body", args.optString("text"))
        ctx.launch(intent, "Открыла сообщение для $number, осталось нажать отправить.")
    }

    val all: Map<String, DeviceTool> = mapOf(
        "dial_number" to dialNumber,
        "compose_sms" to composeSms,
    )
}
