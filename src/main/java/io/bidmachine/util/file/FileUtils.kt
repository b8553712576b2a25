/*
 * File helpers that never throw: deleting a file or a folder with its files, and reading a text.
 */
package io.bidmachine.util.file

import java.io.File

fun deleteFileSafely(file: File) {
    runCatching { file.deleteRecursively() }
}

fun readFileText(file: File): String? = runCatching { file.readText() }.getOrNull()
