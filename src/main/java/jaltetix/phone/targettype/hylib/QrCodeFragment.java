/*
 * Shows the signed-in user's library card as a CODE_128 barcode or a QR code, sized to the layout
 * once it has been measured. The QR text comes from either encodeText or buildLibraryText,
 * depending on a resource flag. While the code is on screen, the tabs are disabled and window
 * brightness is raised to full. onDestroy restores both. An optional countdown, driven by a Timer
 * whose ticks go through a Handler, pops the fragment off the back stack when the time limit is
 * reached, unless the instance state has already been saved.
 */
package jaltetix.phone.targettype.hylib;

import android.annotation.SuppressLint;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import jaltetix.phone.session.UserSession;
import jaltetix.phone.guide.AppConfig;
import jaltetix.phone.guide.AppResources;
import jaltetix.phone.guide.AppResources.IdRes;
import jaltetix.phone.guide.AppResources.LayoutRes;
import jaltetix.phone.guide.MainTabActivity;
import jaltetix.phone.branch.HashUtils;
import jaltetix.phone.utils.QrCodeImageTask;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

public class QrCodeFragment extends Fragment {

    protected String needLogin;

    private String title;

    protected UserSession userSession;

    private View root;

    private String qr_type;

    /**
     * Set in onSaveInstanceState and cleared in onResume. While it is true, the expiry pop is held
     * back.
     */
    private boolean paused = false;
    
    /**
     * System brightness (0–255) read inside setBrightness, which onDestroy passes back in.
     */
    private int originalBrightness;
    
    private RelativeLayout mainLayout;

    private TextView countDownView;
    
    /**
     * An argument of 0 hides the countdown, unless a resource limit overrides it in showCode.
     */
    private int timeLimitInSecond;              // 倒數時間

    private Timer countDownTimer;               // 更新時間定時器

    private TimerTask countDownTask;            // 時間工作

    private Handler countDownHandler;           // 時間處理器

    /**
     * Elapsed time for the countdown is measured from this instant.
     */
    private Date startTime;
    
    /**
     * True selects buildLibraryText for the QR content; false selects encodeText.
     */
    private boolean useLibAlgorithm;
    
