/*
 * Helpers for drawing Coil images in Compose: they clamp sizes to layout constraints, map Compose
 * content scaling to Coil's Scale, wrap a plain model in an ImageRequest, and build the state
 * transform and state listener for an AsyncImagePainter. The transform swaps the given painters
 * into Loading and Error states, and the listener routes each state to an optional callback; when
 * nothing was supplied, the factories return the default transform or null instead of creating a
 * wrapper.
 */
package app.coil

import androidx.compose.runtime.Composable
import androidx.compose.runtime.ReadOnlyComposable
import androidx.compose.runtime.Stable
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.IntSize
import coil.compose.AsyncImagePainter
import coil.request.ImageRequest
import coil.request.NullRequestDataException
import coil.size.Scale
import kotlin.math.roundToInt

internal object CoilComposeUtils {
    /**
     * Fixed 0 by 0 constraints, built once and shared through getZeroConstraints.
     */
    private val ZeroConstraints = Constraints.fixed(0, 0)

    fun getZeroConstraints() = ZeroConstraints

    /**
     * Returns [dimension] when it is finite, otherwise the value supplied by [orElse].
     */
    inline fun finiteOrElse(dimension: Float, orElse: (() -> Float)): Float {
        // NaN counts as not finite too, so an infinite or NaN dimension makes orElse supply the
        // value.
        return if (dimension.isInfinite() || dimension.isNaN()) orElse() else dimension
    }

    fun coerceHeight(
        constraints: Constraints,
        value: Float,
    ): Float {
        // Clamps into the vertical bounds, e.g. 500f with minHeight 0 and maxHeight 300 gives
        // 300f, and 20f with minHeight 50 gives 50f.
        return value.coerceIn(
            minimumValue = constraints.minHeight.toFloat(),
            maximumValue = constraints.maxHeight.toFloat(),
        )
    }

    fun coerceWidth(
        constraints: Constraints,
        value: Float,
    ): Float {
        return value.coerceIn(
            minimumValue = constraints.minWidth.toFloat(),
            maximumValue = constraints.maxWidth.toFloat(),
        )
    }

    @Stable
    fun toScaleType(scale: ContentScale): Scale {
        // Only Fit and Inside map to FIT; every other ContentScale, such as Crop or FillBounds,
        // maps to FILL.
        return if (scale == ContentScale.Fit || scale == ContentScale.Inside) Scale.FIT else Scale.FILL
    }

    /**
     * Each side is rounded to the nearest integer, e.g. 10.5 by 3.4 becomes 11 by 3.
     */
    fun sizeToIntSize(size: Size): IntSize = IntSize(size.width.roundToInt(), size.height.roundToInt())

    @ReadOnlyComposable
    @Composable
    fun requestOf(model: Any?) = if (model is ImageRequest) model else {
        // A ready ImageRequest passes through unchanged; any other model, null included, is
        // wrapped using the current composition's Context.
        ImageRequest.Builder(LocalContext.current)
            .data(model)
            .build()
    }

    /**
     * Creates a state transform that swaps in the given painters for the loading,
     * error and null-request states.
     */
    @Stable
    fun createStateTransform(
        loading: Painter?,
        error: Painter?,
        nullRequest: Painter?,
    ): (AsyncImagePainter.State) -> AsyncImagePainter.State {
        return when {
            // With no painters at all, Coil's default transform is returned, so no
            // PainterStateTransformer is allocated.
            loading == null && error == null && nullRequest == null -> AsyncImagePainter.DefaultTransform
            else -> PainterStateTransformer(loading, error, nullRequest)
        }
    }

    /**
     * Creates a state listener that combines an onLoading handler, onSuccess handler and an onError handler.
     */
    @Stable
    fun createStateListener(
        loading: ((AsyncImagePainter.State.Loading) -> Unit)?,
        success: ((AsyncImagePainter.State.Success) -> Unit)?,
        error: ((AsyncImagePainter.State.Error) -> Unit)?,
    ): ((AsyncImagePainter.State) -> Unit)? {
        // Returning null when all three callbacks are absent lets the caller skip listening
        // altogether.
        if (loading == null && success == null && error == null) return null

        return StateCallbackDispatcher(loading, success, error)
    }

    private class PainterStateTransformer(
        private val loading: Painter?,
        private val error: Painter?,
        private val nullRequestData: Painter?,
    ) : (AsyncImagePainter.State) -> AsyncImagePainter.State {
        override fun invoke(state: AsyncImagePainter.State): AsyncImagePainter.State {
            // Loading and Error keep their state and only swap the painter when a replacement was
            // given; every other state passes through untouched.
            return when (state) {
                is AsyncImagePainter.State.Loading -> if (loading != null) state.copy(loading) else state
                is AsyncImagePainter.State.Error ->
                    when (val throwable = state.result.throwable) {
                        // A request without data gets its own painter.
                        is NullRequestDataException -> if (nullRequestData != null) state.copy(nullRequestData) else state
                        else -> if (error != null) state.copy(error) else state
                    }
                else -> state
            }
        }
    }

    private class StateCallbackDispatcher(
        private val onLoading: ((AsyncImagePainter.State.Loading) -> Unit)?,
        private val onSuccess: ((AsyncImagePainter.State.Success) -> Unit)?,
        private val onError: ((AsyncImagePainter.State.Error) -> Unit)?,
    ) : (AsyncImagePainter.State) -> Unit {
        override fun invoke(state: AsyncImagePainter.State) {
            // A state with no matching branch, or whose callback is null, is ignored.
            when (state) {
                is AsyncImagePainter.State.Loading -> onLoading?.invoke(state)
                is AsyncImagePainter.State.Success -> onSuccess?.invoke(state)
                is AsyncImagePainter.State.Error -> onError?.invoke(state)
            }
        }
    }
}
