package com.m404.app

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performSemanticsAction
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.m404.stubs.AndroidKeyStoreStandIn
import com.m404.stubs.StandIns
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.After
import org.junit.BeforeClass
import org.junit.Rule
import org.robolectric.Shadows.shadowOf
import java.io.File

/** The product form tests' start and steps: the stand-ins once per class, and the taps, fields and pickers of the vendor. */
abstract class VendorProductFormSteps {
    @OptIn(ExperimentalTestApi::class)
    @get:Rule val compose = createEmptyComposeRule(effectContext = StandardTestDispatcher())
    protected val app: Application get() = ApplicationProvider.getApplicationContext()
    protected val password = "correct horse battery"

    companion object {
        @JvmStatic @BeforeClass fun standIns() {
            AndroidKeyStoreStandIn.install()
            StandIns.startMarket()
        }
    }

    @After fun stopTor() = TorManager.getInstance(app).stop()

    /** Clicks through the semantics action: a scroll to the node would wait on the paused clock. */
    protected fun tap(text: String) = compose.onAllNodes(hasText(text) and hasClickAction())[0].performSemanticsAction(SemanticsActions.OnClick)
    protected fun tap(text: Int) = tap(app.getString(text))
    protected fun field(label: Int) = compose.onNode(hasSetTextAction() and hasText(app.getString(label)))
    protected fun waitForScreen(text: String) {
        compose.waitForText(text, 30_000)
        compose.mainClock.advanceTimeBy(1_000)
    }
    protected fun next() {
        tap(R.string.onboarding_next)
        compose.mainClock.advanceTimeBy(500)
    }
    protected fun until(what: String, check: () -> Boolean) = compose.advanceUntil(what, check)

    /** From the dashboard, opens the (empty) products list and its new product form. */
    protected fun openNewProductForm() {
        // The dashboard's first tap can be lost while it fills in.
        compose.clickUntilShown(app.getString(R.string.vendor_products_empty)) { runCatching { tap(R.string.vendor_dashboard_products) } }
        compose.mainClock.advanceTimeBy(1_000)
        compose.onNode(hasContentDescription(app.getString(R.string.vendor_products_create))).performSemanticsAction(SemanticsActions.OnClick)
    }

    /** Answers the picker, then the crop screen, as the user's choice of [image] would. */
    protected fun pickImage(scenario: ActivityScenario<MainActivity>, image: File) {
        val uri = Uri.fromFile(image)
        for (result in listOf(Intent().setData(uri), Intent().putExtra("result_uri", uri))) answer(scenario, result)
    }

    /** Answers the activity the app started last with [result]. */
    protected fun answer(scenario: ActivityScenario<MainActivity>, result: Intent) {
        compose.mainClock.advanceTimeBy(200)
        scenario.onActivity { activity ->
            val started = shadowOf(activity).nextStartedActivityForResult ?: throw AssertionError("no activity was started")
            shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, result)
        }
    }
}
