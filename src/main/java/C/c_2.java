package C;

import android.content.pm.PackageManager;

/** Package-info flags for getPackageInfo on API 33+. */
public final class c_2 {
    private c_2() {
    }

    public static PackageManager.PackageInfoFlags d() {
        return PackageManager.PackageInfoFlags.of(0);
    }
}
