package com.belribex.slow_shutter

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FileManagerTest {
    @Test
    fun listBranches() {
        val files = FileManager.instance
        assertNull(files.getPath(0))
        assertNull(files.getLastPath())
        val first = Captures.file("1.jpg")
        val last = Captures.file("2.jpg")
        assertEquals("file:///$last", files.getLastPath())
        files.removeAt(0)
        assertTrue(files.dirty)
        assertEquals(listOf(last.path), (0 until files.size()).map { files.getPath(it) })
        // A new start reads the folder back.
        LongExposureApplication.instance.onCreate()
        assertEquals(setOf(first.path, last.path), (0 until files.size()).map { files.getPath(it) }.toSet())
    }
}
