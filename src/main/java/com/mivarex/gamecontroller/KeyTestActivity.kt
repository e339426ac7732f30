/*
 * Shows a touch spot that follows the finger, and keeps the "keytest" app loaded in the shared
 * gamepad manager only while the screen is in the foreground.
 */
package com.mivarex.gamecontroller

import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.MotionEvent
import android.view.View

import com.mivarex.bsperipheral.gamepad.BsGamePadControlManager

class KeyTestActivity : AppCompatActivity() {
    private val TAG = javaClass.name
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_key_test)
    }

    override fun onResume() {
        super.onResume()
        // Paired with unloadApp in onPause; both calls must use the same "keytest" name.
        BsGamePadControlManager.getInstance().loadApp("keytest")
    }

    override fun onPause() {
        super.onPause()
        BsGamePadControlManager.getInstance().unloadApp("keytest")
    }

    override fun onTouchEvent(event: MotionEvent?): Boolean {
        when(event?.action){
            MotionEvent.ACTION_MOVE,
            MotionEvent.ACTION_DOWN,-> {
                // Subtracting half the size centres the spot on the finger: a touch at x=300 with
                // a 40-wide spot gives translationX 280.
                findViewById<View>(R.id.spot).translationX = event.x - findViewById<View>(R.id.spot).width / 2
                findViewById<View>(R.id.spot).translationY = event.y - findViewById<View>(R.id.spot).height / 2
                findViewById<View>(R.id.spot).visibility= View.VISIBLE
            }
            MotionEvent.ACTION_UP,
            MotionEvent.ACTION_CANCEL,-> {
                // Release or cancel hides the spot until the next down.
                findViewById<View>(R.id.spot).visibility= View.GONE
            }
        }

        return super.onTouchEvent(event)
    }
}
