/*
 * Tests roleRedirect on its own against a NavHost of empty destinations, with a plain Application
 * in place of the app's. The local landing helper resets navigation to "messages" alone, calls
 * roleRedirect with a role, an authenticated flag and a redirected state, and returns the
 * resulting route together with that flag. A client stays on messages; vendor, admin and grossiste
 * move to their own routes; any other role goes to "home". Nothing moves when the flag is already
 * set or when the user is not authenticated. The final case shows that a redirect from a screen
 * other than messages does not navigate, yet still sets the flag.
 */
package com.m404.app

import android.app.Application
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import com.m404.app.config.UIConfig
import com.m404.app.config.UserInfo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class RoleRedirectTest {
    /**
     * createComposeRule hosts the test's content itself, so no activity of the app is needed.
     */
    @get:Rule val compose = createComposeRule()

    @Test
    fun `only a first config after log-in moves a non-client off the conversations list`() {
        lateinit var nav: NavHostController
        compose.setContent {
            nav = rememberNavController()
            NavHost(nav, startDestination = "login") {
                listOf("login", "messages", "vendor", "admin", "grossiste", "home").forEach { route -> composable(route) {} }
            }
        }
        // done is the starting value of the redirected state, as if a redirect had already
        // happened for this session.
        fun landing(role: String, authenticated: Boolean = true, done: Boolean = false): Pair<String?, Boolean> {
            val redirected = mutableStateOf(done)
            compose.runOnIdle {
                // popUpTo the graph's id clears the back stack, so each case starts with
                // "messages" as its only entry.
                nav.navigate("messages") { popUpTo(nav.graph.id) }
                roleRedirect(authenticated, UIConfig(user = UserInfo(role = role)), nav, redirected)
            }
            // waitForIdle lets the navigation started inside runOnIdle complete before the route
            // is read.
            compose.waitForIdle()
            return compose.runOnIdle { nav.currentDestination?.route } to redirected.value
        }

        assertEquals("messages" to true, landing("client"))
        assertEquals("vendor" to true, landing("vendor"))
        // The vendor's redirect replaced "messages" rather than stacking on it, so nothing is left
        // to go back to.
        compose.runOnIdle { assertNull(nav.previousBackStackEntry) }
        assertEquals("admin" to true, landing("admin"))
        assertEquals("grossiste" to true, landing("grossiste"))
        // "livreur" has no route of its own in the graph, so the redirect falls back to "home".
        assertEquals("home" to true, landing("livreur"))
        assertEquals("messages" to true, landing("vendor", done = true))
        // Without authentication roleRedirect neither navigates nor sets the flag, so a later
        // config can still redirect.
        assertEquals("messages" to false, landing("vendor", authenticated = false))

        val redirected = mutableStateOf(false)
        compose.runOnIdle {
            nav.navigate("home") { popUpTo(nav.graph.id) }
            roleRedirect(true, UIConfig(user = UserInfo(role = "admin")), nav, redirected)
        }
        compose.runOnIdle { assertEquals("home", nav.currentDestination?.route) }
        // The flag was set although the user stayed on "home": the single redirect chance is used
        // up even when no move is needed.
        assertTrue(redirected.value)
    }
}
