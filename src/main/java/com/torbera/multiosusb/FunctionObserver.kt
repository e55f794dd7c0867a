/*
 * Wraps a Kotlin function as a LiveData Observer that passes each value to that function. Through
 * FunctionAdapter, equality and hashing follow the wrapped function rather than the wrapper.
 */
package com.torbera.multiosusb

import androidx.lifecycle.Observer
import kotlin.jvm.internal.FunctionAdapter

class FunctionObserver<T>(
    @JvmField
    val function: (T) -> Unit
) : Observer<T>, FunctionAdapter {
    override fun getFunctionDelegate(): Function<*> {
        return function
    }

    override fun equals(other: Any?): Boolean {
        // Two wrappers of the same function object are equal. Any other object, including an
        // Observer that is not a FunctionAdapter, is unequal.
        if (other is Observer<*> && other is FunctionAdapter) {
            return this.getFunctionDelegate() == other.getFunctionDelegate()
        } else {
            return false
        }
    }

    override fun hashCode(): Int {
        return this.getFunctionDelegate().hashCode()
    }

    override fun onChanged(value: T) {
        this.function.invoke(value)
    }
}
