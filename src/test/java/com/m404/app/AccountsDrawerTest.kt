/*
 * Drives MainActivity under Robolectric against the market that StandIns.startMarket runs, to
 * check the navigation drawer and the bottom bar. Each test registers and logs in a user through
 * the compose helpers. It then checks both the semantics tree and the config held by
 * MarketplaceApp's uiConfigManager, such as the cart badge and the profile picture URL. Coroutines
 * queued on the effect dispatcher run only when the test advances compose.mainClock, so each wait
 * pairs clock steps with short real sleeps. Tor is stopped after every test.
 */
package com.m404.app

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTouchInput
import androidx.core.content.FileProvider
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.m404.app.crop.CropActivity
import com.m404.stubs.AndroidKeyStoreStandIn
import com.m404.stubs.StandIns
import java.io.File
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.json.JSONObject
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class AccountsDrawerTest {
    // Switching, logging out and uploading go on after withContext(Dispatchers.IO); a queued effect
    // dispatcher resumes them on the main thread as a device does.
    @OptIn(ExperimentalTestApi::class)
    @get:Rule val compose = createEmptyComposeRule(effectContext = StandardTestDispatcher())
    /**
     * Read on each use rather than stored, so it is the application of the test now running.
     */
    private val app: Application get() = ApplicationProvider.getApplicationContext()

    companion object {
        // Used for every account these tests register, both by Accounts.register and by the login
        // form.
        private const val PASSWORD = "correct horse battery"
        // Runs once, before any test of the class: both tests need AndroidKeyStoreStandIn
        // installed and the market answering the app and ServerSession.
        @JvmStatic @BeforeClass fun standIns() {
            AndroidKeyStoreStandIn.install()
            StandIns.startMarket()
        }
    }

    /**
     * Stops the TorManager singleton after each test so it does not stay running into the next
     * one.
     */
    @After fun stopTor() = TorManager.getInstance(app).stop()

    /**
     * Requiring a click action skips plain labels with the same text; onNode fails if more than
     * one node still matches.
     */
    private fun button(text: String) = compose.onNode(hasText(text) and hasClickAction())
    /**
     * The Tab role tells a bottom-bar tab from a drawer entry of the same name; drawer entries are
     * matched by having no role at all.
     */
    private fun tab(text: String) = compose.onNode(hasText(text) and SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Tab))
    /** The drawer header's avatar: a tap changes the picture, a long press opens the account switcher. */
    private fun avatar() = compose.onNode(SemanticsMatcher.keyIsDefined(SemanticsActions.OnLongClick) and !hasSetTextAction())
    /**
     * Null until the UI config has loaded; read from the app's state, not from the screen.
     */
    private val user get() = MarketplaceApp.instance.uiConfigManager.config.value?.user?.username

    private fun openDrawer() {
        // Taps Menu only when no close button is present, so calling this with the drawer already
        // open does not shut it.
        if (compose.onAllNodes(hasContentDescription("Close navigation menu")).fetchSemanticsNodes().isEmpty()) tab("Menu").performClick()
        compose.mainClock.advanceTimeBy(1_000) // the drawer slides open
    }

    /**
     * Polls check until it holds and fails with what after 60 seconds of wall time. Each round
     * moves the compose clock 50 ms, which runs queued effects and recompositions, and sleeps 10
     * ms of real time so work on other threads, such as network calls, can go on.
     */
    private fun waitUntil(what: String, check: () -> Boolean) {
        val end = System.currentTimeMillis() + 60_000
        while (!check()) {
            if (System.currentTimeMillis() > end) throw AssertionError("$what did not happen")
            compose.mainClock.advanceTimeBy(50)
            Thread.sleep(10)
        }
    }

    /**
     * The order matters: Tor and the started services come first, then the login screen, then the
     * account is registered on the server before it is typed in. The empty conversations text,
     * waited for up to 20 seconds, marks a finished login.
     */
    private fun startSignedIn(username: String) {
        StandIns.installTor(app)
        StandIns.runStartedServices(app)
        compose.skipToLogin(app)
        Accounts.register(username, PASSWORD)
        compose.logIn(app, username, PASSWORD)
        compose.waitForText(app.getString(R.string.messaging_no_conversations), 20_000)
    }

    /** The drawer's Cart entry with its count (the bottom bar draws its badges without semantics). */
    private fun drawerCart(count: Int) = compose.onAllNodes(hasText("Cart") and hasText("$count") and
        !SemanticsMatcher.keyIsDefined(SemanticsProperties.Role)).fetchSemanticsNodes().isNotEmpty()
    /**
     * The cart badge from the server's UI config for the bottom navigation entry with id cart;
     * null while the config, its navigation or that entry is missing.
     */
    private fun barCart() = MarketplaceApp.instance.uiConfigManager.config.value?.navigation?.bottomNav?.firstOrNull { it.id == "cart" }?.badge

    /**
     * The cart is filled through a separate ServerSession before the app logs in, so the first
     * badge must come from the server; a second addition then checks that fetchBadges picks up the
     * change.
     */
    @Test
    fun `the drawer and the bottom bar show the server's menu for the role with its badges, and their entries open their screens`() {
        // Creates a category, a shop and two products on the server; the product ids feed the cart
        // additions below.
        val catalog = Catalog()
        val books = catalog.category("Books")
        catalog.shop("Corner Shop")
        val novel = catalog.product("Blue Novel", books)
        val atlas = catalog.product("Green Atlas", books)
        ActivityScenario.launch(MainActivity::class.java).use {
            StandIns.installTor(app)
            StandIns.runStartedServices(app)
            compose.skipToLogin(app)
            Accounts.register("gus", PASSWORD)
            // A second session for the same user, so its changes reach the app only through the
            // server.
            val browser = ServerSession("gus", PASSWORD)
            browser.call("POST", "/api/v1/cart/add", JSONObject().put("product_id", novel).put("quantity", 1))
            compose.logIn(app, "gus", PASSWORD)
            compose.waitForText(app.getString(R.string.messaging_no_conversations), 20_000)

            // The bottom bar: the client's first entries, the cart's count from the server.
            compose.onNode(hasText("Cart") and SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Tab)).assertExists()
            // 1, for the single line of quantity 1 added before login.
            waitUntil("the cart's count") { barCart() == 1 }
            browser.call("POST", "/api/v1/cart/add", JSONObject().put("product_id", atlas).put("quantity", 2))
            MarketplaceApp.instance.uiConfigManager.fetchBadges() // the badges' periodic refresh
            // After adding the atlas with quantity 2 the badge reads 2, not 1 + 2 = 3: it follows
            // the number of cart lines.
            waitUntil("the new count") { barCart() == 2 }
            compose.onNode(hasText("Products") and SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Tab))
                .performSemanticsAction(SemanticsActions.OnClick)
            // The atlas shows only once the Products tab has opened the product list.
            compose.waitForText("Green Atlas", 20_000)

            // The drawer: the client's sections, with the same count, and an entry that opens its screen.
            openDrawer()
            // The drawer's Cart entry shows the same 2 as the bar.
            waitUntil("the drawer's count") { drawerCart(2) }
            compose.waitForText("Parrainage")
            // Having no role picks the drawer's Wallet entry rather than a bottom tab of that
            // name.
            compose.onNode(hasText("Wallet") and hasClickAction() and !SemanticsMatcher.keyIsDefined(SemanticsProperties.Role))
                .performSemanticsAction(SemanticsActions.OnClick)
            // The wallet's total balance label shows that the entry opened its screen.
            compose.waitForText(app.getString(R.string.wallet_total_balance), 20_000)
            compose.mainClock.advanceTimeBy(1_000) // the drawer slides shut
            // No close-menu description is left, so the drawer closed after navigating.
            assertTrue(compose.onAllNodes(hasContentDescription("Close navigation menu")).fetchSemanticsNodes().isEmpty())
        }
    }

    /**
     * Covers both outcomes of the avatar's picker: a text file gets a toast and no crop screen,
     * while an image goes to CropActivity and the crop result is uploaded.
     */
    @Test
    fun `the drawer's camera button picks an image, the crop screen crops it and it is uploaded, a non-image is refused`() {
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            startSignedIn("erin")
            lateinit var activity: MainActivity
            // onActivity hands over the running MainActivity; its Robolectric shadow records the
            // activities it starts for a result.
            scenario.onActivity { activity = it }
            openDrawer()

            // A plain text file given through the app's FileProvider, so the picker result carries
            // a content URI.
            val text = File(app.cacheDir, "notes.txt").apply { writeText("not a picture") }
            // Emptying the queue first makes the next nextStartedActivityForResult the picker that
            // the tap starts.
            while (shadowOf(activity).nextStartedActivityForResult != null) Unit // the start's permission request
            avatar().performSemanticsAction(SemanticsActions.OnClick) // through the action: a touch can land while the drawer still slides
            val pickText = shadowOf(activity).nextStartedActivityForResult
            // The picker is a GET_CONTENT intent; receiveResult below answers it as if the user
            // had chosen the file.
            assertEquals(Intent.ACTION_GET_CONTENT, pickText.intent.action)
            shadowOf(activity).receiveResult(pickText.intent, Activity.RESULT_OK,
                Intent().setData(FileProvider.getUriForFile(app, "com.m404.app.fileprovider", text)))
            // The refusal shows as this toast text.
            assertEquals("Format non supporté", ShadowToast.getTextOfLatestToast())
            // Draining the rest of the started activities finds no CropActivity, so a refused file
            // never reaches cropping.
            assertNull(generateSequence { shadowOf(activity).nextStartedActivityForResult }
                .firstOrNull { it.intent.component?.className == CropActivity::class.java.name })

            // A few header bytes followed by the user's name: enough for the app to accept it as
            // an image, as the crop screen opening below shows.
            val picture = byteArrayOf(0xFF.toByte(), 0xD8.toByte(), 0xFF.toByte(), 0xE0.toByte()) + "erin".toByteArray()
            val image = File(app.cacheDir, "erin.jpg").apply { writeBytes(picture) }
            avatar().performSemanticsAction(SemanticsActions.OnClick)
            val pickImage = shadowOf(activity).nextStartedActivityForResult
            shadowOf(activity).receiveResult(pickImage.intent, Activity.RESULT_OK,
                Intent().setData(FileProvider.getUriForFile(app, "com.m404.app.fileprovider", image)))
            // Accepting the image starts CropActivity for a result.
            val crop = shadowOf(activity).nextStartedActivityForResult
            assertEquals(CropActivity::class.java.name, crop.intent.component?.className)

            // The crop screen's answer, as it gives it back from uCrop (uCrop itself does not load on
            // the JVM: its AAR is built on the old support library).
            val cropped = File(app.cacheDir, "cropped.jpg").apply { writeBytes(picture) }
            // The crop result comes back as a file URI under CropActivity.EXTRA_RESULT_URI, which
            // the app then uploads.
            shadowOf(activity).receiveResult(crop.intent, Activity.RESULT_OK,
                Intent().putExtra(CropActivity.EXTRA_RESULT_URI, Uri.fromFile(cropped)))

            // The success toast marks the end of the upload; waitUntil keeps the clock moving so
            // the code resumed after the IO work can run.
            waitUntil("the upload") { ShadowToast.getTextOfLatestToast() == "Photo mise à jour" }
            // Reads erin's URL from the server in a new session, so the check below compares with
            // the server's value rather than one built here.
            val url = ServerSession("erin", PASSWORD).call("GET", "/api/v1/app/ui-config")
                .getJSONObject("user").getString("profile_picture_url")
            // The drawer's picture follows the UI config, which must be refreshed to that same
            // URL.
            waitUntil("the new picture in the drawer") {
                MarketplaceApp.instance.uiConfigManager.config.value?.user?.profilePictureUrl == url
            }
        }
    }
}
