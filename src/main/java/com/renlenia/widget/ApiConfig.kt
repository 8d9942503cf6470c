package com.renlenia.widget

object ApiConfig {
    const val BASE_URL = "https://widget-api.example"

    const val PATH = "/api/v1/restrictions"

    /**
     * When true, DetailsApi reads the week from bundled assets instead of the network.
     */
    const val USE_LOCAL_DEMO_DATA = false

    const val CONNECT_TIMEOUT_MS = 8000
    const val READ_TIMEOUT_MS = 8000
}
