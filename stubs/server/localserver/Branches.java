/*
 * Answers two branch requests from LibraryData's Branch, Copy and Loan tables: register binds each
 * action name to its handler, and each handler builds its XML with every value escaped. Nothing is
 * kept between calls, so reset does nothing.
 */
package localserver;

import java.io.IOException;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * The library's branches: LBSInfolModel:KeepsiteInfo answers every branch with its district,
 * stroke count, coordinates, address, phone and opening hours; BookSearchModel:GetAtLibHoldByBid
 * answers the branches that have a copy of the book id on the shelf (not on loan).
 */
class Branches implements LibraryService.Part {
    private final LibraryData data;

    Branches(LibraryData data) {
        this.data = data;
    }

    @Override
    public void register(LibraryService library) {
        library.register("LBSInfolModel:KeepsiteInfo", this::keepsiteInfo);
        library.register("BookSearchModel:GetAtLibHoldByBid", this::atLibHold);
    }

    @Override
    public void reset() throws IOException {
    }

    private void keepsiteInfo(LibraryService.Call call) throws IOException {
        StringBuilder xml = new StringBuilder("<Root status=\"success\">");
        for (Map<String, String> branch : data.table("Branch")) {
            xml.append("<Branch>")
                    .append(element("Name", branch.get("name")))
                    .append(element("District", branch.get("district")))
                    .append(element("StrokeCount", branch.get("strokeCount")))
                    .append(element("KeepsiteId", branch.get("id")))
                    .append(element("Longitude", branch.get("longitude")))
                    .append(element("Latitude", branch.get("latitude")))
                    .append(element("Address", branch.get("address")))
                    .append(element("Tel", branch.get("tel")))
                    .append(element("Period", branch.get("period")))
                    .append("</Branch>");
        }
        call.xml(xml.append("</Root>").toString());
    }

    private void atLibHold(LibraryService.Call call) throws IOException {
        Set<String> branches = new LinkedHashSet<>();
        for (Map<String, String> copy : data.all("Copy", "book", call.parameter("id"))) {
            if (data.find("Loan", "barcode", copy.get("barcode")) == null) {
                branches.add(copy.get("branch"));
            }
        }
        StringBuilder xml = new StringBuilder("<Root status=\"success\">");
        for (String branch : branches) {
            xml.append(element("keepsiteId", branch));
        }
        call.xml(xml.append("</Root>").toString());
    }

    private static String element(String name, String text) {
        return "<" + name + ">" + LibraryService.esc(text) + "</" + name + ">";
    }
}
