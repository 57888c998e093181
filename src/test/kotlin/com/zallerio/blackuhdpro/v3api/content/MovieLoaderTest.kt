/*
 * Checks which answers MovieLoader delivers from the stub panel: a second load replaces the first,
 * cancel drops a pending answer, an unknown id yields no content, and an unreachable panel yields
 * a failure. The callback records each answer as description and format joined by a slash,
 * "failed" for a null detail and "none" for no content, and each test compares the whole list in
 * order. Constructing a loader is enough to start loading its id.
 */
package com.zallerio.blackuhdpro.v3api.content

import android.os.Looper
import com.zallerio.blackuhdpro.stubs.PanelServer
import com.zallerio.blackuhdpro.v3api.util.PreferenceHelper
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MovieLoaderTest {
    private val context = RuntimeEnvironment.getApplication()
    private val server = PanelServer()
    private val answers = ArrayList<String>()
    private val callback = object : MovieLoader.MovieLoadCallback {
        override fun onMovieLoaded(detail: MovieDetail?) {
            answers.add(detail?.let { "${it.movieInfo?.description}/${it.streamInfo?.format}" } ?: "failed")
        }

        override fun onNoContent() {
            answers.add("none")
        }
    }

    @After
    fun tearDown() = server.stop()

    private fun account(address: String) = PreferenceHelper.saveAccount(context, address, "demo", "secret")

    /**
     * Waits up to five seconds for count answers, then 300 ms more and one last idle, so a stray
     * extra answer would still reach the list.
     */
    private fun await(count: Int) {
        val end = System.currentTimeMillis() + 5000
        while (answers.size < count && System.currentTimeMillis() < end) {
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }
        Thread.sleep(300)
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun anotherLoadDropsTheEarlierAnswer() {
        account(server.start())
        // Only 202's answer is expected; the load of 201 started by the constructor must not reach
        // the callback.
        MovieLoader(context, "201", callback).load("202")
        await(1)
        assertEquals(listOf("A chase through the city./mkv"), answers)
    }

    @Test
    fun cancelDropsThePendingAnswer() {
        account(server.start())
        MovieLoader(context, "201", callback).cancel()
        // The cancelled loader's 201 answer is dropped while the new loader's 203 answer arrives.
        MovieLoader(context, "203", callback)
        await(1)
        assertEquals(listOf("A family summer./mp4"), answers)
    }

    @Test
    fun anUnknownMovieIsNoContentAndAnUnreachablePanelAFailure() {
        account(server.start())
        // An unknown id gives two answers: "none", then a detail with neither movie info nor
        // stream info.
        MovieLoader(context, "999", callback)
        await(2)
        // With the account pointing at an address where no panel answers, the load ends with a
        // null detail.
        account("http://127.0.0.1:9")
        MovieLoader(context, "201", callback)
        await(3)
        assertEquals(listOf("none", "null/null", "failed"), answers)
    }
}
