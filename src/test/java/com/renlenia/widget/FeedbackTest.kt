/*
 * Walks FeedbackActivity through its three outcomes against the server from TestHost.serve. An
 * empty submit is refused with a toast. A filled form is posted and recorded in
 * StandInServer.feedback before the screen finishes. After the server stops, a second screen keeps
 * its text and gets its button back.
 */
package com.renlenia.widget

import android.view.View
import android.widget.EditText
import android.widget.TextView
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast
import stubs.StandInServer

@RunWith(RobolectricTestRunner::class)
class FeedbackTest {
    @Before fun setUp() = TestHost.start()
    @After fun tearDown() = TestHost.stop()

    @Test fun submittedFormReachesServerEmptyIsRefusedAndFailureKeepsForm() {
        val server = TestHost.serve()
        val a = Robolectric.buildActivity(FeedbackActivity::class.java).setup().get()
        val submit = a.findViewById<View>(R.id.fb_submit)
        // An empty form returns before any coroutine is launched, so the toast is there without
        // idling.
        submit.performClick()
        assertEquals("请填写反馈内容", ShadowToast.getTextOfLatestToast())

        a.findViewById<View>(R.id.fb_type_suggest).performClick()
        a.findViewById<EditText>(R.id.fb_content).setText("周末也显示限行")
        a.findViewById<EditText>(R.id.fb_contact).setText("a@b.c")
        // 周末也显示限行 is seven characters, hence 7/500.
        assertEquals("7/500", a.findViewById<TextView>(R.id.fb_counter).text.toString())
        submit.performClick()
        // The post runs on the IO dispatcher, so the test polls until finish() has been called.
        TestHost.idleUntil { a.isFinishing }
        // single() fails on zero or on more than one recorded post.
        val sent = JSONObject(StandInServer.feedback.single())
        assertEquals("suggest", sent.getString("type"))
        assertEquals("周末也显示限行", sent.getString("content"))
        assertEquals(LicenseRepository.deviceId(a), sent.getString("device_id"))

        // With the server gone, the next post fails at connect and produces a 提交失败 toast.
        server.stop(0)
        val b = Robolectric.buildActivity(FeedbackActivity::class.java).setup().get()
        b.findViewById<EditText>(R.id.fb_content).setText("再试一次")
        b.findViewById<View>(R.id.fb_submit).performClick()
        TestHost.idleUntil { ShadowToast.getTextOfLatestToast().startsWith("提交失败") }
        assertFalse(b.isFinishing)
        assertEquals("再试一次", b.findViewById<EditText>(R.id.fb_content).text.toString())
        assertTrue(b.findViewById<View>(R.id.fb_submit).isEnabled)
    }
}
