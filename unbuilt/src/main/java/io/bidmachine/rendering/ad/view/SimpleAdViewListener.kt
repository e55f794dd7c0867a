/*
 * Gives every AdViewListener callback an empty default body, so an implementer overrides only the
 * events it needs and the rest do nothing.
 */
package io.bidmachine.rendering.ad.view

import io.bidmachine.rendering.model.BrokenCreativeEvent
import io.bidmachine.rendering.model.Error
import io.bidmachine.rendering.model.PrivacySheetParams
import io.bidmachine.util.SystemComponent
import io.bidmachine.util.viewabilitytracker.model.ActionEvent

interface SimpleAdViewListener : AdViewListener {

    override fun onAdLoaded(ad: AdView) {}

    override fun onAdFailToLoad(ad: AdView, error: Error) {}

    override fun onAdShown(ad: AdView) {}

    override fun onAdExpired(ad: AdView) {}

    override fun onAdFailToShow(ad: AdView, error: Error) {}

    override fun onAdAppeared(ad: AdView) {}

    override fun onAdDisappeared(ad: AdView) {}

    /**
     * The clicked component is nullable, so an override must handle a click that names no
     * component.
     */
    override fun onAdClicked(
        ad: AdView,
        clickedComponent: SystemComponent?
    ) {
    }

    override fun onOpenPrivacySheet(
        ad: AdView,
        privacySheetParams: PrivacySheetParams
    ) {}

    override fun onBrokenCreativeEvent(
        ad: AdView,
        brokenCreativeEvent: BrokenCreativeEvent
    ) {}

    override fun onAdFinished(ad: AdView) {}

    /**
     * This callback's nullable error is io.bidmachine.util.Error, not the rendering model Error
     * imported for the load and show failures.
     */
    override fun onViewabilityEvent(
        ad: AdView,
        actionEvent: ActionEvent,
        error: io.bidmachine.util.Error?
    ) {}
}
