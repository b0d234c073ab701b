package com.welredor.android.config.api.model

/**
 * A project's SDK configuration, from the CDN: whether the SDK runs and where not, the error
 * quota, the session timeout and how often stored data is published.
 */
data class SdkConfiguration(
    val enabled: Boolean = false,
    val blockedManufacturers: List<String> = emptyList(),
    val blockedOsVersions: List<String> = emptyList(),
    val blockedPackages: List<String> = emptyList(),
    val blockedAppVersions: List<String> = emptyList(),
    val blockedSdkVersions: List<String> = emptyList(),
    val errorQuotaPeriodInSeconds: Long = 3600,
    val errorQuotaLimit: Int = 10,
    val sessionTimeoutInSeconds: Long = 1800,
    val publishIntervalInSeconds: Long = 30,
    val thirdPartyQueries: List<String> = emptyList()
)
