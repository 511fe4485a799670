/*
 * Tests init and dispose on a core of its own, with no server started. init reads the user id from
 * the token itself, a bad token fails at init, and every call before init or after dispose throws
 * SdkNotInitializedException.
 */
package brarovan.core

import brarovan.core.core.data.di.createIsolatedKoin
import brarovan.core.core.error.BraroVanError
import brarovan.core.core.error.InvalidConfigurationException
import brarovan.core.core.error.SdkInitializationException
import brarovan.core.core.error.SdkNotInitializedException
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertTrue
import kotlinx.coroutines.runBlocking

class InitTest {
    private val core = createIsolatedKoin().koin.get<BraroVanCore>()

    @AfterTest
    fun disposeCore() = core.dispose()

    @Test
    fun `init takes the user id from the token and dispose resets the core`() = runBlocking<Unit> {
        assertFailsWith<SdkNotInitializedException> { core.fetchConversations() }

        core.init(configFor(tokenFor("alice-42")))

        assertTrue(core.isInitialized)
        assertEquals("alice-42", core.currentUserId)
        core.dispose()
        assertFalse(core.isInitialized)
        assertFailsWith<SdkNotInitializedException> { core.isSocketConnected() }
    }

    @Test
    fun `a blank token and a token that is not three parts are refused`() = runBlocking<Unit> {
        // A blank token is refused as invalid configuration. A token with two parts fails while it
        // is parsed, surfacing as SdkInitializationException that wraps IllegalArgumentException,
        // and the core stays uninitialized.
        val blank = assertFailsWith<InvalidConfigurationException> { core.init(configFor("  ")) }
        assertEquals(BraroVanError.INVALID_CLIENT_TOKEN, blank.error)

        val malformed = assertFailsWith<SdkInitializationException> { core.init(configFor("only.two")) }
        assertEquals(BraroVanError.INITIALIZATION_FAILED, malformed.error)
        assertIs<IllegalArgumentException>(malformed.cause)
        assertFalse(core.isInitialized)
    }
}
