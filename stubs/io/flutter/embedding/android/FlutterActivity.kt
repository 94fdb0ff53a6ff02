// Stand-in for the Flutter engine's FlutterActivity (the engine is a host program, not rebuilt
// here): like Flutter, onCreate creates an engine and hands it to configureFlutterEngine.
package io.flutter.embedding.android

import android.app.Activity
import android.content.Context
import android.os.Bundle
import io.flutter.embedding.engine.FlutterEngine

open class FlutterActivity : Activity() {
    /**
     * Unlike Flutter's, this sets no content view and runs no Dart.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        configureFlutterEngine(FlutterEngine(this))
    }

    open fun configureFlutterEngine(flutterEngine: FlutterEngine) {}

    fun getContext(): Context = this
}
