// Stand-in for the Flutter engine's FlutterActivity, a host that is not served here: a plain
// Activity with none of the engine, so that MainActivity starts.
package io.flutter.embedding.android

import android.app.Activity

open class FlutterActivity : Activity()
