/*
 * Stand-in for the app store's billing service, which can't run here: every purchase is answered
 * unpaid. Only a test's own call to answerPaidForTest(true) makes it answer paid.
 */
package billing

object Billing {
    @Volatile
    private var paid = false

    fun answerPaidForTest(paid: Boolean) {
        this.paid = paid
    }

    /** Whether [productId] was bought and paid. */
    fun purchase(productId: String): Boolean = paid
}
