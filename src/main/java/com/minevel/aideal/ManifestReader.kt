/*
 * Reads SDK settings from the host app's manifest meta-data. The ApplicationInfo is fetched once
 * at construction, while each property reads its key again on every access. metaData is null when
 * the manifest declares none, which is why every read uses a safe call.
 */
package com.minevel.aideal

import android.app.Application
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager

class ManifestReader internal constructor(application: Application) {
    private val MANIFEST_APR_DATA_COLLECTION_ENABLED = "apr_data_collection"
    private val MANIFEST_APR_API_URL = "apr_api_url"
    private val MANIFEST_APR_SOCKET_URL = "apr_socket_url"
    private val MANIFEST_APR_CRASH_REPORT_URL = "apr_crash_report_url"
    private val MANIFEST_QG_DATA_URL = "qg_data_url"

    private val info: ApplicationInfo =
            application.packageManager.getApplicationInfo(
                    application.packageName,
                    PackageManager.GET_META_DATA)

    /**
     * Gives true when the key or all meta-data is absent. Bundle.getBoolean also returns that
     * default when the stored value is not a boolean.
     */
    val dataCollectionEnabled: Boolean
        get() = info.metaData?.getBoolean(MANIFEST_APR_DATA_COLLECTION_ENABLED, true) ?: true

    /**
     * Server addresses that replace the ones the SDK names, such as a stand-in on this machine;
     * null where the manifest sets none.
     */
    val apiUrl: String?
        get() = info.metaData?.getString(MANIFEST_APR_API_URL)

    val socketUrl: String?
        get() = info.metaData?.getString(MANIFEST_APR_SOCKET_URL)

    val crashReportUrl: String?
        get() = info.metaData?.getString(MANIFEST_APR_CRASH_REPORT_URL)

    val dataUrl: String?
        get() = info.metaData?.getString(MANIFEST_QG_DATA_URL)
}
