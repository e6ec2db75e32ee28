package localserver;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The signed-in reader's loans, holds and history: ReaderInfoModel:LendBookList (loans with the
 * renewal action, one or several at once, filtered by branch, sorted, with the due-date notice
 * setting), ReaderOperationsModel:RenewBook (the rules of LoanRule: renewDays added to the due
 * date, refused past renewLimit, when overdue or when another reader holds the book),
 * UserReserveList and CancelReserve, GetReserveHoldByMarcId and GetIllHoldByMarcId (what a reader
 * may hold) with ReserveBook and IllHold (a hold stored, refused twice), LendfileHistoryList (the
 * returned loans, paged) and SetDueNotice.
 */
class Loans implements LibraryService.Part {
    private static final String[] NOTICES = {"不通知", "到期前 1 天", "到期前 3 天", "到期前 7 天"};
    private final LibraryData data;

    Loans(LibraryData data) {
        this.data = data;
    }

    @Override
    public void register(LibraryService library) {
        library.register("ReaderInfoModel:LendBookList", this::loans);
        library.register("ReaderOperationsModel:RenewBook", this::renew);
        library.register("ReaderOperationsModel:SetDueNotice", this::setDueNotice);
        library.register("ReaderInfoModel:UserReserveList", this::holds);
        library.register("ReaderOperationsModel:CancelReserve", this::cancel);
        library.register("BookSearchModel:GetReserveHoldByMarcId", call -> holdable(call, false));
        library.register("BookSearchModel:GetIllHoldByMarcId", call -> holdable(call, true));
        library.register("ReaderOperationsModel:ReserveBook", call -> hold(call, call.parameter("titleId"), call.parameter("pickupksCode"), "waiting"));
        library.register("ReaderOperationsModel:IllHold", this::illHold);
        library.register("ReaderInfoModel:LendfileHistoryList", this::history);
    }

    @Override
    public void reset() throws IOException {
    }

    private Map<String, String> book(String barcode) {
        return data.find("Book", "id", data.find("Copy", "barcode", barcode).get("book"));
    }

    private String branchName(String id) {
        Map<String, String> branch = data.find("Branch", "id", id);
        return branch == null ? "" : branch.get("name");
    }

    private static String signIn() {
        return new Reply().root("message", "請先登入").toString();
    }

    private void loans(LibraryService.Call call) throws IOException {
        Map<String, String> reader = data.reader(call.id, call.pw);
        if (reader == null) {
            call.xml(signIn());
            return;
        }
        String branch = call.parameter("ksCode");
        List<Map<String, String>> rows = new ArrayList<>();
        for (Map<String, String> loan : data.all("Loan", "reader", reader.get("id"))) {
            Map<String, String> copy = data.find("Copy", "barcode", loan.get("barcode"));
            if (branch == null || branch.isEmpty() || branch.equals(copy.get("branch"))) {
                Map<String, String> row = new LinkedHashMap<>(loan);
                row.put("title", book(loan.get("barcode")).get("title"));
                row.put("branch", branchName(copy.get("branch")));
                row.put("refusal", refusal(loan));
                rows.add(row);
            }
        }
        Reply.sort(rows, call, "due", false);
        Reply reply = new Reply().root("totalCount", rows.size())
                .column("書名", "title", "title").column("條碼", "barcode", "normal").column("館別", "branch", "normal")
                .column("借閱日", "lent", "normal").column("到期日", "due", "warning").column("續借次數", "renewals", "normal");
        for (Map<String, String> row : Reply.page(rows, call)) {
            reply.open("Row").value("title", row.get("title")).value("barcode", row.get("barcode")).value("branch", row.get("branch"))
                    .value("lent", row.get("lent")).value("due", row.get("due")).value("renewals", row.get("renewals"));
            if (row.get("refusal") != null) {
                reply.add("Note", "disabled", "true", "disabledMessage", row.get("refusal"));
            }
            reply.open("ItemAction", "name", "續借", "module", "ReaderOperationsModel", "method", "RenewBook", "type", "update")
                    .add("Param", "name", "barcode", "value", row.get("barcode")).close("ItemAction").close("Row");
        }
        reply.open("BatchAction").open("ItemAction", "name", "續借", "submitModule", "ReaderOperationsModel", "submitMethod", "RenewBook")
                .add("Param", "name", "barcode").add("Param", "name", "due").close("ItemAction").close("BatchAction")
                .add("SortField", "name", "到期日", "paramName", "sortfield:due").add("SortField", "name", "書名", "paramName", "sortfield:title")
                .open("Locations", "name", "館藏地篩選", "defaultValue", branch == null ? "" : branch).add("Location", "text", "全部", "value", "");
        for (Map<String, String> each : data.table("Branch")) {
            reply.add("Location", "text", each.get("name"), "value", each.get("id"));
        }
        reply.close("Locations").open("Setting", "name", "到期通知設定", "defaultValue", reader.getOrDefault("dueNotice", "2"),
                "submitModule", "ReaderOperationsModel", "submitMethod", "SetDueNotice");
        for (int i = 0; i < NOTICES.length; i++) {
            reply.add("Option", "text", NOTICES[i], "value", String.valueOf(i));
        }
        call.xml(reply.close("Setting").toString());
    }

