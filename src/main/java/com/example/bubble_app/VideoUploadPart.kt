/*
 * Reads one slice of a video file by its 1-based part number, and renders a SHA-256 digest as
 * lowercase hex.
 */
package com.example.bubble_app

import java.io.File
import java.io.RandomAccessFile
import java.security.MessageDigest

object VideoUploadPart {
  fun read(source: File, totalSize: Long, partSize: Int, number: Int): ByteArray {
    require(partSize in 1..(8 * 1024 * 1024) && number > 0 && totalSize > 0)
    // A file whose length differs from the prepared size is rejected.
    require(source.length() == totalSize) { "視頻來源已改變，請重新選取" }
    // Example: partSize 5 MB, number 3, total 12 MB gives offset 10 MB and a final part of 2 MB.
    val offset = (number - 1L) * partSize
    require(offset < totalSize)
    val length = minOf(partSize.toLong(), totalSize - offset).toInt()
    val bytes = ByteArray(length)
    RandomAccessFile(source, "r").use {
      it.seek(offset)
      it.readFully(bytes)
    }
    return bytes
  }

  fun sha256(bytes: ByteArray): String = MessageDigest.getInstance("SHA-256")
    .digest(bytes)
    .joinToString("") { "%02x".format(it) }
}
