package jaltetix.phone.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jaltetix.phone.AppDriver;
import jaltetix.phone.branch.HashUtils;
import jaltetix.phone.guide.MainTabActivity;
import jaltetix.phone.guide.R;
import jaltetix.phone.targettype.hylib.BookDetailFragment;
import jaltetix.phone.targettype.hylib.BorrowEntryFragment;
import jaltetix.phone.targettype.hylib.QrCodeFragment;
import jaltetix.phone.targettype.hylib.QrCodeOptionFragment;

import localserver.LibraryData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The library card and self-service borrowing. */
@RunWith(RobolectricTestRunner.class)
public class CirculationTest {
    /**
     * The action of the ZXing scanner's intent, which the app starts for a result.
     */
    private static final String SCAN = "com.google.zxing.client.android.SCAN";

    /**
     * Reads every pixel, with the bitmap width as the row stride, and runs it through the
     * luminance source, the hybrid binarizer and the QR reader; decode throws when no code is
     * found.
     */
    private static String decode(ImageView image) throws Exception {
        Bitmap bitmap = ((BitmapDrawable) image.getDrawable()).getBitmap();
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels)))).getText();
    }

    /** Signs in on the self-service page, then scans the barcode with the device's scanner app. */
    private static BookDetailFragment scan(MainTabActivity tabs, String barcode) throws Exception {
        // Makes the package manager report an activity for the SCAN intent.
        ResolveInfo scanner = new ResolveInfo();
        scanner.activityInfo = new ActivityInfo();
        scanner.activityInfo.packageName = "com.google.zxing.client.android";
        scanner.activityInfo.name = "CaptureActivity";
        shadowOf(tabs.getPackageManager()).addResolveInfoForIntent(new Intent(SCAN), scanner);
        Reader.openRow(tabs, "500", "508");
        Reader.signIn("reader01", "pass1234");
        BorrowEntryFragment entry = Reader.shown(tabs, BorrowEntryFragment.class);
        AppDriver.until(() -> AppDriver.texts(entry.getView()).contains("王小明 您好"));
        assertTrue(AppDriver.texts(entry.getView()).contains("請掃描書背的館藏條碼\n確認後即完成借閱"));

        entry.getView().findViewById(R.id.btn_scanner).performClick();
        // The scanner's request is answered with RESULT_OK and the extras a ZXing scanner returns:
        // the barcode and the format CODE_39.
        Intent started = shadowOf(tabs).getNextStartedActivityForResult().intent;
        assertEquals(SCAN, started.getAction());
        shadowOf(tabs).receiveResult(started, Activity.RESULT_OK,
                new Intent().putExtra("SCAN_RESULT", barcode).putExtra("SCAN_RESULT_FORMAT", "CODE_39"));
        BookDetailFragment detail = Reader.shown(tabs, BookDetailFragment.class);
        // The detail view turns visible only once the copy has loaded.
        AppDriver.until(() -> detail.getView().findViewById(R.id.main).getVisibility() == View.VISIBLE);
        return detail;
    }

    private static List<Map<String, String>> loans(String barcode) {
        return AppDriver.server.library.data.all("Loan", "barcode", barcode);
    }

    @Test
    public void theLibraryCardIsAQrCodeOfTheCardText() throws Exception {
        MainTabActivity tabs = Reader.start();
        Reader.openRow(tabs, "500", "507");
        Reader.signIn("reader01", "pass1234");
        QrCodeOptionFragment options = Reader.shown(tabs, QrCodeOptionFragment.class);
        AppDriver.until(() -> AppDriver.texts(options.getView()).contains("請於借書時出示此借書證\n條碼有效時間為10分鐘"));
        assertTrue(AppDriver.texts(options.getView()).contains("王小明 您好"));

        options.getView().findViewById(R.id.btn_gen_qrcode).performClick();
        QrCodeFragment card = Reader.shown(tabs, QrCodeFragment.class);
        ImageView qr = card.getView().findViewById(R.id.imageQRCode);
        AppDriver.until(() -> qr.getVisibility() == View.VISIBLE);
        String text = decode(qr);
        // The card text is "HYAPP", then 14 digits, the user id and 8 more characters. Those 8
        // must equal the first 8 characters of HashUtils.hash over hash_header, the digits and the
        // user id.
        Matcher made = Pattern.compile("HYAPP(\\d{14})reader01(.{8})").matcher(text);
        assertTrue(text, made.matches());
        String hashed = tabs.getString(R.string.hash_header) + made.group(1) + "reader01";
        assertEquals(HashUtils.hash(hashed.getBytes()).substring(0, 8), made.group(2));
        List<String> texts = AppDriver.texts(card.getView());
        // The second text line is the countdown of the time left.
        assertTrue(texts.toString(), texts.contains("reader01(王小明)") && texts.get(1).startsWith("剩餘可用時間 "));
    }

    @Test
    public void selfServiceBorrowingLendsTheScannedCopy() throws Exception {
        MainTabActivity tabs = Reader.start();
        BookDetailFragment detail = scan(tabs, "31002001");
        assertTrue(AppDriver.texts(detail.getView()).containsAll(List.of("哈利波特：神秘的魔法石", "狀態:在架上", "31002001")));

        detail.getView().findViewById(R.id.btn_send_borrow_query).performClick();
        TextView result = detail.getView().findViewById(R.id.txt_borrow_result);
        AppDriver.until(() -> result.isShown());
        // Both the message and the loan stored on the server must carry the due day
        // LibraryData.day(28).
        String due = LibraryData.day(28);
        assertTrue(result.getText().toString(), result.getText().toString().startsWith("館藏條碼：31002001\n借閱結果：借閱成功\n應還日期：" + due));
        assertEquals("reader01", loans("31002001").get(0).get("reader"));
        assertEquals(due, loans("31002001").get(0).get("due"));
    }

    @Test
    public void aCopyAlreadyOnLoanIsNotLent() throws Exception {
        MainTabActivity tabs = Reader.start();
        BookDetailFragment detail = scan(tabs, "31001001");
        // 31001001 is already on loan, due LibraryData.day(2).
        assertTrue(AppDriver.texts(detail.getView()).contains("狀態:已借出，到期日 " + LibraryData.day(2)));

        detail.getView().findViewById(R.id.btn_send_borrow_query).performClick();
        assertEquals("此館藏已借出，無法借閱", Reader.message("借出"));
        // The refusal adds no loan, so one remains, and the result panel stays hidden.
        assertEquals(1, loans("31001001").size());
        assertFalse(detail.getView().findViewById(R.id.panel_borrow_result).isShown());
    }

    @Test
    public void withoutSigningInNeitherTheCardNorTheScannerIsOffered() throws Exception {
        MainTabActivity tabs = Reader.start();
        Reader.openRow(tabs, "500", "507");
        // Opening the card page without signing in brings up a dialog, and the button stays
        // without a listener.
        AppDriver.until(() -> Reader.dialog() != null && Reader.dialog().isShowing());
        QrCodeOptionFragment options = Reader.shown(tabs, QrCodeOptionFragment.class);
        assertFalse(options.getView().findViewById(R.id.btn_gen_qrcode).hasOnClickListeners());
        Reader.dialog().dismiss();

        Reader.openRow(tabs, "500", "508");
        BorrowEntryFragment entry = Reader.shown(tabs, BorrowEntryFragment.class);
        // The borrowing page waits for a dialog holding the pw field, and the scanner button has
        // no listener.
        AppDriver.until(() -> Reader.dialog() != null && Reader.dialog().isShowing() && Reader.dialog().findViewById(R.id.pw) != null);
        assertFalse(entry.getView().findViewById(R.id.btn_scanner).hasOnClickListeners());
    }
}
