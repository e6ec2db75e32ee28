// Stand-in for the Traditional/Simplified Chinese converter that the app imports; no registry
// serves it. It hands the conversion on to the served opencc4j.
package chinese.text.convert;

import com.github.houbb.opencc4j.util.ZhConverterUtil;

import java.io.IOException;

public class LocaleConverter {
    private static final LocaleConverter instance = new LocaleConverter();

    public static LocaleConverter getInstance() {
        return instance;
    }

    public String toTraditional(String text) throws IOException {
        return text == null ? null : ZhConverterUtil.toTraditional(text);
    }

    public String toSimplified(String text) throws IOException {
        return text == null ? null : ZhConverterUtil.toSimple(text);
    }
}
