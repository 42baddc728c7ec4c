package com.minevel.aideal

import android.app.Application
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager

class ManifestReader internal constructor(application: Application) {
    private val MANIFEST_APR_DATA_COLLECTION_ENABLED = "apr_data_collection"

    private val info: ApplicationInfo =
            application.packageManager.getApplicationInfo(
                    application.packageName,
                    PackageManager.GET_META_DATA)

    /**
     * Collection stays on unless the manifest meta-data sets apr_data_collection to false. A
     * missing bundle or key also means true.
     */
    val dataCollectionEnabled: Boolean
        get() = info.metaData?.getBoolean(MANIFEST_APR_DATA_COLLECTION_ENABLED, true) ?: true
}
