/*
 * Checks that the app's manifest declares the C2D_MESSAGE permission at signature level and that
 * the app's own package holds it.
 */
package com.lorletro.itstrucker;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ManifestTest {
    @Test
    public void appDeclaresAndHoldsC2dMessagePermission() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        PackageManager packageManager = context.getPackageManager();

        // getProtection gives the base protection level alone, so any added protection flags do
        // not affect the comparison.
        assertEquals(PermissionInfo.PROTECTION_SIGNATURE,
                packageManager.getPermissionInfo(Manifest.permission.C2D_MESSAGE, 0).getProtection());
        assertEquals(PackageManager.PERMISSION_GRANTED,
                packageManager.checkPermission(Manifest.permission.C2D_MESSAGE, context.getPackageName()));
    }
}
