package jaltetix.phone.guide;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;

/**
 * Reads the menu XML once and keeps its root: the copy on storage,
 * <external storage>/<assetsFolder>/menu.xml, first, then the one in assets. reset() makes the
 * next loadXml read it again.
 */
public class IconXmlLoader {
    private static final IconXmlLoader instance = new IconXmlLoader();
    private Element root;

    public static IconXmlLoader getInstance() {
        return instance;
    }

    public synchronized void reset() {
        root = null;
    }

    public synchronized Element loadXml(Context context) {
        if (root == null) {
            String path = AppConfig.assetsFolder + "/" + AppConfig.menuFileName;
            File file = new File(Environment.getExternalStorageDirectory(), path);
            try {
                InputStream in = file.isFile() ? new FileInputStream(file) : context.getAssets().open(path);
                try {
                    root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
                } finally {
                    in.close();
                }
            } catch (Exception e) {
                Log.e("IconXmlLoader", "cannot read " + path, e);
            }
        }
        return root;
    }
}
