package com.renlenia.widget

object ApiConfig {
    /** The restriction server; the system property points it elsewhere (runs and tests use it). */
    val BASE_URL: String get() = System.getProperty("widget.api.base", "https://widget-api.example")

    /** The update server, set the same way. */
    val UPDATE_BASE_URL: String get() = System.getProperty("widget.update.base", "https://updates.example")

    const val PATH = "/api/v1/restrictions"

    /**
     * When true, DetailsApi reads the week and Repository the widget's days from bundled assets
     * (assets/demo_data.json) instead of the network.
     */
    const val USE_LOCAL_DEMO_DATA = false

    const val CONNECT_TIMEOUT_MS = 8000
    const val READ_TIMEOUT_MS = 8000
}
