/*
 * Base activity that passes every attached base context through
 * MyApplication.instance.wrapContext, falling back to the unwrapped context if wrapping or
 * attaching throws; a null newBase is passed on as null.
 */
package com.torbera.commons

import android.content.Context
import android.content.res.Configuration
import androidx.appcompat.app.AppCompatActivity

abstract class MyActivity: AppCompatActivity() {

    override fun attachBaseContext(newBase: Context?)  {
        try{
        val contextWrapper = newBase?.let {
            MyApplication.instance.wrapContext(it)
        }
        super.attachBaseContext(contextWrapper)
        }
        catch (throwable: Throwable) {
            super.attachBaseContext(newBase)
        }
    }


    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
    }

}
