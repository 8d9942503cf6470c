/*
 * Collects a feedback form and POSTs it as JSON to the feedback endpoint. The form has a type
 * picked from a radio group, body text capped at MAX_CONTENT with a live count, and an optional
 * contact. onCreate wires the length filter, the counter and the submit button. submit validates
 * the form and builds the JSON on the main thread, runs post on Dispatchers.IO inside uiScope,
 * then returns to the main thread to re-enable the button and either finish or show the error.
 * post never throws: null means success and a string means failure.
 */
package com.renlenia.widget

import android.app.Activity
import android.os.Bundle
import android.text.Editable
import android.text.InputFilter
import android.text.TextWatcher
import android.widget.Button
import android.widget.EditText
import android.widget.RadioGroup
import android.widget.TextView
import android.widget.Toast
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** 意见反馈：类型 + 内容（限长计数）+ 选填联系方式，提交到后端。 */
class FeedbackActivity : Activity() {

    /**
     * Main-thread scope for submissions; the SupervisorJob keeps one failed launch from cancelling
     * the others, and onDestroy cancels it so code after withContext does not run on a closed
     * screen.
     */
    private val uiScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_feedback)

        val content = findViewById<EditText>(R.id.fb_content)
        val counter = findViewById<TextView>(R.id.fb_counter)
        // The filter also truncates pasted text, so the counter cannot pass 500/500.
        content.filters = arrayOf(InputFilter.LengthFilter(MAX_CONTENT))
        // afterTextChanged fires only on edits, so the starting value is set by hand.
        counter.text = "0/$MAX_CONTENT"
        content.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable) {
                // Counts raw untrimmed chars, spaces included; seven typed Chinese characters show
                // 7/500.
                counter.text = "${s.length}/$MAX_CONTENT"
            }
        })
        findViewById<Button>(R.id.fb_submit).setOnClickListener { submit() }
    }

    override fun onDestroy() {
        uiScope.cancel()
        super.onDestroy()
    }

    private fun submit() {
        // Trimmed, so whitespace-only text counts as empty and is refused.
        val content = findViewById<EditText>(R.id.fb_content).text.toString().trim()
        if (content.isEmpty()) {
            Toast.makeText(this, "请填写反馈内容", Toast.LENGTH_SHORT).show()
            return
        }
        // Any other id, including -1 when nothing is checked, falls back to bug.
        val type = when (findViewById<RadioGroup>(R.id.fb_type).checkedRadioButtonId) {
            R.id.fb_type_suggest -> "suggest"
            R.id.fb_type_other -> "other"
            else -> "bug"
        }
        // Built before launching, so the IO block only reads a finished object; a blank contact is
        // sent as an empty string.
        val body = JSONObject()
            .put("type", type)
            .put("content", content)
            .put("contact", findViewById<EditText>(R.id.fb_contact).text.toString().trim())
            .put("device_id", LicenseRepository.deviceId(this))
            .put("app_version", BuildConfig.VERSION_NAME)
        val submitBtn = findViewById<Button>(R.id.fb_submit)
        // Disabled to block double submits while the request runs.
        submitBtn.isEnabled = false
        uiScope.launch {
            // null 表示成功，否则为失败原因；失败时表单保留。
            val error = withContext(Dispatchers.IO) { post(body) }
            // Re-enabled on both outcomes, so after a failure the kept form can be sent again.
            submitBtn.isEnabled = true
            if (error == null) {
                Toast.makeText(this@FeedbackActivity, "感谢反馈！", Toast.LENGTH_SHORT).show()
                finish()
            } else {
                Toast.makeText(this@FeedbackActivity, "提交失败：$error", Toast.LENGTH_LONG).show()
            }
        }
    }

    /**
     * Blocking network IO that callers must keep off the main thread. Any exception becomes its
     * message, so a 500 reply yields "HTTP 500". A 200 reply counts as success only when code is
     * 0; a missing code reads as -1 and returns the server message or the fallback.
     */
    private fun post(body: JSONObject): String? = try {
        val conn = URL(ApiConfig.BASE_URL + "/api/v1/feedback").openConnection() as HttpURLConnection
        try {
            conn.connectTimeout = ApiConfig.CONNECT_TIMEOUT_MS
            conn.readTimeout = ApiConfig.READ_TIMEOUT_MS
            conn.requestMethod = "POST"
            conn.doOutput = true
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            // use closes the stream, so the whole body is written before responseCode is read.
            conn.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
            if (conn.responseCode != 200) throw IOException("HTTP ${conn.responseCode}")
            val root = JSONObject(conn.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() })
            if (root.optInt("code", -1) == 0) null else root.optString("message", "请求失败")
        } finally {
            // Runs on every path, including the throws, before the outer catch maps the error.
            conn.disconnect()
        }
    } catch (e: Exception) {
        e.message ?: "网络请求失败"
    }

    companion object {
        private const val MAX_CONTENT = 500
    }
}
