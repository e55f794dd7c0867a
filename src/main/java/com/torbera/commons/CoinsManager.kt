package com.torbera.commons

import billing.Billing
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.launch

/**
 * The coins that pay for the drive jobs: the balance is kept by the app and starts at none; coins
 * come only from packs bought in the store.
 */
object CoinsManager {
    private const val KEY = "coins"

    /** The store's product: a pack of [PACK] coins. */
    const val PACK_ID = "coins_pack"
    const val PACK = 10

    val balance: Int
        get() = DialogUtils.preferences.getInt(KEY, 0)

    /**
     * Shows [text] with OK and Cancel (unless not [confirm]); OK charges [count] coins and tells
     * [callback] whether the balance covered them.
     */
    fun consume(count: Int, text: String, confirm: Boolean, callback: suspend (Boolean) -> Unit) {
        val pay: suspend () -> Unit = { callback(charge(count)) }
        if (confirm) {
            DialogUtils.showDialog(
                DialogUtils.getString(R.string.warning), text,
                DialogUtils.getString(R.string.ok), DialogUtils.getString(R.string.cancel), pay
            )
        } else {
            MainScope().launch { pay() }
        }
    }

    @Synchronized
    private fun charge(count: Int): Boolean {
        if (balance < count) return false
        DialogUtils.preferences.edit().putInt(KEY, balance - count).apply()
        return true
    }

    @Synchronized
    fun refund(count: Int) {
        DialogUtils.preferences.edit().putInt(KEY, balance + count).apply()
    }

    /** Buys a pack in the store; only a paid purchase adds its coins. */
    fun showGetCoins() {
        if (Billing.purchase(PACK_ID)) {
            refund(PACK)
            Toasts.show(DialogUtils.getString(R.string.coins_added))
        } else {
            Toasts.show(DialogUtils.getString(R.string.purchase_not_completed))
        }
    }
}
