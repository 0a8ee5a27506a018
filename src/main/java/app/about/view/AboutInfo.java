package app.about.view;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.util.Log;

import java.util.Calendar;
import java.util.Date;
import java.util.Objects;

public class AboutInfo {
    private Drawable icon;
    private String appName;
    private String appVersion;
    private String mxConnectVersion;
    private String copyrightHolderName;
    private Integer copyrightStartYear;
    private Integer copyrightEndYear;

    /**
     * Same as the next constructor, with no mxconnect version.
     */
    public AboutInfo(Context context, String copyrightHolderName, Integer copyrightStartYear, Integer copyrightEndYear) {
        this(context, null, copyrightHolderName, copyrightStartYear, copyrightEndYear);
    }

    public AboutInfo(Context context, String mxConnectVersion, String copyrightHolderName, Integer copyrightStartYear, Integer copyrightEndYear) {
        this(null, null, null, mxConnectVersion, copyrightHolderName, copyrightStartYear, copyrightEndYear, copyrightEndYear == null);
        ApplicationInfo applicationInfo = context.getApplicationInfo();
        int stringId = applicationInfo.labelRes;
        // A labelRes of 0 means the label is not a string resource, so the plain nonLocalizedLabel
        // is used.
        this.appName = (stringId == 0 ? applicationInfo.nonLocalizedLabel.toString() : context.getString(stringId));
        try {
            this.icon = loadHighResIcon(context, applicationInfo);
            // Flags 0 asks for the app's own package info with no extra data; only versionName is
            // kept.
            this.appVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // loadHighResIcon catches its own NameNotFoundException, so only getPackageInfo
            // reaches here; appVersion then stays null while name and icon are already set.
            e.printStackTrace();
        }
    }

    public AboutInfo(Drawable icon, String appName, String appVersion, String mxConnectVersion, String copyrightHolderName, Integer copyrightStartYear, Integer copyrightEndYear, boolean useCurrentYearAsEnd) {
        this.icon = icon;
        this.appName = appName;
        this.appVersion = appVersion;
        this.mxConnectVersion = mxConnectVersion;
        this.copyrightHolderName = copyrightHolderName;
        this.copyrightStartYear = copyrightStartYear;
        if (useCurrentYearAsEnd) {
            // Получает текущий год
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(new Date());
            // Year from the device clock in the default time zone.
            this.copyrightEndYear = calendar.get(Calendar.YEAR);
        } else {
            this.copyrightEndYear = copyrightEndYear;
        }
    }

    private static Drawable loadHighResIcon(Context context, ApplicationInfo info) {
        Drawable drawable;
        try {
            PackageManager packageManager = context.getPackageManager();
            Resources resources = packageManager.getResourcesForApplication(info);
            Configuration configuration = resources.getConfiguration();
            // The copy lets the shared Resources be returned to their original density once the
            // icon is loaded.
            Configuration configurationOld = new Configuration(configuration);
            // Forces xxhdpi so the icon drawable is resolved for that density rather than for the
            // device's own.
            configuration.densityDpi = DisplayMetrics.DENSITY_XXHIGH;
            DisplayMetrics displayMetrics = resources.getDisplayMetrics();
            resources.updateConfiguration(configuration, displayMetrics);
            drawable = resources.getDrawable(info.icon);
            // Restores the saved configuration so later lookups on these Resources do not keep
            // using xxhdpi.
            resources.updateConfiguration(configurationOld, displayMetrics);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("check", "error getting Hi Res Icon :", e);
            // Fallback when the app's resources cannot be loaded: loadIcon gives the icon at
            // normal density.
            drawable = info.loadIcon(context.getPackageManager());
        }
        return drawable;
    }

    public Drawable getIcon() {
        return icon;
    }

    public String getAppName() {
        return appName;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public Integer getCopyrightEndYear() {
        return copyrightEndYear;
    }

    public String getCopyrightHolderName() {
        return copyrightHolderName;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Requires the exact class, so a subclass instance never equals an AboutInfo.
        if (o == null || AboutInfo.class != o.getClass()) {
            return false;
        }
        AboutInfo that = (AboutInfo) o;
        // Null-safe comparison of the same seven fields that hashCode hashes.
        return Objects.equals(icon, that.icon) &&
                Objects.equals(appName, that.appName) &&
                Objects.equals(appVersion, that.appVersion) &&
                Objects.equals(mxConnectVersion, that.mxConnectVersion) &&
                Objects.equals(copyrightHolderName, that.copyrightHolderName) &&
                Objects.equals(copyrightStartYear, that.copyrightStartYear) &&
                Objects.equals(copyrightEndYear, that.copyrightEndYear);
    }

    public Integer getCopyrightStartYear() {
        return copyrightStartYear;
    }

    public String getMxConnectVersion() {
        return mxConnectVersion;
    }

    @Override
    public int hashCode() {
        return Objects.hash(icon, appName, appVersion, mxConnectVersion, copyrightHolderName, copyrightStartYear, copyrightEndYear);
    }

    @Override
    public String toString() {
        // The label reads AboutInformation, not the class name.
        return "AboutInformation{" +
                "appIconDrawable=" + icon +
                ", appName='" + appName + '\'' +
                ", appVersion='" + appVersion + '\'' +
                ", mxConnectVersion='" + mxConnectVersion + '\'' +
                ", copyrightHolderName='" + copyrightHolderName + '\'' +
                ", copyrightStartYear=" + copyrightStartYear +
                ", copyrightEndYear=" + copyrightEndYear +
                '}';
    }
}
