// Stand-in for the Klee server, used by the tests and by runs: starts it by hand and prints the base URL.
// Args: [port] [apk-file versionCode versionName [minVersionCode]]; -Dklee.stub.data=<file> replaces the data file.
package ru.solnenex.klee.stub

import java.io.File

fun main(args: Array<String>) {
    val data = System.getProperty("klee.stub.data")?.let { StubData.parse(File(it).readText()) } ?: StubData.load()
    val stub = KleeStub(data).start(args.getOrNull(0)?.toInt() ?: 0)
    args.getOrNull(1)?.let { apk ->
        stub.setUpdate(args[2].toInt(), args[3], args.getOrNull(4)?.toInt() ?: 0, File(apk).readBytes())
    }
    Runtime.getRuntime().addShutdownHook(Thread(stub::close))
    println(stub.baseUrl)
    Thread.currentThread().join()
}
