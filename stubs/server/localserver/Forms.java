package localserver;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The library system's forms, each checked again here when sent: BookSearchModel:
 * MyCollectionQueryItems and CollectionAdd (a book put in one of the reader's folders, old or
 * new), ReaderInfoModel:SuggestionList with its form SuggestionAdd (a purchase suggestion: text,
 * number, select, date and area-code fields), ReaderOperationsModel:BookReservedAdd (the
 * reservation form of the tpml bundle, sent to ReserveBook) and BookSearchModel:
 * ReaderRegistrationForm with ReaderRegistrationAdd (a library card applied for, its fields in a
 * TabList).
 */
class Forms implements LibraryService.Part {
    private final LibraryData data;

    Forms(LibraryData data) {
        this.data = data;
    }

    @Override
    public void register(LibraryService library) {
        library.register("BookSearchModel:MyCollectionQueryItems", this::collectionForm);
        library.register("BookSearchModel:CollectionAdd", this::collectionAdd);
        library.register("ReaderInfoModel:SuggestionList", this::suggestions);
        library.register("ReaderOperationsModel:SuggestionAdd", this::suggestionAdd);
        library.register("ReaderOperationsModel:BookReservedAdd", this::reserveForm);
        library.register("BookSearchModel:ReaderRegistrationForm", this::registrationForm);
        library.register("BookSearchModel:ReaderRegistrationAdd", this::registrationAdd);
    }

    @Override
    public void reset() throws IOException {
    }

    private static String[] field(String type, String name, String text, String defaultValue, boolean required, String... more) {
        List<String> attributes = new ArrayList<>(List.of("type", type, "name", name, "text", text, "readonly", "false", "required", String.valueOf(required)));
        if (defaultValue != null) {
            attributes.add("defaultValue");
            attributes.add(defaultValue);
        }
        attributes.addAll(List.of(more));
        return attributes.toArray(new String[0]);
    }

    /** The branches as a select's options: name, id. */
    private String[] branches() {
        List<String> branches = new ArrayList<>();
        for (Map<String, String> branch : data.table("Branch")) {
            branches.add(branch.get("name"));
            branches.add(branch.get("id"));
        }
        return branches.toArray(new String[0]);
    }

    private void collectionForm(LibraryService.Call call) throws IOException {
        Map<String, String> reader = data.reader(call.id, call.pw);
        Map<String, String> book = data.find("Book", "id", call.parameter("id"));
        if (reader == null || book == null) {
            call.xml(new Reply().root("message", reader == null ? "請先登入" : "查無此書").toString());
            return;
        }
        List<String> folders = new ArrayList<>();
        for (Map<String, String> kept : data.all("Collection", "reader", reader.get("id"))) {
            if (!folders.contains(kept.get("folder"))) {
                folders.add(kept.get("folder"));
                folders.add(kept.get("folder"));
            }
        }
        call.xml(new Reply().open("InsertAction", "name", "加入收藏", "submitModule", "BookSearchModel", "submitMethod", "CollectionAdd")
                .field(field("hidden", "id", "", book.get("id"), true))
                .field(field("select", "oldcate", "收藏資料夾", null, false), folders.toArray(new String[0]))
                .field(field("text", "newcate", "或新增資料夾", "", false))
                .field(field("text", "note", "備註", "", false))
                .close("InsertAction").toString());
    }

    /** Puts the book in the folder chosen, or in a new one; one of the two is required. */
    private void collectionAdd(LibraryService.Call call) throws IOException {
        Map<String, String> reader = data.reader(call.id, call.pw);
        String folder = call.parameter("newcate") != null && !call.parameter("newcate").isEmpty() ? call.parameter("newcate") : call.parameter("oldcate");
        String refusal = reader == null ? "請先登入" : data.find("Book", "id", call.parameter("id")) == null ? "查無此書"
                : folder == null || folder.isEmpty() ? "必填欄位：請選擇收藏資料夾或輸入新資料夾名稱" : null;
        for (Map<String, String> kept : refusal == null ? data.all("Collection", "reader", reader.get("id")) : new ArrayList<Map<String, String>>()) {
            if (kept.get("book").equals(call.parameter("id")) && kept.get("folder").equals(folder)) {
                refusal = "此書已在「" + folder + "」中";
            }
        }
        if (refusal != null) {
            call.xml(Reply.message(false, refusal));
            return;
        }
        Map<String, String> kept = new LinkedHashMap<>();
        kept.put("reader", reader.get("id"));
        kept.put("book", call.parameter("id"));
        kept.put("folder", folder);
        kept.put("note", call.parameter("note") == null ? "" : call.parameter("note"));
        data.table("Collection").add(kept);
        call.xml(Reply.message(true, "已加入收藏資料夾「" + folder + "」"));
    }

