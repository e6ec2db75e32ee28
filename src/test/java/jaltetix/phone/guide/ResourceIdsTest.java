/*
 * Checks by reflection that each resource id generated into R's nested classes equals the
 * same-named constant in the paired AppResources nested class, over the eight pairs listed. A
 * generated id that AppResources does not declare is skipped rather than failed.
 */
package jaltetix.phone.guide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;

/** The ids that aapt gives the packaged resources are the ones AppResources pins. */
public class ResourceIdsTest {

    @Test
    public void everyGeneratedIdEqualsItsAppResourcesConstant() throws Exception {
        String[][] types = {{"array", "ArrayRes"}, {"bool", "BoolRes"}, {"color", "ColorRes"}, {"drawable", "DrawableRes"},
                {"id", "IdRes"}, {"integer", "DimenRes"}, {"layout", "LayoutRes"}, {"string", "StringRes"}};
        int compared = 0;
        for (String[] type : types) {
            // Nested classes are loaded by their binary names, which join the outer class name and
            // the inner name with "$".
            Class<?> pinned = Class.forName(AppResources.class.getName() + "$" + type[1]);
            for (Field field : Class.forName(R.class.getName() + "$" + type[0]).getFields()) {
                Field constant;
                try {
                    constant = pinned.getField(field.getName());
                } catch (NoSuchFieldException notPinned) {
                    continue;
                }
                // The message names the type and field, such as layout/main, so a failure shows
                // which id moved.
                assertEquals(type[0] + "/" + field.getName(), constant.getInt(null), field.getInt(null));
                compared++;
            }
        }
        // Requiring more than 400 matches keeps the test from passing when nearly every generated
        // field is skipped.
        assertTrue(compared > 400);
    }
}
