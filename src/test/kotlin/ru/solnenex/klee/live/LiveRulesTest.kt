/*
 * Tests the live voice protocol and its audio helpers. LiveProtocol turns server JSON frames into
 * LiveEvent values, returns null for unknown or malformed frames, and builds connect URLs and
 * device-result frames. PreReadyBuffer holds microphone chunks until release. MicGain boosts quiet
 * 16-bit PCM and clamps it. SpectrumBands maps FFT bytes to bands between 0 and 1.
 */
package ru.solnenex.klee.live

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test

class LiveRulesTest {

    @Test
    fun protocolParsesServerFrames() {
        val p = LiveProtocol::parse
        assertEquals(LiveEvent.Ready, p("""{"type":"ready","x":1}"""))
        for ((name, state) in listOf("listening" to LiveState.LISTENING, "recording" to LiveState.RECORDING,
                "thinking" to LiveState.THINKING, "speaking" to LiveState.SPEAKING)) {
            assertEquals(LiveEvent.State(state), p("""{"type":"state","state":"$name"}"""))
        }
        // A state name outside the four known ones gives null, not an event.
        assertNull(p("""{"type":"state","state":"ended"}"""))
        assertEquals(LiveEvent.Subtitle("привет"), p("""{"type":"delta","text":"привет"}"""))
        assertEquals(LiveEvent.ReplyEnd, p("""{"type":"reply_end"}"""))
        assertEquals(LiveEvent.Ended, p("""{"type":"ended"}"""))
        // An error frame without a message gets a default text.
        assertEquals(LiveEvent.Error("Ошибка"), p("""{"type":"error"}"""))
        assertEquals(LiveEvent.Error("quota"), p("""{"type":"error","message":"quota"}"""))
        assertEquals(LiveEvent.BargeIn, p("""{"type":"vad","event":"barge_in"}"""))
        assertNull(p("""{"type":"vad","event":"silence"}"""))
        val call = p("""{"type":"device_call","id":"7","name":"set_timer","args":{"seconds":5}}""") as LiveEvent.DeviceCall
        assertEquals(listOf("7", "set_timer", 5), listOf(call.id, call.name, call.args.getInt("seconds")))
        // Non-object args become an empty JSONObject. A call missing its id or its name is dropped
        // entirely.
        assertEquals(0, (p("""{"type":"device_call","id":"7","name":"x","args":3}""") as LiveEvent.DeviceCall).args.length())
        assertNull(p("""{"type":"device_call","name":"set_timer"}"""))
        assertNull(p("""{"type":"device_call","id":"7"}"""))
        assertEquals(LiveEvent.DeviceCancel("7"), p("""{"type":"device_cancel","id":"7"}"""))
        assertNull(p("""{"type":"device_cancel"}"""))
        // Unknown type, missing type, truncated JSON, an array and an empty string each give null
        // instead of throwing. The frame itself serves as the failure message.
        for (junk in listOf("""{"type":"hello"}""", """{"state":"listening"}""", "{", "[]", "")) assertNull(junk, p(junk))
    }

    @Test
    fun connectUrlAndResult() {
        // client, v, comma-joined caps and, only when the flag is true, mode=assistant are
        // appended. An existing query is continued with & instead of a second ?.
        assertEquals("ws://h/api/live?client=android&v=14&caps=a,b&mode=assistant",
            LiveProtocol.connectUrl("ws://h/api/live", 14, listOf("a", "b"), true))
        assertEquals("wss://h/live?t=1&client=android&v=3&caps=a",
            LiveProtocol.connectUrl("wss://h/live?t=1", 3, listOf("a")))
        val result = org.json.JSONObject(LiveProtocol.deviceResult("7", false, "нет"))
        assertEquals(listOf("device_result", "7", false, "нет"),
            listOf(result.get("type"), result.get("id"), result.get("ok"), result.get("result")))
    }

    @Test
    fun preReadyBufferHoldsTheLatestChunksUntilReady() {
        val sent = mutableListOf<Pair<ByteArray, Int>>()
        val buffer = PreReadyBuffer { bytes, length -> sent += bytes to length }
        val chunk = ByteArray(4)
        // One array is reused for 160 chunks of 3 used bytes each. The buffer keeps the latest
        // 150, so chunk 10 comes out first and chunk 159 last, each copied and trimmed to 3 bytes.
        for (i in 0 until 160) {
            chunk.fill(i.toByte())
            buffer.accept(chunk, 3)
        }
        assertTrue(sent.isEmpty())
        buffer.release()
        assertEquals(150, sent.size)
        assertArrayEquals(byteArrayOf(10, 10, 10), sent.first().first)
        assertEquals(3, sent.first().second)
        assertArrayEquals(ByteArray(3) { 159.toByte() }, sent.last().first)
        // After release, chunks pass straight through with the caller's own array and length.
        buffer.accept(chunk, 2)
        assertSame(chunk, sent.last().first)
        assertEquals(151, sent.size)
    }

    @Test
    fun micGainRaisesQuietSpeechOnlyAndClips() {
        // Encodes samples as 16-bit little-endian PCM. samples() decodes them, taking the sign
        // from the high byte.
        fun pcm(vararg samples: Int) = ByteArray(samples.size * 2).also {
            samples.forEachIndexed { i, s -> it[2 * i] = s.toByte(); it[2 * i + 1] = (s shr 8).toByte() }
        }
        fun samples(pcm: ByteArray) = List(pcm.size / 2) { (pcm[2 * it + 1].toInt() shl 8) or (pcm[2 * it].toInt() and 0xFF) }

        val quiet = pcm(1000, -1000)
        MicGain().process(quiet, quiet.size)
        val raised = samples(quiet)
        // ±1000 comes out between 10,000 and 20,000 in magnitude, with the sign symmetry kept.
        assertTrue("$raised", raised[0] in 10_000..20_000 && raised[1] == -raised[0])

        val loud = pcm(-32768, 32767, 20000)
        MicGain().process(loud, loud.size)
        // -32768 is clamped to -32767. 20000 passes unchanged, showing that loud samples are not
        // raised.
        assertEquals(listOf(-32767, 32767, 20000), samples(loud))
    }

    @Test
    fun spectrumBandsStayInRange() {
        // Input too short for any band gives zeros at the requested size. A constant 100 saturates
        // every band at 1, and all zeros leave every band at 0.
        assertArrayEquals(FloatArray(8), SpectrumBands.fromFft(ByteArray(4), 8), 0f)
        val mixed = SpectrumBands.fromFft(ByteArray(1024) { (it * 37).toByte() }, 24)
        assertEquals(24, mixed.size)
        assertTrue(mixed.all { it in 0f..1f } && mixed.any { it > 0f })
        assertTrue(SpectrumBands.fromFft(ByteArray(1024) { 100 }, 24).all { it == 1f })
        assertTrue(SpectrumBands.fromFft(ByteArray(1024), 24).all { it == 0f })
    }
}
