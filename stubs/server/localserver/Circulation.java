/*
 * Answers lending requests from the Text, Copy, Book, Branch and Loan tables, and adds a row to
 * Loan for each lend that succeeds. In lend, the check for an existing loan on the barcode and the
 * adding of the new loan happen under one lock on the data, so two lends of the same copy through
 * this class cannot both succeed. Loan ids count up from L1 in the loans field, which reset sets
 * back to zero. The lent and due days come from LibraryData.day.
 */
package localserver;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Self-service borrowing and the library card's notices. ReaderInfoModel:LibraryCardText and
 * ReaderOperationsModel:BorrowBookText answer the Text of that name;
 * ReaderOperationsModel:GetBookAndCheckCanLendUsingBarcode answers the copy's book and status with
 * the borrow action; ReaderOperationsModel:LendBookUsingBarcode lends the copy to the signed-in
 * reader for LOAN_DAYS days when it is not on loan (holdId is the new loan's id), and refuses
 * (holdId -1) when the reader is not signed in, the copy is unknown or already on loan.
 */
class Circulation implements LibraryService.Part {
    static final int LOAN_DAYS = 28;
    private final LibraryData data;
    /** Loans made here, numbering their ids. */
    private int loans;

    Circulation(LibraryData data) {
        this.data = data;
    }

    @Override
    public void register(LibraryService library) {
        library.register("ReaderInfoModel:LibraryCardText", call -> text(call, "libraryCard"));
        library.register("ReaderOperationsModel:BorrowBookText", call -> text(call, "borrowBook"));
        library.register("ReaderOperationsModel:GetBookAndCheckCanLendUsingBarcode", this::check);
        library.register("ReaderOperationsModel:LendBookUsingBarcode", this::lend);
    }

    @Override
    public void reset() throws IOException {
        loans = 0;
    }

    private void text(LibraryService.Call call, String name) throws IOException {
        Map<String, String> text = data.find("Text", "name", name);
        call.xml(text == null ? "<Root message=\"fail\"/>" : "<Root message=\"success\" content=\"" + LibraryService.esc(text.get("content")) + "\"/>");
    }

    private void check(LibraryService.Call call) throws IOException {
        Map<String, String> copy = data.find("Copy", "barcode", call.parameter("barcode"));
        StringBuilder xml = new StringBuilder("<Root>");
        if (copy != null) {
            Map<String, String> book = data.find("Book", "id", copy.get("book"));
            Map<String, String> loan = data.find("Loan", "barcode", copy.get("barcode"));
            xml.append("<Column name=\"\" tag=\"title\" type=\"title\"/><Column name=\"作者\" tag=\"author\" type=\"normal\"/>")
                    .append("<Column name=\"館藏條碼\" tag=\"barcode\" type=\"normal\"/><Column name=\"館藏地\" tag=\"branch\" type=\"normal\"/>")
                    .append("<Column name=\"狀態\" tag=\"status\" type=\"").append(loan == null ? "notice" : "warning").append("\"/>");
            Map<String, String> values = new LinkedHashMap<>();
            values.put("title", book.get("title"));
            values.put("author", book.get("author"));
            values.put("barcode", copy.get("barcode"));
            values.put("branch", data.find("Branch", "id", copy.get("branch")).get("name"));
            values.put("status", loan == null ? "在架上" : "已借出，到期日 " + loan.get("due"));
            xml.append("<Row>");
            for (Map.Entry<String, String> value : values.entrySet()) {
                xml.append("<Value name=\"").append(value.getKey()).append("\">").append(LibraryService.esc(value.getValue())).append("</Value>");
            }
            xml.append("<ItemAction name=\"借閱\" module=\"ReaderOperationsModel\" method=\"LendBookUsingBarcode\"/></Row>");
        }
        call.xml(xml.append("</Root>").toString());
    }

    private void lend(LibraryService.Call call) throws IOException {
        Map<String, String> reader = data.reader(call.id, call.pw);
        Map<String, String> loan = new LinkedHashMap<>();
        String refused;
        synchronized (data) {
            Map<String, String> copy = data.find("Copy", "barcode", call.parameter("barcode"));
            refused = reader == null ? "請先登入讀者帳號" : copy == null ? "查無此館藏條碼"
                    : data.find("Loan", "barcode", copy.get("barcode")) != null ? "此館藏已借出，無法借閱" : null;
            if (refused == null) {
                loan.put("id", "L" + (++loans));
                loan.put("barcode", copy.get("barcode"));
                loan.put("reader", reader.get("id"));
                loan.put("lent", LibraryData.day(0));
                loan.put("due", LibraryData.day(LOAN_DAYS));
                loan.put("renewals", "0");
                data.table("Loan").add(loan);
            }
        }
        call.xml(refused != null ? "<Root holdId=\"-1\" message=\"" + refused + "\"/>"
                : "<Root holdId=\"" + loan.get("id") + "\" barcode=\"" + LibraryService.esc(loan.get("barcode"))
                + "\" returnDate=\"" + loan.get("due") + "\" message=\"借閱成功\"/>");
    }
}
