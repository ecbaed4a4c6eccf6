/*
 * Runs a batch of shell commands in one su process and returns its trimmed stdout, while stderr
 * passes straight through to this process.
 */
package com.lorrirex.updater.lib

class Terminal {
    fun execWithSu(commands: Array<String>): String {
        val process = ProcessBuilder("su").redirectError(ProcessBuilder.Redirect.INHERIT).start()
        // Closing the writer ends stdin after the final exit, so the shell can finish and readText
        // reaches end of stream.
        process.outputStream.bufferedWriter().use { writer ->
            for (command in commands) {
                writer.write(command + "\n")
            }
            writer.write("exit\n")
        }
        val output = process.inputStream.bufferedReader().readText()
        process.waitFor()
        return output.trim()
    }
}