    /** Why a loan may not be renewed, or null when it may. */
    private String refusal(Map<String, String> loan) {
        Map<String, String> rule = data.table("LoanRule").get(0);
        if (Integer.parseInt(loan.get("renewals")) >= Integer.parseInt(rule.get("renewLimit"))) {
            return "已達續借上限 " + rule.get("renewLimit") + " 次";
        }
        if (loan.get("due").compareTo(LibraryData.day(0)) < 0) {
            return "已逾期，不可續借";
        }
        for (Map<String, String> hold : data.all("Hold", "book", book(loan.get("barcode")).get("id"))) {
            if (!hold.get("reader").equals(loan.get("reader"))) {
                return "已有讀者預約，不可續借";
            }
        }
        return null;
    }

    /** Renews each barcode of the comma list that the reader has on loan and the rules allow. */
    private void renew(LibraryService.Call call) throws IOException {
        Map<String, String> reader = data.reader(call.id, call.pw);
        if (reader == null) {
            call.xml(Reply.message(false, "請先登入"));
            return;
        }
        int days = Integer.parseInt(data.table("LoanRule").get(0).get("renewDays"));
        boolean all = true;
        StringBuilder message = new StringBuilder();
        for (String barcode : String.valueOf(call.parameter("barcode")).split(",")) {
            Map<String, String> loan = data.find("Loan", "barcode", barcode);
            String refusal = loan == null || !loan.get("reader").equals(reader.get("id")) ? "不是您借閱中的圖書" : refusal(loan);
            if (refusal == null) {
                loan.put("due", LibraryData.plus(loan.get("due"), days));
                loan.put("renewals", String.valueOf(Integer.parseInt(loan.get("renewals")) + 1));
                message.append(book(barcode).get("title")).append(" 續借成功，到期日 ").append(loan.get("due")).append('\n');
            } else {
                all = false;
                message.append(loan == null ? barcode : book(barcode).get("title")).append(" 續借失敗：").append(refusal).append('\n');
            }
        }
        call.xml(Reply.message(all, message.toString().trim()));
    }

    private void setDueNotice(LibraryService.Call call) throws IOException {
        Map<String, String> reader = data.reader(call.id, call.pw);
        int choice = Reply.number(call.parameter("value"), -1);
        if (reader == null || choice < 0 || choice >= NOTICES.length) {
            call.xml(Reply.message(false, "設定失敗"));
            return;
        }
        reader.put("dueNotice", String.valueOf(choice));
        call.xml(Reply.message(true, "到期通知已設為：" + NOTICES[choice]));
    }

    private static final Map<String, String> STATUS = Map.of("waiting", "等待中", "arrived", "可取書", "transfer", "調閱中");

    private void holds(LibraryService.Call call) throws IOException {
        Map<String, String> reader = data.reader(call.id, call.pw);
        if (reader == null) {
            call.xml(signIn());
            return;
        }
        List<Map<String, String>> holds = data.all("Hold", "reader", reader.get("id"));
        Reply reply = new Reply().root("totalCount", holds.size())
                .column("書名", "title", "title").column("取書館", "branch", "normal").column("狀態", "status", "notice").column("預約期限", "expire", "normal");
        for (Map<String, String> hold : Reply.page(holds, call)) {
            reply.open("Row").value("title", data.find("Book", "id", hold.get("book")).get("title")).value("branch", branchName(hold.get("branch")))
                    .value("status", STATUS.get(hold.get("status")));
            if (hold.get("expire") != null) {
                reply.value("expire", hold.get("expire"));
            }
            reply.open("ItemAction", "name", "取消預約", "module", "ReaderOperationsModel", "method", "CancelReserve", "type", "delete",
                    "confirmText", "確定取消這筆預約？").add("Param", "name", "titleId", "value", hold.get("book")).close("ItemAction").close("Row");
        }
        call.xml(reply.toString());
    }

    private void cancel(LibraryService.Call call) throws IOException {
        Map<String, String> reader = data.reader(call.id, call.pw);
        Map<String, String> hold = reader == null ? null : held(reader, call.parameter("titleId"));
        if (hold == null) {
            call.xml(Reply.message(false, "查無此筆預約"));
            return;
        }
        data.table("Hold").remove(hold);
        call.xml(Reply.message(true, "已取消預約：" + data.find("Book", "id", hold.get("book")).get("title")));
    }

    private Map<String, String> held(Map<String, String> reader, String book) {
        for (Map<String, String> hold : data.all("Hold", "reader", reader.get("id"))) {
            if (hold.get("book").equals(book)) {
                return hold;
            }
        }
        return null;
    }

