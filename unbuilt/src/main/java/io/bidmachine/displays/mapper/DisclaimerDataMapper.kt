/*
 * Converts a native asset's optional disclaimer into DisclaimerData, passing its percent through
 * toRatio with 100f.
 */
package io.bidmachine.displays.mapper

import com.explorestack.protobuf.adcom.Ad
import io.bidmachine.internal.DisclaimerData
import io.bidmachine.util.toRatio

internal class DisclaimerDataMapper {

    fun map(asset: Ad.Display.Native.Asset): DisclaimerData? {
        // Any exception thrown while reading the asset is swallowed, so null means either a
        // failure or no disclaimer.
        return runCatching {
            if (asset.hasDisclaimer()) {
                val disclaimer = asset.disclaimer
                DisclaimerData(
                    disclaimer.text,
                    disclaimer.percent.toRatio(100f)
                )
            } else null
        }.getOrNull()
    }
}
