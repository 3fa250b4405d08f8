/*
 * Activity that shows the camera effect layout and puts the camera fragment into its container.
 */
package com.video.editor

import android.os.Bundle
import android.support.v7.app.AppCompatActivity

class CameraEffectActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(com.video.editor.coom.R.layout.camera_effect_activity_layout)
        // Only on first creation; after recreation the fragment manager restores the fragment, and
        // adding another would stack a duplicate.
        if (null == savedInstanceState) {
            supportFragmentManager.beginTransaction()
                    .replace(R.id.container, Camera2BasicFragment.newInstance())
                    .commit()
        }
    }
}