    /**
     * What of a book may be held: for a reservation the title, to be picked up at a branch chosen
     * in the form; for an inter-library hold each copy, sent to the reader's first branch.
     */
    private void holdable(LibraryService.Call call, boolean ill) throws IOException {
        Map<String, String> book = data.find("Book", "id", call.parameter("id"));
        Reply reply = new Reply();
        if (book == null) {
            call.xml(reply.root("message", "查無此書").toString());
            return;
        }
        int waiting = data.all("Hold", "book", book.get("id")).size();
        reply.column("書名", "title", "title").column("館別", "branch", "normal").column("狀態", "status", "notice");
        if (ill) {
            for (Map<String, String> copy : data.all("Copy", "book", book.get("id"))) {
                reply.open("Row").value("title", book.get("title")).value("branch", branchName(copy.get("branch")))
                        .value("status", data.find("Loan", "barcode", copy.get("barcode")) == null ? "在架" : "借出")
                        .open("ItemAction", "name", "申請調閱", "module", "ReaderOperationsModel", "method", "IllHold", "type", "insert",
                                "confirmText", "將此冊調閱到總館取書，確定申請？")
                        .add("Param", "name", "barcode", "value", copy.get("barcode")).close("ItemAction").close("Row");
            }
        } else {
            reply.open("Row").value("title", book.get("title")).value("status", "預約人數 " + waiting)
                    .open("ItemAction", "name", "預約", "module", "ReaderOperationsModel", "method", "ReserveBook", "type", "insert")
                    .add("Param", "name", "titleId", "value", book.get("id"))
                    .field(new String[]{"type", "date", "name", "expire", "text", "預約有效期限", "defaultValue", LibraryData.day(30).replace('/', '-'),
                            "minValue", LibraryData.day(1).replace('/', '-'), "readonly", "false", "required", "true"})
                    .close("ItemAction").close("Row").add("OtherParams", "parameterName", "pickupksCode");
            for (Map<String, String> branch : data.table("Branch")) {
                reply.add("Item", "text", branch.get("name"), "value", branch.get("id"));
            }
        }
        call.xml(reply.toString());
    }

    private void illHold(LibraryService.Call call) throws IOException {
        Map<String, String> copy = data.find("Copy", "barcode", call.parameter("barcode"));
        hold(call, copy == null ? null : copy.get("book"), "B01", "transfer");
    }

    /** Stores a hold of the book for the reader, unless the reader holds or borrows it already. */
    private void hold(LibraryService.Call call, String book, String branch, String status) throws IOException {
        Map<String, String> reader = data.reader(call.id, call.pw);
        String refusal = reader == null ? "請先登入" : data.find("Book", "id", book) == null ? "查無此書"
                : data.find("Branch", "id", branch) == null ? "必填欄位：取書館" : held(reader, book) != null ? "您已預約此書，不可重複預約" : null;
        for (Map<String, String> loan : reader == null ? new ArrayList<Map<String, String>>() : data.all("Loan", "reader", reader.get("id"))) {
            if (book != null && book.equals(data.find("Copy", "barcode", loan.get("barcode")).get("book"))) {
                refusal = "您正借閱此書，不可預約";
            }
        }
        if (refusal != null) {
            call.xml(Reply.message(false, refusal));
            return;
        }
        if ("T".equals(call.parameter("updateDefault"))) {
            reader.put("pickup", branch);
        }
        Map<String, String> hold = new LinkedHashMap<>();
        hold.put("book", book);
        hold.put("reader", reader.get("id"));
        hold.put("branch", branch);
        hold.put("status", status);
        if (call.parameter("expire") != null) {
            hold.put("expire", call.parameter("expire"));
        }
        if (call.parameter("itemId") != null) {
            hold.put("copies", call.parameter("itemId"));
        }
        data.table("Hold").add(hold);
        call.xml(Reply.message(true, ("transfer".equals(status) ? "調閱申請成功：" : "預約成功：") + data.find("Book", "id", book).get("title")
                + "，取書館 " + branchName(branch)));
    }

    private void history(LibraryService.Call call) throws IOException {
        Map<String, String> reader = data.reader(call.id, call.pw);
        if (reader == null) {
            call.xml(signIn());
            return;
        }
        List<Map<String, String>> rows = new ArrayList<>();
        for (Map<String, String> returned : data.all("History", "reader", reader.get("id"))) {
            Map<String, String> row = new LinkedHashMap<>(returned);
            row.put("title", book(returned.get("barcode")).get("title"));
            rows.add(row);
        }
        Reply.sort(rows, call, "returned", true);
        Reply reply = new Reply().root("totalCount", rows.size()).root("resId", "history-" + reader.get("id"))
                .column("書名", "title", "title").column("借閱日", "lent", "normal").column("歸還日", "returned", "normal");
        for (Map<String, String> row : Reply.page(rows, call)) {
            reply.open("Row").value("title", row.get("title")).value("lent", row.get("lent")).value("returned", row.get("returned")).close("Row");
        }
        call.xml(reply.add("SortField", "name", "歸還日", "paramName", "sortfield:returned")
                .add("SortField", "name", "書名", "paramName", "sortfield:title").toString());
    }
}
