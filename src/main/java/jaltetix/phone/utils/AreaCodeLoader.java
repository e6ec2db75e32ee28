/*
 * Reads an Excel sheet of area codes from a folder on external storage when the object is built,
 * and turns it into two parallel lists. Each run of rows that share a first-column value gives one
 * entry in titles and one list of "name(code)" strings in groups. Callers read the results through
 * the two getters. If the workbook never opens, both lists stay null; if reading fails partway,
 * the lists hold whatever was built before the failure.
 */
package jaltetix.phone.utils;

import android.os.Environment;
import android.util.Log;

import jxl.Sheet;
import jxl.Workbook;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import jaltetix.phone.guide.AppConfig;

public class AreaCodeLoader {
    /**
     * After a full load, the title at index i names the group at index i in groups, because a
     * title is added each time a new group starts.
     */
    private List<String> titles;
    private List<List<String>> groups;

    public AreaCodeLoader() {
        loadAreaCodes();
    }

    // Reads the sheet from row 1; consecutive rows with the same first column form one group of "name(code)" entries.
    public void loadAreaCodes() {
        String filePath = Environment.getExternalStorageDirectory().toString()
                + "/" + AppConfig.assetsFolder + "/" + "area_code_data.xls";
        File file = new File(filePath);
        String code, prevTitle = null, name, title;
        List<String> group = null;

        try {
            Workbook workbook = Workbook.getWorkbook(file);
            Sheet sheet = workbook.getSheet(0);

            int rowSize = sheet.getRows();

            titles = new ArrayList<String>();
            groups = new ArrayList<List<String>>();

            // Row 0 is skipped as a header. Rows are read in sheet order, so equal titles merge
            // only when their rows are adjacent: titles A, B, A give three groups, not two.
            for (int i = 1; i < rowSize; ++i) {
                title = sheet.getCell(0, i).getContents();
                name = sheet.getCell(1, i).getContents();
                code = sheet.getCell(2, i).getContents();

                // A change of title closes the current group before a new one starts. The first
                // row always starts a group because prevTitle begins as null.
                if (prevTitle == null || (prevTitle != null && !prevTitle.equals(title))) {
                    if (group != null) {
                        groups.add(group);
                    }

                    group = new ArrayList<String>();
                    titles.add(title);
                    prevTitle = title;
                }

                group.add(name + "(" + code + ")");
            }

            // The last run is never followed by a title change, so it is added here. A sheet with
            // zero or one row leaves group null and both lists empty.
            if (group != null) {
                groups.add(group);
            }
        } catch (jxl.read.biff.BiffException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("", "plz check file path=" + filePath);
        }
    }

    public List<String> getTitles() {
        return titles;
    }

    public List<List<String>> getGroups() {
        return groups;
    }
}
