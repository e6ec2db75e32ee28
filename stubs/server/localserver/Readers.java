package localserver;

import java.io.IOException;
import java.util.Map;

/**
 * The library system's readers: ReaderInfoModel:ReaderLogin checks the password and answers the
 * reader's details with the counts of loans due within three days, overdue loans and holds that
 * arrived.
 */
class Readers implements LibraryService.Part {
    private final LibraryData data;

    Readers(LibraryData data) {
        this.data = data;
    }

    @Override
    public void register(LibraryService library) {
        library.register("ReaderInfoModel:ReaderLogin", this::login);
    }

    @Override
    public void reset() throws IOException {
    }

    private void login(LibraryService.Call call) throws IOException {
        Map<String, String> reader = data.reader(call.id, call.pw);
        if (reader == null) {
            call.xml("<Root status=\"fail\"><alertMsg>帳號或密碼錯誤</alertMsg></Root>");
            return;
        }
        String today = LibraryData.day(0);
        String soon = LibraryData.day(3);
        int deadline = 0, claim = 0, arrive = 0;
        for (Map<String, String> loan : data.all("Loan", "reader", reader.get("id"))) {
            String due = loan.get("due");
            if (due.compareTo(today) < 0) {
                claim++;
            } else if (due.compareTo(soon) <= 0) {
                deadline++;
            }
        }
        for (Map<String, String> hold : data.all("Hold", "reader", reader.get("id"))) {
            if ("arrived".equals(hold.get("status"))) {
                arrive++;
            }
        }
        call.xml("<Root status=\"success\" readerName=\"" + LibraryService.esc(reader.get("name")) + "\">"
                + "<alertMsg>" + LibraryService.esc(reader.get("alert")) + "</alertMsg>"
                + "<phoneNumber>" + LibraryService.esc(reader.get("phone")) + "</phoneNumber>"
                + "<homeNumber>" + LibraryService.esc(reader.get("home")) + "</homeNumber>"
                + "<email>" + LibraryService.esc(reader.get("email")) + "</email>"
                + "<tokenId>" + LibraryService.esc(reader.get("card")) + "</tokenId>"
                + "<readerCode>" + LibraryService.esc(reader.get("readerCode")) + "</readerCode>"
                + "<readerId>" + LibraryService.esc(reader.get("id")) + "</readerId>"
                + "<BookDeadlineList count=\"" + deadline + "\"/><BookClaimList count=\"" + claim + "\"/><BookArrive count=\"" + arrive + "\"/>"
                + "</Root>");
    }
}
