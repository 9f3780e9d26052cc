package com.alletia.flutter.engine

import android.app.Activity
import android.os.Bundle
import android.widget.TextView
import com.alletia.flutter.im.R

/** Shows a loading text while the remote Flutter resources load, then closes. */
class LoadingActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(TextView(this).apply { setText(R.string.flutter_loading) })
        AssetsLoader.getInstance().load(this, object : LoadAssetsCallback() {
            override fun onLoaded(status: Int, localAssetsPath: String?, assetsInfo: AssetsInfo?) {
                finish()
            }
        }, false)
    }
}
