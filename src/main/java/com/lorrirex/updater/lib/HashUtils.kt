/*
 * Streams a file through the given digester block by block and returns the digest as lowercase
 * hex, with two characters per byte.
 */
package com.lorrirex.updater.lib

import java.io.File
import java.security.MessageDigest

object HashUtils {
    fun getCheckSumFromFile(digester: MessageDigest, path: String): String {
        File(path).forEachBlock { buffer, bytesRead -> digester.update(buffer, 0, bytesRead) }
        return digester.digest().joinToString("") { "%02x".format(it) }
    }
}
