package com.cisco.or

import android.view.View
import android.widget.ImageButton
import com.cisco.or.activity.SignUpActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SignUpTest {
    @Test
    fun showsBothSignUpButtons() {
        val activity = Robolectric.buildActivity(SignUpActivity::class.java).setup().get()
        assertEquals(View.VISIBLE, activity.findViewById<ImageButton>(R.id.google_sign_up).visibility)
        assertEquals(View.VISIBLE, activity.findViewById<ImageButton>(R.id.apple_sign_up).visibility)
    }
}
