package com.m404.app.ui.products

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.IconButton
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composer
import androidx.compose.runtime.State
import androidx.compose.runtime.internal.rememberComposableLambda
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color

/**
 * Content of the search field. It reads the query state on every run and writes changes back
 * through the view model, so the field shows whatever the view model puts in the query.
 */
internal class SearchFieldContent(
    private val focusRequester: FocusRequester,
    private val viewModel: SearchViewModel,
    private val query: State<String>
) : Function2<Composer, Int, Unit> {
    override fun invoke(composer: Composer, unused: Int) {
        val unsafe = unused and 0x3

        // A value of 2 in the low two bits means skipping is allowed. skipToGroupEnd still has to
        // close the group, or the slot table falls out of step.
        if (unsafe == 2 && composer.skipping) {
            composer.skipToGroupEnd()
            return
        }

        if (isTraceInProgress()) {
            // Every traceEventStart is paired with the traceEventEnd at the bottom, and both sit
            // behind the same check.
            traceEventStart(319174644, unused, -1, "com.m404.app.ui.products.SearchScreen.<anonymous>.<anonymous> (SearchScreen.kt:128)")
        }

        // Reading query.value here ties this content to the query state, so it runs again whenever
        // the query changes.
        val queryValue = query.value
        val modifier = Modifier.fillMaxWidth().focusRequester(focusRequester)
        // Only the container and indicator colours are overridden; everything else keeps the theme defaults
        val colors = TextFieldDefaults.colors(
            focusedContainerColor = Color.Transparent,
            unfocusedContainerColor = Color.Transparent,
            focusedIndicatorColor = Color.Transparent,
            unfocusedIndicatorColor = Color.Transparent
        )

        // The change callback is stored in the slot table. It is rebuilt only when the view model
        // instance differs or nothing is stored yet, so TextField gets the same callback across
        // runs.
        composer.startReplaceGroup(659985764)
        val changed = composer.changedInstance(viewModel)
        val rememberedValue = composer.rememberedValue()
        val value = if (changed || rememberedValue === Composer.Empty) {
            object : Function1<String, Unit> {
                override fun invoke(p1: String) {
                    viewModel.onQueryChange(p1)
                }
            }.also { composer.updateRememberedValue(it) }
        } else {
            rememberedValue
        }
        val onValueChange = value as Function1<String, kotlin.Unit>
        composer.endReplaceGroup()

        val singletonKt = `ComposableSingletons$SearchScreenKt`.INSTANCE

        TextField(
            value = queryValue,
            onValueChange = onValueChange,
            modifier = modifier,
            minLines = 0,
            maxLines = 0,
            placeholder = singletonKt.`getLambda_1$app_release`(),
            leadingIcon = singletonKt.`getLambda_2$app_release`(),
            prefix = null,
            suffix = null,
            supportingText = null,
            isError = false,
            visualTransformation = null,
            keyboardOptions = null,
            keyboardActions = null,
            singleLine = true,
            colors = colors,
            interactionSource = null,
            enabled = false,
            readOnly = false,
            textStyle = null,
            label = null,
            shape = null,
            // Clear button, shown only while the query is not empty
            trailingIcon = rememberComposableLambda(
                1810333339,
                true,
                object : Function2<Composer, Int, Unit> {
                    override fun invoke(composer: Composer, unused: Int) {
                        val unsafe = unused and 0x3

                        if (unsafe == 2 && composer.skipping) {
                            composer.skipToGroupEnd()
                            return
                        }

                        if (isTraceInProgress()) {
                            traceEventStart(1810333339, unused, -1, "com.m404.app.ui.products.SearchScreen.<anonymous>.<anonymous>.<anonymous> (SearchScreen.kt:150)")
                        }

                        // The query is read again inside the icon lambda. An empty query emits no
                        // button and no remembered callback.
                        if (query.value.length > 0) {
                            // This group exists only while the query is non-empty. The stored
                            // clear callback is dropped when the button goes and is rebuilt when
                            // it returns.
                            composer.startReplaceGroup(1409301635)
                            val changed = composer.changedInstance(viewModel)
                            val rememberedValue = composer.rememberedValue()
                            val value = if (changed || rememberedValue === Composer.Empty) {
                                object : Function0<Unit> {
                                    override fun invoke() {
                                        // Clearing passes an empty query through onQueryChange,
                                        // the same path typing takes.
                                        viewModel.onQueryChange("")
                                    }
                                }.also { composer.updateRememberedValue(it) }
                            } else {
                                rememberedValue
                            }
                            val onClose = value as Function0<kotlin.Unit>
                            composer.endReplaceGroup()

                            IconButton(
                                onClick = onClose,
                                modifier = null,
                                enabled = false,
                                colors = null,
                                interactionSource = null,
                                content = singletonKt.`getLambda_3$app_release`(),
                                composer = composer,
                                changed = 196608,
                                mask0 = 30
                            )
                        }

                        if (isTraceInProgress()) {
                            traceEventEnd()
                        }
                    }
                },
                composer,
                54
            ),
            composer = composer,
            changed = 918552576,
            changed1 = 12582912,
            changed2 = 0,
            mask = 4062328
        )

        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
