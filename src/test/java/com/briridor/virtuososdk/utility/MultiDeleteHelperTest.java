/*
 * Drives resolveMultiDelete through one group's life, and each call depends on the preferences
 * left by the calls before it. With nothing stored, it reports no pending group. After one group
 * u1 of assets a and b is seeded, an unrelated id comes back as itself, removing a returns the
 * group's uuid, and removing the last member b completes the group and clears it.
 */
package com.briridor.virtuososdk.utility;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.SharedPreferences;

import com.briridor.virtuososdk.utility.MultiDeleteHelper.MultiDeleteResult;
import com.briridor.virtuososdk.utility.MultiDeleteHelper.Status;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MultiDeleteHelperTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void removesAssetsOneByOneUntilTheMultiDeleteCompletes() {
        assertEquals(Status.NO_PENDING_MULTIDELETES, MultiDeleteHelper.resolveMultiDelete(context, "a").status);

        SharedPreferences prefs = context.getSharedPreferences(MultiDeleteHelper.prefFileName, Context.MODE_PRIVATE);
        // Group uuids are stored under uuidKeysKey and each group's members under "MD_" plus its
        // uuid; commit writes synchronously, so the next call sees the seeded group.
        prefs.edit().putStringSet(MultiDeleteHelper.uuidKeysKey, Collections.singleton("u1"))
                .putStringSet("MD_u1", new HashSet<>(Arrays.asList("a", "b"))).commit();

        MultiDeleteResult other = MultiDeleteHelper.resolveMultiDelete(context, "x");
        assertEquals(Status.ASSET_ID_NOT_MULTIDELETE, other.status);
        assertEquals("x", other.assetId);

        MultiDeleteResult found = MultiDeleteHelper.resolveMultiDelete(context, "a");
        assertEquals(Status.ASSET_ID_FOUND, found.status);
        assertEquals("u1", found.assetId);

        MultiDeleteResult done = MultiDeleteHelper.resolveMultiDelete(context, "b");
        assertEquals(Status.MULTIDELETE_COMPLETE, done.status);
        // A second call for b finds nothing pending, so completing the group removed it.
        assertEquals(Status.NO_PENDING_MULTIDELETES, MultiDeleteHelper.resolveMultiDelete(context, "b").status);
    }
}
