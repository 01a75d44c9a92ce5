package com.allalin.androidreader;

import android.content.res.AssetManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowArscAssetManager10;
import org.robolectric.shadows.ShadowArscAssetManager14;
import org.robolectric.shadows.ShadowAssetManager;
import org.robolectric.shadow.api.ShadowPicker;

import java.io.IOException;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Robolectric's AssetManager.list() answers every file below a folder ("intro/p1.png"); Android answers the
 * folder's own entries ("intro"). Tests that copy the bundled assets use this shadow to get Android's answer.
 */
@Implements(value = AssetManager.class, minSdk = 34, shadowPicker = AssetListShadow.Picker.class, isInAndroidSdk = false)
public class AssetListShadow extends ShadowArscAssetManager14 {

    @Implementation(minSdk = 34)
    protected static String[] nativeList(long ptr, String path) throws IOException {
        String[] all = ShadowArscAssetManager10.nativeList(ptr, path);
        if (all == null) return null;
        Set<String> own = new LinkedHashSet<>();
        for (String name : all) own.add(name.contains("/") ? name.substring(0, name.indexOf('/')) : name);
        return own.toArray(new String[0]);
    }

    /** Picks this shadow for the asset manager. */
    public static class Picker implements ShadowPicker<ShadowAssetManager> {
        @Override
        public Class<? extends ShadowAssetManager> pickShadowClass() {
            return AssetListShadow.class;
        }
    }
}