    private ImageView logoView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle b = getArguments();
        // getArguments must not be null here.
        needLogin = b.getString(AppConfig.needLoginKey);
        title = b.getString(AppConfig.textKey);
        // Falls back to the "title" key when the text key is absent.
        if (title == null)
            title = b.getString("title");
        userSession = UserSession.getInstance();
        Resources res = getActivity().getResources();
        useLibAlgorithm = res.getBoolean(AppResources.BoolRes.useHyLibAlgorithmForLibraryCard);
        timeLimitInSecond = b.getInt("timeLimitInSecond", 0);
        qr_type = b.getString(AppConfig.libraryCardFormatKey);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
            ViewGroup container, Bundle savedInstanceState) {
        AppConfig.setActionBarTitlesAndRefresh(getActivity(), title, null);
        // Removes the container's existing children before the new layout is inflated.
        container.removeAllViews();
        
        root = inflater.inflate(LayoutRes.hylib_my_qrcode, container, false);
        mainLayout = (RelativeLayout) root.findViewById(IdRes.mainLayout);

        countDownView = (TextView) root.findViewById(IdRes.txt_count_down);
        
        if( timeLimitInSecond==0 )
            countDownView.setVisibility(View.GONE);
        
        logoView = (ImageView) root.findViewById(IdRes.logoIV);
        if(getResources().getBoolean(AppResources.BoolRes.showBarcodeLogo))
        	logoView.setVisibility(View.VISIBLE);
        
        // The layout has zero width and height before its first pass. showCode therefore runs from
        // the first global layout, and the listener removes itself so the code is drawn only once.
        mainLayout.getViewTreeObserver().addOnGlobalLayoutListener(
            new ViewTreeObserver.OnGlobalLayoutListener() {
                public void onGlobalLayout() {
                    showCode();
                    mainLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }
            }
        );

        return root;
    }
    
    /**
     * Appends "~~" and a seconds-precision timestamp to the input, then Base64-encodes it only to
     * compute a weighted checksum. The result is the plain text plus ";;" plus the four-digit
     * check.
     */
    private String encodeText(String input) {
        String res = "";
        java.util.Date date = new java.util.Date();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss", java.util.Locale.TAIWAN);
        res = input + "~~" + sdf.format(date);
        byte[] a = Base64.encode(res.getBytes(), Base64.DEFAULT);
        
        // Weights cycle every ten bytes, so byte 10 reuses the weight of byte 0.
        int[] n = {13, 17, 19, 23, 29, 31, 37, 41, 43, 47};
        int sum = 0 ;
        // Base64.DEFAULT wraps output with '\n' every 76 characters, so only the first line of
        // encoded bytes contributes to the sum.
        for(int i=0; i<a.length && a[i] != '\n'; i++) {
            sum += a[i]*n[i%10];
            Log.d("TargetTypeHyLibMyQRCode", "n[陣列]："+n[i%10]);
            
        }
        // The sum modulo 10000 is padded to four digits, for example 20123 gives "0123" and 7
        // gives "0007".
        String checkString = String.valueOf(sum%10000);

        while( checkString.length() < 4) {
            checkString = "0" + checkString;
        }
        
        Log.d("mydebug", "generateEncodeText");

        return res+";;"+checkString;
    }

    @SuppressLint("SimpleDateFormat")
	protected void showCode() {
    	// Tabs stay disabled while the code is shown and are re-enabled in onDestroy.
    	MainTabActivity.setTabsEnabled(false);
        int v = mainLayout.getWidth();
        int h = mainLayout.getHeight();
        // The code side is the smaller layout dimension, so a 1080×1500 layout gives 1080.
        v = (v < h) ? v : h;
        ((TextView) root.findViewById(IdRes.txtLoggedInUser)).setText(userSession.getUserId()+"("+userSession.getReaderName()+")");
        Bitmap qrCode;
        if ("barcode".equals(qr_type)) { // 借書條碼
            Resources res = getActivity().getResources();
            // A resource flag chooses whether the barcode carries the reader barcode or the user
            // id.
            if (res.getBoolean(AppResources.BoolRes.useReaderCodeToEncode))
            	qrCode = createBitmap(userSession.getBarcode(), BarcodeFormat.CODE_128, v, v / 2);
            else
            	qrCode = createBitmap(userSession.getUserId(), BarcodeFormat.CODE_128, v, v / 2);
            ImageView img = (ImageView) root.findViewById(IdRes.image_barcode);
            img.setImageBitmap(qrCode);
            img.setVisibility(View.VISIBLE);
        } else { // 預設QRCode
            String idTmp = null;
            if(useLibAlgorithm){
            	idTmp = buildLibraryText();
            }else{
            	idTmp = encodeText(userSession.getUserId());
            }
            Log.d("mydebug", "encodedText = "+idTmp+"@1");
            // The QR code is drawn at three quarters of the side, so 1080 becomes 810.
            v = v*3/4;
            new QrCodeImageTask(idTmp, null, "TEXT_TYPE", null, v);
            qrCode = createBitmap(idTmp, BarcodeFormat.QR_CODE, v, v);
            ImageView img = (ImageView) root.findViewById(IdRes.imageQRCode);
            img.setImageBitmap(qrCode);
            img.setVisibility(View.VISIBLE);
        }
        
        // count_down
        Resources res = getActivity().getResources();
        boolean txtCountDownNotShow = res.getBoolean(AppResources.BoolRes.txtCountDownNotShow);
        int timeLimitDynamicInSecond = getActivity().getResources().getInteger(AppResources.DimenRes.timeLimitDynamicInSecond);
        // The hide flag wins first. A non-zero resource limit comes next and overrides the
        // argument, so an argument of 120 with a resource of 60 counts down 60 seconds. Otherwise
        // a positive argument starts the countdown.
        if(txtCountDownNotShow){
        	countDownView.setVisibility(View.GONE);
        }else if(timeLimitDynamicInSecond != 0){
        	timeLimitInSecond = timeLimitDynamicInSecond;
        	countDownView.setVisibility(View.VISIBLE);
            startCountDown();
        }else if( timeLimitInSecond>0 ) {
            countDownView.setVisibility(View.VISIBLE);
            startCountDown();
        } else
            countDownView.setVisibility(View.GONE);
        Log.d("TargetTypeMyQRCode", "timeLimitInSecond:"+timeLimitInSecond+",timeLimitDynamicInSecond:"+timeLimitDynamicInSecond);
        // Full brightness is set while the code is displayed.
        setBrightness(255);
        
    }
    
    /**
     * The text is "HYAPP", a 14-digit timestamp and the user id, followed by the first eight
     * characters of HashUtils.hash over the resource header plus the same timestamp and user id.
     * Reusing timeSeq ties the suffix to the visible part, and the hash output must be at least
     * eight characters long.
     */
    protected String buildLibraryText() {
    	DateFormat df = new SimpleDateFormat("yyyyMMddHHmmss");
    	DateFormat newDateFormat = DateFormat.getDateInstance();
    	String timeSeq = df.format(Calendar.getInstance().getTime());
    	String outputStr = "HYAPP" + timeSeq + userSession.getUserId();
    	String header = getActivity().getResources().getString(AppResources.StringRes.hash_header) 
        		+ timeSeq + userSession.getUserId();
        String tmp = HashUtils.hash(header.getBytes());
        String tmp2 = tmp.substring(0, 8);
        outputStr += tmp2;
        Log.d("mydebug", "outputStr = "+outputStr);
        Log.d("TargetTypeHyLibMyQRCode", "hash_header = "+getActivity().getResources().getString(AppResources.StringRes.hash_header));
		return outputStr;
    }

    protected Bitmap createBitmap(String outputStr, BarcodeFormat format, int v, int h) {
        Bitmap bitmap = null;

        BitMatrix matrix = null;

        MultiFormatWriter writer = new MultiFormatWriter();

        try {
            // The requested size is only a request: the bitmap below takes its size from the
            // returned matrix.
            matrix = writer.encode(outputStr, format, v, h);
        } catch (WriterException e) {
            e.printStackTrace();
        }

        int width = matrix.getWidth();
        int height = matrix.getHeight();
        int[] pixels = new int[width * height];

        for (int y = 0; y < height; y++) {
            // Pixels are stored row-major, so row y starts at y*width.
            int offset = y * width;
            for (int x = 0; x < width; x++) {
                // Set modules become black and unset modules become white.
                pixels[offset + x] = matrix.get(x, y) ?
                                     Color.BLACK : Color.WHITE;
            }
        }

        bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return bitmap;
    }
    
    /**
     * Hours appear only from 3600 s upward and are not padded. For example, 3725 gives "1:02:05"
     * and 65 gives "01:05".
     */
    private String formatDuration(long seconds) {
        String duration = "";
        long rmd = 0;
        if (seconds >= 3600) {
            rmd = Math.round(Math.floor(seconds / 3600));
            duration = rmd + ":";
        }
        seconds -= rmd * 3600;
        rmd = Math.round(Math.floor(seconds / 60));
        duration += padTwoDigits(rmd) + ":";
        rmd = seconds % 60;
        duration += padTwoDigits(rmd);
        return duration;
    }
    
    private String padTwoDigits(long time) {
        return (time < 10) ? "0" + time : String.valueOf(time);
    }

    /**
     * Restarts the countdown from now, cancelling any earlier timer.
     */
    private void startCountDown() {
        /**
         * 啟動定時器
         */
        startTime = new Date();
        // The Handler is created on the thread that calls this method, the UI thread via
        // onGlobalLayout, so view updates and the back-stack pop happen there. The Timer thread
        // only posts messages to it.
        countDownHandler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);
                    Date now = new Date();
                    long timeDiffNow = now.getTime() - startTime.getTime();
                    // toSeconds truncates, so 59.8 s counts as 59 and a 60-second limit shows
                    // "00:01".
                    long timeDiffSecondNow = TimeUnit.MILLISECONDS.toSeconds(timeDiffNow);
                    if(timeDiffSecondNow>=timeLimitInSecond){
                    	// While paused, the timer keeps ticking, so the pop happens on the first
                    	// tick after onResume.
                    	if(countDownTimer != null && !paused) { // 避免要求離開後背景倒數繼續進行popBackStack()堆疊
                    		countDownTimer.cancel();
                            getFragmentManager().popBackStack();
                            Log.d("TargetTypeHyLibMyQRCode", "popBackStack");
                        }
                    }else{
                    	updateRemainingText(timeLimitInSecond, timeDiffSecondNow);
                    }
                }
            };

        countDownTask = new TimerTask() { // 定時工作
                @Override
                public void run() {
                    Message message = new Message();
                    message.what = 1;
                    countDownHandler.sendMessage(message);
                }
            };

        // Cancelling any previous Timer stops two timers from ticking at once.
        if (countDownTimer != null)
            countDownTimer.cancel();
        countDownTimer = new Timer();
        // Ticks start at once and repeat every 200 ms.
        countDownTimer.schedule(countDownTask, 0, 200);
    }

    private void updateRemainingText(int timeLimitInSecond, long timeDiffSecondNow) {
        countDownView.setText("剩餘可用時間 " + formatDuration(timeLimitInSecond - timeDiffSecondNow));
    }

    private void setBrightness(int bv) {
        /*亮度範圍 0~255 */
        try {

            // Each call stores the current system brightness into originalBrightness before
            // changing the window.
            Log.d("TargetTypeHyLibMyQRCode", "目前亮度:" + (originalBrightness = Settings.System.getInt(
                        getActivity().getContentResolver(),
                        Settings.System.SCREEN_BRIGHTNESS)));

            // Clamps the input into 0–255, so 300 becomes 255.
            bv = Math.max(Math.min(bv, 255), 0);

            WindowManager.LayoutParams lp = getActivity().getWindow().getAttributes();

            // screenBrightness is a per-window value from 0.0 to 1.0 and leaves the system setting
            // unchanged.
            lp.screenBrightness = (float) ((float) bv / 255);

            getActivity().getWindow().setAttributes(lp);

            Log.d("TargetTypeHyLibMyQRCode", "調整後亮度:" + bv);
        } catch (Exception e) {
            // Errors, such as a missing brightness setting, are logged and leave the window
            // unchanged.
            Log.e("TargetTypeHyLibMyQRCode", e.getMessage(), e);
        }
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        // The argument is the value saved by showCode's call. Cancelling the timer afterwards
        // stops any pop after destroy.
        setBrightness(originalBrightness);
        if (countDownTimer != null)
            countDownTimer.cancel();     
        MainTabActivity.setTabsEnabled(true);
    }
    
    @Override
    public void onStop(){
    	super.onStop();
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        paused = true;
    }
    
    @Override
    public void onResume() {
        super.onResume();
        paused = false;
    }

}