    private void suggestions(LibraryService.Call call) throws IOException {
        Map<String, String> reader = data.reader(call.id, call.pw);
        if (reader == null) {
            call.xml(new Reply().root("message", "請先登入").toString());
            return;
        }
        List<Map<String, String>> rows = data.all("Suggestion", "reader", reader.get("id"));
        Reply reply = new Reply().root("totalCount", rows.size()).column("書名", "title", "title").column("作者", "author", "normal")
                .column("冊數", "copies", "normal").column("取書館", "branch", "normal").column("出版日期", "pubdate", "normal")
                .column("地區", "area", "normal").column("建議日", "date", "normal").column("處理狀態", "status", "notice");
        for (Map<String, String> row : Reply.page(rows, call)) {
            reply.open("Row").value("title", row.get("title")).value("author", row.get("author")).value("copies", row.get("copies"))
                    .value("branch", data.find("Branch", "id", row.get("branch")).get("name")).value("pubdate", row.get("pubdate"))
                    .value("area", row.get("area")).value("date", row.get("date")).value("status", row.get("status")).close("Row");
        }
        call.xml(reply.open("InsertAction", "name", "新增薦購", "submitModule", "ReaderOperationsModel", "submitMethod", "SuggestionAdd")
                .field(field("text", "title", "書名", "", true))
                .field(field("text", "author", "作者", "", false))
                .field(field("number", "copies", "建議冊數", "1", true, "minValue", "1", "maxValue", "3"))
                .field(field("select", "branch", "取書館", "B01", true), branches())
                .field(field("date", "pubdate", "出版日期", "", false))
                .field(field("zipCode", "area", "居住地區", null, false, "msg", "請選擇縣市與鄉鎮區"))
                .close("InsertAction").toString());
    }

    /** Stores a suggestion whose title, copies (1 to 3) and branch are given. */
    private void suggestionAdd(LibraryService.Call call) throws IOException {
        Map<String, String> reader = data.reader(call.id, call.pw);
        String title = call.parameter("title");
        int copies = Reply.number(call.parameter("copies"), 0);
        String refusal = reader == null ? "請先登入" : title == null || title.trim().isEmpty() ? "必填欄位：書名"
                : copies < 1 || copies > 3 ? "建議冊數須為 1 至 3 冊" : data.find("Branch", "id", call.parameter("branch")) == null ? "必填欄位：取書館" : null;
        if (refusal != null) {
            call.xml(Reply.message(false, refusal));
            return;
        }
        Map<String, String> suggestion = new LinkedHashMap<>();
        suggestion.put("reader", reader.get("id"));
        for (String name : new String[]{"title", "author", "copies", "branch", "pubdate", "area"}) {
            suggestion.put(name, call.parameter(name) == null ? "" : call.parameter(name));
        }
        suggestion.put("date", LibraryData.day(0));
        suggestion.put("status", "處理中");
        data.table("Suggestion").add(suggestion);
        call.xml(Reply.message(true, "已收到您的薦購：" + title.trim()));
    }

    /** The tpml reservation form: the title, the pickup branches and the copies to choose from. */
    private void reserveForm(LibraryService.Call call) throws IOException {
        Map<String, String> book = data.find("Book", "id", call.parameter("titleId"));
        Map<String, String> reader = data.reader(call.id, call.pw);
        if (book == null || reader == null) {
            call.xml(new Reply().root("text", "fail").toString());
            return;
        }
        List<String> copies = new ArrayList<>();
        for (Map<String, String> copy : data.all("Copy", "book", book.get("id"))) {
            copies.add(copy.get("barcode") + " " + data.find("Branch", "id", copy.get("branch")).get("name"));
            copies.add(copy.get("barcode"));
        }
        call.xml(new Reply().root("operationHint", "請選擇取書館與要預約的冊次")
                .open("InsertAction", "name", "預約", "submitModule", "ReaderOperationsModel", "submitMethod", "ReserveBook")
                .field(field("hidden", "titleId", "", book.get("id"), true))
                .field(field("text", "title", "書名", book.get("title"), false))
                .field(field("text", "anthor", "作者", book.get("author"), false))
                .field(field("select", "pickupksCode", "取書館", reader.getOrDefault("pickup", "B01"), true), branches())
                .field(field("select", "itemId", "冊次", null, true, "multiValueSeperator", ","), copies.toArray(new String[0]))
                .close("InsertAction").toString());
    }

    /** The card application: the applicant's details and the branch where the card is collected. */
    private void registrationForm(LibraryService.Call call) throws IOException {
        call.xml(new Reply().add("InsertAction", "name", "線上申辦借書證", "submitModule", "BookSearchModel", "submitMethod", "ReaderRegistrationAdd")
                .open("TabList", "text", "").open("Tab", "text", "申請資料")
                .field(field("text", "name", "姓名", "", true))
                .field(field("text", "idNo", "身分證字號", "", true))
                .field(field("date", "birthday", "出生日期", "", false))
                .field(field("text", "phone", "聯絡電話", "", true))
                .field(field("text", "email", "電子郵件", "", false))
                .field(field("select", "branch", "領證館", "B01", true), branches())
                .close("Tab").close("TabList").toString());
    }

    /** Stores an application whose name, ID number, phone and branch are given. */
    private void registrationAdd(LibraryService.Call call) throws IOException {
        String refusal = null;
        for (String[] required : new String[][]{{"name", "姓名"}, {"idNo", "身分證字號"}, {"phone", "聯絡電話"}}) {
            if (refusal == null && (call.parameter(required[0]) == null || call.parameter(required[0]).trim().isEmpty())) {
                refusal = "必填欄位：" + required[1];
            }
        }
        Map<String, String> branch = data.find("Branch", "id", call.parameter("branch"));
        if (refusal != null || branch == null) {
            call.xml(Reply.message(false, refusal != null ? refusal : "必填欄位：領證館"));
            return;
        }
        Map<String, String> application = new LinkedHashMap<>();
        for (String name : new String[]{"name", "idNo", "birthday", "phone", "email", "branch"}) {
            application.put(name, call.parameter(name) == null ? "" : call.parameter(name).trim());
        }
        application.put("date", LibraryData.day(0));
        data.table("Registration").add(application);
        call.xml(Reply.message(true, "已收到" + application.get("name") + "的借書證申請，請攜帶身分證件至" + branch.get("name") + "領證"));
    }
}
