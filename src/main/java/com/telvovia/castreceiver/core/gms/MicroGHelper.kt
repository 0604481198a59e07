/*
 * Works out which Play Services backend is installed (the Google package, a microG-style
 * replacement, or none) and returns it as a MicroGStatus with a localized recommendation.
 * getGmsStatus looks up the Google package and three alternative package names through
 * getPackageInfoSafe, then uses isPackageActuallyMicroG to check whether the Google-named package
 * is really microG. Exactly one of three branches builds the result, and only the microG branch
 * calls isVersionCxlessCapable. The object holds no mutable state, so its methods can be called in
 * any order.
 */
package com.telvovia.castreceiver.core.gms

import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Build
import com.telvovia.castreceiver.R

object MicroGHelper {
    private const val TAG = "MicroGHelper"
    const val MICROG_PACKAGE = "org.microg.gms"
    const val GMS_PACKAGE = "com.google.android.gms"
    const val MICROG_DROIDGUARD = "org.microg.gms.droidguard"
    const val REVANCED_GMSCORE = "app.revanced.android.gms"
    private const val MICROG_SETTINGS_ACTIVITY = "org.microg.gms.ui.SettingsActivity"

    fun getGmsStatus(context: Context): MicroGStatus {
        val pm = context.packageManager
        val gmsInfo = getPackageInfoSafe(pm, GMS_PACKAGE)
        // The alternatives are tried in this order, and the first installed one wins. Later names
        // are not queried once a match is found.
        val microgInfo = getPackageInfoSafe(pm, MICROG_PACKAGE)
            ?: getPackageInfoSafe(pm, MICROG_DROIDGUARD)
            ?: getPackageInfoSafe(pm, REVANCED_GMSCORE)
        
        // An installed package under the Google name is not taken at face value, because a microG
        // build can be installed under that same name.
        val isGmsActuallyMicroG = gmsInfo != null && isPackageActuallyMicroG(pm, gmsInfo)
        
        if (isGmsActuallyMicroG || microgInfo != null) {
            // A GMS package that turns out to be microG takes precedence over a separate microG package
            val info = if (isGmsActuallyMicroG) gmsInfo!! else microgInfo!!
            val versionName = info.versionName ?: "Onbekend"
            // longVersionCode only exists from API 28 (P). Older devices read the deprecated int
            // field and widen it to Long.
            val versionCode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                info.longVersionCode
            } else {
                @Suppress("DEPRECATION")
                info.versionCode.toLong()
            }
            
            val hasCxlessCapability = isVersionCxlessCapable(versionName, versionCode)
            
            return MicroGStatus(
                provider = GmsProvider.MICROG_GMSCORE,
                packageName = info.packageName,
                versionName = versionName,
                versionCode = versionCode,
                isMicroG = true,
                hasCxlessCastSupport = hasCxlessCapability,
                description = "microG GmsCore $versionName actief (/e/OS & De-Googled)",
                recommendation = if (hasCxlessCapability) {
                    context.getString(R.string.gms_rec_microg_cxless)
                } else {
                    context.getString(R.string.gms_rec_microg_old)
                }
            )
        }
        
        // This branch is reached only when the Google package exists and was not detected as
        // microG. Cxless support is then reported as true without any version check.
        if (gmsInfo != null) {
            val versionName = gmsInfo.versionName ?: "Onbekend"
            val versionCode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                gmsInfo.longVersionCode
            } else {
                @Suppress("DEPRECATION")
                gmsInfo.versionCode.toLong()
            }
            return MicroGStatus(
                provider = GmsProvider.OFFICIAL_GOOGLE,
                packageName = GMS_PACKAGE,
                versionName = versionName,
                versionCode = versionCode,
                isMicroG = false,
                hasCxlessCastSupport = true,
                description = "Officiële Google Play Services ($versionName) aanwezig",
                recommendation = context.getString(R.string.gms_rec_official)
            )
        }
        
        // When no package is found, the package and version names are null and versionCode is 0.
        return MicroGStatus(
            provider = GmsProvider.NONE,
            packageName = null,
            versionName = null,
            versionCode = 0L,
            isMicroG = false,
            hasCxlessCastSupport = false,
            description = "Geen Google Play Services of microG aangetroffen",
            recommendation = context.getString(R.string.gms_rec_none)
        )
    }

    /**
     * Runs three checks, cheapest first, and returns true on the first hit. Exceptions from each
     * lookup are swallowed so that the next check still runs.
     */
    private fun isPackageActuallyMicroG(pm: PackageManager, info: PackageInfo): Boolean {
        val versionName = info.versionName?.lowercase() ?: ""
        // A null versionName becomes "" and matches none of these tests. A name such as "0.3.16.x"
        // returns true here without any PackageManager lookup.
        if (versionName.contains("microg") || versionName.startsWith("0.2.") || versionName.startsWith("0.3.")) {
            return true
        }
        
        try {
            // Matches an activity whose name contains "microg" in any case, or that equals the
            // settings activity name exactly.
            val packageInfo = pm.getPackageInfo(info.packageName, PackageManager.GET_ACTIVITIES)
            packageInfo.activities?.let { activities ->
                for (activity in activities) {
                    if (activity.name.contains("microg", ignoreCase = true) || 
                        activity.name == MICROG_SETTINGS_ACTIVITY) {
                        return true
                    }
                }
            }
        } catch (e: Exception) { }
        
        try {
            // The last check passes if any meta-data key contains "microg", ignoring case.
            val appInfo = pm.getApplicationInfo(info.packageName, PackageManager.GET_META_DATA)
            val metaData = appInfo.metaData
            if (metaData != null) {
                for (key in metaData.keySet()) {
                    if (key.contains("microg", ignoreCase = true)) {
                        return true
                    }
                }
            }
        } catch (e: Exception) { }
        
        return false
    }

    /**
     * The check uses contains, not startsWith, so the substrings can match anywhere in the name.
     * For example, "0.2.9" with versionCode 23000000 returns false, while any name with
     * versionCode 24000000 or higher returns true.
     */
    private fun isVersionCxlessCapable(versionName: String, versionCode: Long): Boolean {
        if (versionName.contains("0.3.15") || 
            versionName.contains("0.3.16") || 
            versionName.contains("0.4.")) {
            return true
        }
        return versionCode >= 24000000L
    }

    /**
     * Returns null for a missing package and for any other exception alike, so callers treat every
     * failed lookup as not installed.
     */
    private fun getPackageInfoSafe(pm: PackageManager, packageName: String): PackageInfo? {
        return try {
            pm.getPackageInfo(packageName, 0)
        } catch (e: Exception) {
            null
        }
    }
}
