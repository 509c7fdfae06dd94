/*
 * Keeps one shared MultiLanguagePlugin and the method channel it opens to Dart once a Flutter
 * engine is supplied.
 */
package com.example.smartcamera

import android.app.Activity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel

class MultiLanguagePlugin {
    /**
     * Stays null until initFlutterEngine runs, and each later call replaces it.
     */
    var multiLanguageChannel : MethodChannel? = null

    companion object {
        private var instance : MultiLanguagePlugin? = null
    }

    /**
     * Builds the shared instance on first use, checking again under the class lock so that
     * concurrent first callers create only one.
     */
    fun getInstance() : MultiLanguagePlugin?{
        if (instance == null){
            synchronized(MultiLanguagePlugin::class.java){
                if (instance == null){
                    instance = MultiLanguagePlugin()
                }
            }
        }
        return instance
    }

    fun initFlutterEngine(flutterEngine: FlutterEngine, activity: Activity){
        multiLanguageChannel = MethodChannel(flutterEngine.dartExecutor.binaryMessenger,"multi_language_channel")

    }

}
