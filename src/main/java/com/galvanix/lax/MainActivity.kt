/*
 * Flutter host activity that a widget tap opens; it adds no behavior.
 */
package com.galvanix.lax

import io.flutter.embedding.android.FlutterActivity

class MainActivity : FlutterActivity() {
}
