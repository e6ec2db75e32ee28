/*
 * App-level Glide configuration. It keeps the parent's builder defaults and manifest-parsing
 * setting, and adds only the tag id setting.
 */
package jaltetix.phone.utils;

import android.content.Context;

import com.bumptech.glide.GlideBuilder;

import jaltetix.phone.guide.AppResources;

public class MyAppGlideModule extends com.bumptech.glide.module.AppGlideModule {
    @Override
    public void applyOptions(Context context, GlideBuilder builder) {
        super.applyOptions(context, builder);
        // Registers the view tag id used by image targets.
        com.bumptech.glide.request.target.ViewTarget.setTagId(AppResources.IdRes.glide_tag);
    }

    @Override
    public boolean isManifestParsingEnabled() {
        return super.isManifestParsingEnabled();
    }
}
