package jaltetix.phone.utils;

import android.content.Context;

import com.a.a.f_2;

import jaltetix.phone.guide.AppResources;

public class MyAppGlideModule extends com.a.a.e.a_2 {
    @Override
    public void a(Context context, f_2 builder) {
        super.a(context, builder);
        // Registers the view tag id used by image targets.
        com.a.a.g.a.i.a(AppResources.IdRes.glide_tag);
    }

    @Override
    public boolean c() {
        return super.c();
    }
}
