/*
 * Renders a neon-styled digital watch face into a square off-screen bitmap, then hands that bitmap
 * to an ImageView, to a live-wallpaper canvas, or to a larger widget bitmap framed by a watch
 * image. Setup has to run in a fixed order. setupEverything builds the preferences, typefaces,
 * canvas and paints; scaleAllImages computes the layout and loads the scaled bitmaps;
 * setPaintTextSizes sizes the text from the screen width; onVisibilityChanged then marks the face
 * ready. On each onDraw, shared preferences such as ambient state, screen mode and the
 * per-complication switches decide between an ambient outline face and a full-colour face, and the
 * round edge is then masked off. Colours travel from preferences through setupOptions into colour
 * filters on paints that many drawing methods share. Outside widget mode, a Handler reposts a
 * redraw runnable every 20 or 80 ms.
 */
package com.peltera.watchface.neonlights.watchface;

import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.DashPathEffect;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.PorterDuffXfermode;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.text.format.Time;
import android.util.Log;
import android.util.SparseArray;
import android.view.Display;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RemoteViews;

import com.peltera.watchface.neonlights.R;
import com.peltera.watchface.neonlights.utils.DateFormatter;
import com.peltera.watchface.neonlights.utils.PelteraData;
import com.peltera.watchface.neonlights.utils.Utils;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.PutDataRequest;

import java.io.File;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;
import java.util.Random;
import java.util.TimeZone;

/**
 * Nearly all state lives in fields that the setup methods fill and onDraw reads, so createWatch or
 * createWatchWidget must finish before frames are meaningful. The Google API callbacks only log
 * and clear stepsRequested.
 */
public class DrawWatchFace implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    private final String TAG = "DrawWatchFace";

    /**
     * Fully opaque alpha. It is the starting alpha of both glow entries and the fixed alpha of the
     * two ambient outline paints.
     */
    static final int DIGITAL_NORMAL_ALPHA = 255;

    /**
     * Keys passed to setupOptions as colorSetting and compared there with ==. A key with no
     * matching branch, such as BACKGROUND_COLOR, changes nothing. The values 19 and 20 are not
     * used by any constant.
     */
    public final static int BACKGROUND_COLOR = 0, BACKGROUND1_COLOR = 1, BACKGROUND2_COLOR = 2,
            HIGHLIGHT_COLOR = 3, HIGHLIGHT1_COLOR = 4, HIGHLIGHT2_COLOR = 5, GLOW_COLOR = 6,
            GLOW1_COLOR = 7, GLOW2_COLOR = 8, AMBIENT_COLOR = 9, NUMBER_COLOR = 10,
            TEXT_COLOR = 11, TEXT1_COLOR = 12, TEXT2_COLOR = 13, WALLPAPER_TINT_COLOR = 14,
            SECONDS_COLOR = 15, MINUTES_COLOR = 16, HOURS_COLOR = 17, GRAYSCALE_GLOW_COLOR = 18,
            LED1_COLOR = 21, LED2_COLOR = 22, LED3_COLOR = 23, LED4_COLOR = 24, LED5_COLOR = 25, LED6_COLOR = 26;
    //Glows
    public final static int GLOW_RING = 0, GLOW_TIME = 1;

    //Comps
    public final static int COMPLICATION_DIGITAL = 0, COMPLICATION_DATE = 1, COMPLICATION_WATCH = 2,
            COMPLICATION_PHONE = 3, COMPLICATION_WEATHER = 4, COMPLICATION_STEP = 5,
            COMPLICATION_WATCH_THIRD = 6, COMPLICATION_PHONE_THIRD = 7, COMPLICATION_DIGITAL_THIRD = 8;

    //Wallpaper Settings
    private boolean isLiveWallpaper = false;

    //Screen Mode Settings
    private int screenMode;
    /**
     * Values of the "screenMode" preference.
     */
    private final int OUTLINE_MODE = 0;
    /**
     * The "screenMode" preference defaults to 0 everywhere it is read, so a missing preference
     * behaves as OUTLINE_MODE.
     */
    private final int FULL_COLOR_MODE = 1;
    private final int GRAYSCALE_MODE = 2;
    private final int GLOW_MODE = 3;

    //Background Color Theme
    private int background1Color;
    /**
     * setBackgroundGradient puts background2Color at the centre of the radial gradient and
     * background1Color at its radius, because it passes its arguments to RadialGradient in that
     * order.
     */
    private int background2Color;
    private int highlightColor;
    private int highlight1Color;
    private int glow1Color;
    private int glow2Color;
    private int glowColor;

    //LED Colors
    private int led1Color, led2Color, led3Color, led4Color, led5Color, led6Color;

    //All Text Theme
    private int secondsColor, minutesColor, hoursColor;

    //Neon Themes
    private int textColor;
    /**
     * The text colours drive the complications: textColor drives the date, text1Color the weather
     * and text2Color the step counter, through the matching setupOptions keys.
     */
    private int text1Color;
    private int text2Color;
    private int ambientColor;

    //Shared Preferences
    private SharedPreferences.Editor prefEditor;
    /**
     * Read on nearly every frame: the mode, ambient and switch preferences take effect on the next
     * onDraw. Colours reach the paints only through setThemeOptions or setAmbientScreenColors, and
     * widget frames call the latter on every draw.
     */
    private SharedPreferences sharedPrefs;

    //General Watch Face
    protected Time time;
    /**
     * False while scaleAllImages or setWeather rebuilds bitmaps. While it is false, onDraw paints
     * only a plain circle instead of the face.
     */
    private boolean drawClock;
    private Paint backgroundPaint;
    private Bitmap backgroundBitmap;
    private Paint backgroundBitmapPaint;
    private Paint backgroundColorTintPaint;
    private Paint background2ColorTintPaint;
    private Paint ambientColorTintPaint;
    private Paint ambientCircleCenterPaint;
    private Paint digitalBitmapPaint;
    private Bitmap compLargeBitmap;
    private Bitmap compLargeAmbientBitmap;
    private Bitmap compSmallBitmap;
    private Bitmap compSmallAmbientBitmap;
    private Bitmap watchIconBitmap;
    private Bitmap phoneIconBitmap;
    private Bitmap stepCounterBitmap;
    private Bitmap weatherIconBitmap;
    /**
     * Set by drawBackground at the start of every frame and read by the complication methods, so
     * within one frame the digits, plates and arcs all agree on whether to use the outline assets.
     */
    private boolean drawAmbient;
    /**
     * Set to true by onVisibilityChanged whatever its argument. Until then onDraw skips the face
     * but still applies the mask.
     */
    private boolean isWatchfaceReady = false;
    /**
     * Wraps palletBitmap. Every drawing method paints here, and each output path (ImageView,
     * wallpaper, widget) copies or shows that one bitmap.
     */
    private Canvas canvas;
    /**
     * Square of side screenSize in ARGB_8888, so the DST_IN mask can leave the corners
     * transparent.
     */
    private Bitmap palletBitmap;
    /**
     * Drawn last with canvasMaskPaint. Pixels where this bitmap is transparent become transparent
     * in the face.
     */
    private Bitmap canvasMaskBitmap;
    /**
     * Uses DST_IN, which keeps the existing pixels scaled by the mask's alpha and discards the
     * mask's own colour.
     */
    private Paint canvasMaskPaint;
    /**
     * Rebuilt on every widget onDraw at 1.4 times screenSize. getWidgetBitmap reads the most
     * recent one.
     */
    private Bitmap widgetBitmap;
    private boolean isWidget;
    private Context context;
    private ImageView imageView;

    //Backgrounds
    private Bitmap outerRingTopBitmap, outerRingColorBitmap, outerRingShapeBitmap;

    //Numbers
    private SparseArray<Bitmap> numbersTopArray, numbersColorArray, numbersShapeArray;

    //Neon Clock Paints, Bitmaps, Typeface
    private Paint tickPaint;
    /**
     * Only setTime and the time-zone code touch this calendar. The digital readout reads
     * digitalCalendar instead.
     */
    private Calendar analogCalendar;
    private Paint datePaint;
    private Paint date2Paint;
    private Paint digitalHourGlowPaint;
    private Paint digitalHourPaint;
    private Paint digitalMinutePaint;
    private Paint digitalMinuteGlowPaint;
    private Paint digitalSecondsPaint;
    private Paint digitalAmPmPaint;
    private Paint watchBatteryTextPaint;
    private Paint watchBitmapPaint;
    private Paint stepBitmapPaint, stepTextPaint;
    private Paint phoneBatteryTextPaint;
    private Paint phoneBitmapPaint;
    private Paint weatherTextPaint;
    private Paint weatherBitmapPaint;
    private Paint clockHandBitmapPaint;
    private Paint clockHandTintBitmapPaint;
    private Paint colorSecondsTintBitmapPaint;
    private Paint secondsOutterTintBitmapPaint;
    private Paint compRangedValue1Paint, compRangedValue2Paint;
    private Paint colorHighlightTintBitmapPaint;
    private Paint colorHighlightGlowBitmapPaint;
    private Paint colorHighlight1TintBitmapPaint;
    private Paint colorHighlight1GlowBitmapPaint;
    private Paint colorHighlight2TintBitmapPaint;
    private Paint colorLed1TintBitmapPaint, colorLed2TintBitmapPaint, colorLed3TintBitmapPaint,
            colorLed4TintBitmapPaint, colorLed5TintBitmapPaint, colorLed6TintBitmapPaint;
    private Paint colorGlowTintBitmapPaint;
    private Paint colorGlow1TintBitmapPaint;
    private Paint colorGlow2TintBitmapPaint;
    private Paint batteryPercentPaint;
    private Paint dateBitmapPaint;
    private Paint shortcutPaint, shortcutBWPaint;
    private Paint mHandCenterPaintBitmap;
    /**
     * Ratio of screenWidth to the width of the mask drawable. scaleImage multiplies every face
     * asset by it, so all art keeps its proportions relative to that mask.
     */
    private float scale;
    private SimpleDateFormat dayOfWeekFormat;
    private DateFormat dateFormat;
    private boolean digitalMute;
    private Calendar digitalCalendar;
    private Date date;
    private String digital_mAmString;
    private String digital_mPmString;
    private Bitmap emptyWatch;
    private String dateString1, dateString2;

    //Weather
    private int weatherCondition;
    /**
     * Holds the integer temperature plus a degree sign as built by setTemp. The value set here is
     * overwritten by setupEverything and then by setWeather.
     */
    private String currentTemp = "-°";
    private int tempInCelcius;
    private int tempInFahrenheit;
    private int messageIncrement = 0;

    //Third-Party Complication Ticker Tape
    private ComponentName thisWidget;
    /**
     * appWidgetManager, remoteViews and thisWidget are declared for widget updates, but no method
     * shown assigns them.
     */
    private AppWidgetManager appWidgetManager;
    private RemoteViews remoteViews;
    /**
     * tempDate caches the last date text, so the date paint is re-fitted only when the text
     * changes. resetEverything clears both caches to force a re-fit.
     */
    private String tempStep = "", tempDate = "";

    //Widget Settings
    private int screenWidth, screenHeight;
    /**
     * The face size in pixels. 300 is the reference size for which every stroke, glow and text
     * value in this code is written.
     */
    private int screenSize;
    /**
     * Centre of the square face. Every full-size layer bitmap is drawn centred on this point.
     */
    private float mCenterX, mCenterY;

    //Digital Settings
    private boolean digital_mLowBitAmbient;
    private long digital_mInteractiveUpdateRateMs = 1000;

    //DataLayer (Steps, weather Info)
    private PelteraData pelteraData;
    /**
     * Names the private preferences file. getIcon also uses the part before the first underscore
     * as the prefix of third-party icon file names.
     */
    private final String SHARED_PREF_NAME = "NeonLights_Prefs";
    private PutDataRequest requestToSend;
    private boolean stepsRequested;
    private int stepsTotal = 0;
    private String steps;
    private boolean isAbrev = false;
    /**
     * Passed to DateFormatter together with the "dateFormat" preference (default 2) and isAbrev.
     */
    private int dateLines = 1;

    //Random Glow change
    private int maxGlow = 15, minGlow = 1, defaultGlow = 10;

    /**
     * Alpha range for the animated glow. Each turnaround picks random.nextInt(130) + 125, so the
     * glow alpha lies between 125 and 254.
     */
    private int maxAlpha = 255, minAlpha = 125;

    /**
     * One shared generator, used for both glow radii and glow alphas.
     */
    private Random random = new Random();

    /**
     * Counts down by the rotation speed and wraps to 0 once it reaches -360.
     */
    private int backgroundRotateDegree;

    private int wallpaperTintColor;

    /**
     * Set to true in setPaintTextSizes and read nowhere in the shown methods.
     */
    private boolean isRound;

    //Complication and glow ids
    public static final int[] COMPLICATION_IDS = {COMPLICATION_DIGITAL, COMPLICATION_DATE, COMPLICATION_WATCH, COMPLICATION_PHONE, COMPLICATION_WEATHER, COMPLICATION_STEP};
    /**
     * Indexes of the two independently animated glows: the outer ring, and the time digits with
     * their colon.
     */
    public static final int[] GLOW_IDS = {GLOW_RING, GLOW_TIME};
    /**
     * Per-complication layout in pixels, keyed by complication id and filled by scaleAllImages as
     * fractions of the screen size.
     */
    private SparseArray<Float> compWidthArray;
    private SparseArray<Float> compHeightArray;
    private SparseArray<Float> compXCenterArray;
    private SparseArray<Float> compYCenterArray;
    /**
     * Glow animation state keyed by GLOW_RING or GLOW_TIME: the current radius, the alpha, the
     * direction, and the current low and high turnaround points.
     */
    private SparseArray<Integer> glowValueArray;
    private SparseArray<Integer> glowAlphaArray;
    private SparseArray<Boolean> increaseGlowArray;
    private SparseArray<Integer> lowValueArray;
    private SparseArray<Integer> highValueArray;
    /**
     * Maps position i to COMPLICATION_IDS[i]. Since those ids equal their positions 0 to 5, every
     * lookup returns its own index.
     */
    private SparseArray<Integer> compIdArray;
    /**
     * For each complication id, the range, short-text and long-text arrays hold the same Paint
     * object (see setupEverything), so a size or colour set through one array shows up in the
     * other two.
     */
    private SparseArray<Paint> compRangePaintArray;
    private SparseArray<Paint> compShortTextPaintArray;
    private SparseArray<Paint> compLongTextPaintArray;
    /**
     * Filled only by setupOptions for the GLOW1, GLOW2, TEXT, TEXT1 and TEXT2 keys, which cover
     * the watch, phone, date, weather and step ids. The digital id has no entry, so its icons are
     * drawn with a null paint.
     */
    private SparseArray<Paint> compIconPaintArray;

    /**
     * Receives ACTION_TIMEZONE_CHANGED once registerReceiver has run. Calendars whose preference
     * is "default" follow the new device zone; a calendar pinned to a chosen zone id keeps that
     * zone.
     */
    final BroadcastReceiver digitalTimeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (sharedPrefs.getString("digitalTimeZoneSelectedId", "default").equals("default")) {
                digitalCalendar.setTimeZone(TimeZone.getDefault());
            }
            if (sharedPrefs.getString("analogTimeZoneSelectedId", "default").equals("default")) {
                analogCalendar.setTimeZone(TimeZone.getDefault());
            }
            // The broadcast carries the new zone id. Time.clear resets the fields under that zone
            // before setToNow refills them.
            if (intent.getStringExtra("time-zone") != null) {
                time.clear(intent.getStringExtra("time-zone"));
            }
            time.setToNow();
            // The date formats are rebuilt so they bind to digitalCalendar and the current default
            // locale.
            initFormats();
        }
    };

    /**
     * Both the handler and the runnable are created only for the non-widget face, in
     * SetupTask.onPostExecute on the main thread. Until then start, updateSeconds and
     * endWatchRefresh do nothing.
     */
    private Handler mHandler;
    private Runnable refreshWatchRunnable;
    /**
     * Guards register and unregister. Context throws IllegalArgumentException when asked to
     * unregister a receiver that is not registered.
     */
    private boolean isReceiverRegistered = false;

    /**
     * Only stores its arguments. Nothing can be drawn until createWatch or createWatchWidget has
     * run. The widget flag selects the widget output path and suppresses the refresh loop and the
     * receiver.
     */
    public DrawWatchFace(Context context, ImageView imageView, boolean widget, int screenSize) {
        this.context = context;
        this.imageView = imageView;
        isWidget = widget;
        this.screenSize = screenSize;
    }

    /**
     * Runs the whole setup on the caller's thread, then draws one frame. onVisibilityChanged is
     * called before onDraw, because onDraw skips the face until isWatchfaceReady is true.
     */
    public synchronized void createWatchWidget() {
        setupEverything();
        scaleAllImages();
        setPaintTextSizes();
        onVisibilityChanged(true);

        // The refresh action is triggered only while the stored phone battery still equals its
        // "100%" default.
        if (sharedPrefs.getString("phoneBattery", "100%").equals("100%")) {
            Utils.refreshServiceAction(context, "Start");
        }

        // setupEverything commits false at its start; true is written only after setup completes.
        // commit writes synchronously, so readers of the file see the new value straight away.
        prefEditor.putBoolean("drawWatchfaceSetup", true).commit();

        onDraw();
    }

    /**
     * Moves bitmap decoding and scaling off the calling thread. The remaining steps and the first
     * draw happen in onPostExecute on the main thread.
     */
    public synchronized void createWatch() {
        new SetupTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private class SetupTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... voids) {
            // A failure here cancels the task, so onPostExecute does not run on partly built state.
            try {
                setupEverything();
                scaleAllImages();
                setPaintTextSizes();
            } catch (OutOfMemoryError e) {
                Log.d(TAG, "OutOfMemoryError");
                e.printStackTrace();
                cancel(false);
            } catch (Exception e) {
                Log.d(TAG, "Exception");
                e.printStackTrace();
                cancel(false);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // Registers the time-zone receiver (non-widget only) and rebuilds the formats before
            // the first frame.
            onVisibilityChanged(true);
            prefEditor.putBoolean("drawWatchfaceSetup", true).commit();
            if (!isWidget) {
                mHandler = new Handler();
                // The runnable draws a frame and then reposts itself through start, forming the
                // refresh loop. The loop lasts until endWatchRefresh removes the pending post.
                refreshWatchRunnable = new Runnable() {
                    @Override
                    public void run() {
                        onDraw();
                        start();
                    }
                };
            }
            // Time zones are applied before the first draw, so a chosen zone shows from the first
            // frame.
            setTimeZones();
            onDraw();
            // Draws again and schedules the next frame through start.
            refreshWatchRunnable.run();
        }
    }

    /**
     * Reposts the redraw after 80 ms (about 12 frames a second) when the face is exactly 300 px,
     * and after 20 ms (about 50 frames a second) otherwise.
     */
    public void start() {
        if (mHandler != null) {
            if (screenWidth == 300) {
                mHandler.postDelayed(refreshWatchRunnable, 80L);
            } else {
                mHandler.postDelayed(refreshWatchRunnable, 20L);
            }
        }
    }

    /**
     * Builds everything that does not depend on the scaled layout: preferences, the data helper,
     * typefaces, the drawing canvas and every paint. Stroke widths and glow radii are scaled by
     * screenSize / 300, so stroke 3 becomes 4.5 px on a 450 px face. Text sizes are left for
     * setPaintTextSizes, because they depend on screenWidth, which scaleAllImages sets later.
     */
    private void setupEverything() {
        Resources resources = context.getResources();

        // MODE_PRIVATE keeps the file to this app. The same file holds both settings and runtime
        // values such as battery levels and complication data.
        sharedPrefs = context.getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
        prefEditor = sharedPrefs.edit();

        // The data helper supplies the stored weather condition and temperature that setWeather
        // and this method read.
        pelteraData = new PelteraData(context, "data", "DATA_KEY_PLACEHOLDER");

        // Marks setup as in progress until createWatch or createWatchWidget writes true.
        prefEditor.putBoolean("drawWatchfaceSetup", false).commit();

        time = new Time();
        // Both typefaces must exist before the paints below are built, because createTextPaint
        // copies the current NEON_TYPEFACE or NORMAL_TYPEFACE reference into each paint.
        NORMAL_TYPEFACE = Typeface.createFromAsset(context.getAssets(), "fonts/ANURLI.ttf");
        NEON_TYPEFACE = Typeface.createFromAsset(context.getAssets(), "fonts/Beon.otf");

        palletBitmap = Bitmap.createBitmap(screenSize, screenSize, Bitmap.Config.ARGB_8888);

        // Everything drawn for a frame ends up in palletBitmap through this canvas.
        canvas = new Canvas(palletBitmap);

        backgroundBitmapPaint = new Paint();
        backgroundBitmapPaint.setColor(Color.BLACK);
        backgroundBitmapPaint.setFilterBitmap(true);

        backgroundColorTintPaint = new Paint();
        backgroundColorTintPaint.setColor(context.getResources().getColor(R.color.white));
        backgroundColorTintPaint.setAntiAlias(true);
        backgroundColorTintPaint.setStyle(Paint.Style.FILL);
        backgroundColorTintPaint.setTextAlign(Paint.Align.CENTER);

        background2ColorTintPaint = new Paint();
        background2ColorTintPaint.setColor(context.getResources().getColor(R.color.white));
        background2ColorTintPaint.setAntiAlias(true);
        background2ColorTintPaint.setStyle(Paint.Style.FILL);
        background2ColorTintPaint.setTextAlign(Paint.Align.CENTER);

        ambientColorTintPaint = new Paint();
        ambientColorTintPaint.setColor(context.getResources().getColor(R.color.white));
        // Full alpha here. This paint tints the alpha-only ring and digit shapes in ambient mode,
        // through a colour filter set later by setupOptions.
        ambientColorTintPaint.setAlpha(DIGITAL_NORMAL_ALPHA);
        ambientColorTintPaint.setAntiAlias(true);
        ambientColorTintPaint.setStyle(Paint.Style.STROKE);
        // 3 at the 300 px reference, so 6 px on a 600 px face.
        setStrokeThickness(ambientColorTintPaint, 3);
        ambientColorTintPaint.setTextAlign(Paint.Align.CENTER);

        ambientCircleCenterPaint = new Paint();
        ambientCircleCenterPaint.setColor(context.getResources().getColor(R.color.white));
        ambientCircleCenterPaint.setAlpha(DIGITAL_NORMAL_ALPHA);
        ambientCircleCenterPaint.setAntiAlias(true);
        ambientCircleCenterPaint.setStyle(Paint.Style.STROKE);
        setStrokeThickness(ambientCircleCenterPaint, 3);
        ambientCircleCenterPaint.setTextAlign(Paint.Align.CENTER);

        tickPaint = new Paint();
        tickPaint.setColor(context.getResources().getColor(R.color.white));
        setStrokeThickness(tickPaint, 2f);
        tickPaint.setAntiAlias(true);
        tickPaint.setStyle(Paint.Style.STROKE);

        analogCalendar = Calendar.getInstance();
        digital_mAmString = "AM";
        digital_mPmString = "PM";

        backgroundPaint = new Paint();
        backgroundPaint.setColor(resources.getColor(R.color.black));
        backgroundPaint.setAntiAlias(true);
        backgroundPaint.setFilterBitmap(true);

        datePaint = createTextPaint(resources.getColor(R.color.white), NEON_TYPEFACE);
        datePaint.setTextAlign(Paint.Align.CENTER);

        date2Paint = createTextPaint(resources.getColor(R.color.white), NEON_TYPEFACE);
        date2Paint.setTextAlign(Paint.Align.CENTER);

        digitalHourPaint = new Paint();
        digitalHourPaint.setTextAlign(Paint.Align.CENTER);
        digitalHourPaint.setFilterBitmap(true);

        digitalHourGlowPaint = new Paint();
        digitalHourGlowPaint.setColor(resources.getColor(R.color.white));
        digitalHourGlowPaint.setFilterBitmap(true);
        // An OUTER blur draws only the halo outside the shape. Drawing the alpha shape with this
        // paint over a digit adds a glow without covering the digit.
        setPaintGlow(digitalHourGlowPaint, defaultGlow);

        digitalMinutePaint = new Paint();
        digitalMinutePaint.setTextAlign(Paint.Align.CENTER);
        digitalMinutePaint.setFilterBitmap(true);

        digitalMinuteGlowPaint = new Paint();
        digitalMinuteGlowPaint.setColor(resources.getColor(R.color.white));
        digitalMinuteGlowPaint.setFilterBitmap(true);
        setPaintGlow(digitalMinuteGlowPaint, defaultGlow);

        digitalSecondsPaint = createTextPaint(resources.getColor(R.color.white), NEON_TYPEFACE);
        digitalSecondsPaint.setTextAlign(Paint.Align.CENTER);

        digitalAmPmPaint = createTextPaint(resources.getColor(R.color.white), NORMAL_TYPEFACE);
        digitalAmPmPaint.setTextAlign(Paint.Align.CENTER);

        watchBatteryTextPaint = createTextPaint(resources.getColor(R.color.white));
        watchBatteryTextPaint.setColor(resources.getColor(R.color.white));
        watchBatteryTextPaint.setTextAlign(Paint.Align.CENTER);

        watchBitmapPaint = new Paint();
        watchBitmapPaint.setColor(resources.getColor(R.color.white));
        watchBitmapPaint.setFilterBitmap(true);
        watchBitmapPaint.setTextAlign(Paint.Align.CENTER);
        // SRC_ATOP recolours every non-transparent icon pixel to white and keeps the alpha. This
        // one filter object is shared by several paints until setupOptions or setColor gives each
        // its own.
        PorterDuffColorFilter porterDuffColorFilter = new PorterDuffColorFilter(resources.getColor(R.color.white), PorterDuff.Mode.SRC_ATOP);
        watchBitmapPaint.setColorFilter(porterDuffColorFilter);

        digitalBitmapPaint = new Paint();
        digitalBitmapPaint.setColor(resources.getColor(R.color.white));
        digitalBitmapPaint.setFilterBitmap(true);
        digitalBitmapPaint.setTextAlign(Paint.Align.CENTER);
        digitalBitmapPaint.setColorFilter(porterDuffColorFilter);

        stepTextPaint = createTextPaint(resources.getColor(R.color.white));
        stepTextPaint.setTextAlign(Paint.Align.CENTER);

        phoneBatteryTextPaint = createTextPaint(resources.getColor(R.color.white));
        phoneBatteryTextPaint.setColor(resources.getColor(R.color.white));
        phoneBatteryTextPaint.setTextAlign(Paint.Align.CENTER);

        phoneBitmapPaint = new Paint();
        phoneBitmapPaint.setColor(resources.getColor(R.color.white));
        phoneBitmapPaint.setFilterBitmap(true);
        phoneBitmapPaint.setTextAlign(Paint.Align.CENTER);
        phoneBitmapPaint.setColorFilter(porterDuffColorFilter);

        weatherTextPaint = createTextPaint(resources.getColor(R.color.white));
        weatherTextPaint.setTextAlign(Paint.Align.CENTER);

        weatherBitmapPaint = new Paint();
        weatherBitmapPaint.setColor(resources.getColor(R.color.white));
        weatherBitmapPaint.setFilterBitmap(true);
        weatherBitmapPaint.setTextAlign(Paint.Align.CENTER);
        weatherBitmapPaint.setColorFilter(porterDuffColorFilter);

        clockHandBitmapPaint = new Paint();
        clockHandBitmapPaint.setColor(resources.getColor(R.color.white));
        clockHandBitmapPaint.setFilterBitmap(true);

        clockHandTintBitmapPaint = new Paint();
        clockHandTintBitmapPaint.setColor(resources.getColor(R.color.white));
        clockHandTintBitmapPaint.setFilterBitmap(true);

        colorSecondsTintBitmapPaint = new Paint();
        colorSecondsTintBitmapPaint.setColor(resources.getColor(R.color.white));
        colorSecondsTintBitmapPaint.setFilterBitmap(true);
        // This blur radius is a fixed 10 px, not scaled through setPaintBlur.
        colorSecondsTintBitmapPaint.setMaskFilter(new BlurMaskFilter(10, BlurMaskFilter.Blur.NORMAL));

        secondsOutterTintBitmapPaint = new Paint();
        secondsOutterTintBitmapPaint.setColor(resources.getColor(R.color.white));
        secondsOutterTintBitmapPaint.setFilterBitmap(true);
        secondsOutterTintBitmapPaint.setStyle(Paint.Style.STROKE);
        // 17 at the reference size, so about 28 px on a 500 px face.
        setStrokeThickness(secondsOutterTintBitmapPaint, 17);
        secondsOutterTintBitmapPaint.setMaskFilter(new BlurMaskFilter(3, BlurMaskFilter.Blur.NORMAL));

        colorHighlightTintBitmapPaint = new Paint();
        colorHighlightTintBitmapPaint.setColor(resources.getColor(R.color.white));
        colorHighlightTintBitmapPaint.setAntiAlias(true);
        colorHighlightTintBitmapPaint.setFilterBitmap(true);

        colorHighlightGlowBitmapPaint = new Paint();
        colorHighlightGlowBitmapPaint.setColor(resources.getColor(R.color.white));
        colorHighlightGlowBitmapPaint.setFilterBitmap(true);
        setPaintGlow(colorHighlightGlowBitmapPaint, defaultGlow);

        colorHighlight1TintBitmapPaint = new Paint();
        colorHighlight1TintBitmapPaint.setColor(resources.getColor(R.color.white));
        colorHighlight1TintBitmapPaint.setAntiAlias(true);
        colorHighlight1TintBitmapPaint.setFilterBitmap(true);

        colorHighlight1GlowBitmapPaint = new Paint();
        colorHighlight1GlowBitmapPaint.setColor(resources.getColor(R.color.white));
        colorHighlight1GlowBitmapPaint.setFilterBitmap(true);
        setPaintGlow(colorHighlight1GlowBitmapPaint, defaultGlow);

        colorHighlight2TintBitmapPaint = new Paint();
        colorHighlight2TintBitmapPaint.setColor(resources.getColor(R.color.white));
        colorHighlight2TintBitmapPaint.setAntiAlias(true);
        colorHighlight2TintBitmapPaint.setFilterBitmap(true);

        stepBitmapPaint = new Paint();
        stepBitmapPaint.setColor(resources.getColor(R.color.white));
        stepBitmapPaint.setAntiAlias(true);
        stepBitmapPaint.setFilterBitmap(true);
        setStrokeThickness(stepBitmapPaint, 8);
        stepBitmapPaint.setStyle(Paint.Style.STROKE);

        colorLed1TintBitmapPaint = new Paint();
        colorLed1TintBitmapPaint.setColor(resources.getColor(R.color.white));
        colorLed1TintBitmapPaint.setAntiAlias(true);
        colorLed1TintBitmapPaint.setFilterBitmap(true);
        setStrokeThickness(colorLed1TintBitmapPaint, 7f);
        colorLed1TintBitmapPaint.setStyle(Paint.Style.STROKE);

        colorLed2TintBitmapPaint = new Paint();
        colorLed2TintBitmapPaint.setColor(resources.getColor(R.color.white));
        colorLed2TintBitmapPaint.setAntiAlias(true);
        colorLed2TintBitmapPaint.setFilterBitmap(true);
        setStrokeThickness(colorLed2TintBitmapPaint, 7f);
        colorLed2TintBitmapPaint.setStyle(Paint.Style.STROKE);

        colorLed3TintBitmapPaint = new Paint();
        colorLed3TintBitmapPaint.setColor(resources.getColor(R.color.white));
        colorLed3TintBitmapPaint.setAntiAlias(true);
        colorLed3TintBitmapPaint.setFilterBitmap(true);
        setStrokeThickness(colorLed3TintBitmapPaint, 7f);
        colorLed3TintBitmapPaint.setStyle(Paint.Style.STROKE);

        colorLed4TintBitmapPaint = new Paint();
        colorLed4TintBitmapPaint.setColor(resources.getColor(R.color.white));
        colorLed4TintBitmapPaint.setAntiAlias(true);
        colorLed4TintBitmapPaint.setFilterBitmap(true);
        setStrokeThickness(colorLed4TintBitmapPaint, 7f);
        colorLed4TintBitmapPaint.setStyle(Paint.Style.STROKE);

        colorLed5TintBitmapPaint = new Paint();
        colorLed5TintBitmapPaint.setColor(resources.getColor(R.color.white));
        colorLed5TintBitmapPaint.setAntiAlias(true);
        colorLed5TintBitmapPaint.setFilterBitmap(true);
        setStrokeThickness(colorLed5TintBitmapPaint, 7f);
        colorLed5TintBitmapPaint.setStyle(Paint.Style.STROKE);

        colorLed6TintBitmapPaint = new Paint();
        colorLed6TintBitmapPaint.setColor(resources.getColor(R.color.white));
        colorLed6TintBitmapPaint.setAntiAlias(true);
        colorLed6TintBitmapPaint.setFilterBitmap(true);
        setStrokeThickness(colorLed6TintBitmapPaint, 7f);
        colorLed6TintBitmapPaint.setStyle(Paint.Style.STROKE);

        colorGlowTintBitmapPaint = new Paint();
        colorGlowTintBitmapPaint.setColor(resources.getColor(R.color.white));
        colorGlowTintBitmapPaint.setAntiAlias(true);
        colorGlowTintBitmapPaint.setFilterBitmap(true);
        colorGlowTintBitmapPaint.setStyle(Paint.Style.FILL);

        colorGlow1TintBitmapPaint = new Paint();
        colorGlow1TintBitmapPaint.setColor(resources.getColor(R.color.white));
        colorGlow1TintBitmapPaint.setStyle(Paint.Style.STROKE);
        colorGlow1TintBitmapPaint.setFilterBitmap(true);
        setStrokeThickness(colorGlow1TintBitmapPaint, 6f);

        colorGlow2TintBitmapPaint = new Paint();
        colorGlow2TintBitmapPaint.setColor(resources.getColor(R.color.white));
        colorGlow2TintBitmapPaint.setStyle(Paint.Style.STROKE);
        colorGlow2TintBitmapPaint.setFilterBitmap(true);
        setStrokeThickness(colorGlow2TintBitmapPaint, 6f);

        batteryPercentPaint = new Paint();
        batteryPercentPaint.setColor(resources.getColor(R.color.white));
        batteryPercentPaint.setStyle(Paint.Style.STROKE);
        batteryPercentPaint.setFilterBitmap(true);
        setStrokeThickness(batteryPercentPaint, 7f);
        // At 300 px this gives 2 px dashes with 3 px gaps; both scale with the face.
        setDashedStroke(batteryPercentPaint, 2f, 3f);

        dateBitmapPaint = new Paint();
        dateBitmapPaint.setStyle(Paint.Style.FILL);
        dateBitmapPaint.setColor(resources.getColor(R.color.white));
        dateBitmapPaint.setFilterBitmap(true);

        canvasMaskPaint = new Paint();
        canvasMaskPaint.setColor(Color.BLACK);
        canvasMaskPaint.setFilterBitmap(true);
        // DST_IN keeps the existing canvas pixels only where the mask is opaque, so the face is
        // cut to the mask's shape.
        canvasMaskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));

        shortcutPaint = new Paint();
        shortcutPaint.setFilterBitmap(true);

        shortcutBWPaint = new Paint();
        shortcutBWPaint.setFilterBitmap(true);
        ColorMatrix colorMatrix = new ColorMatrix();
        colorMatrix.setSaturation(0);
        // Saturation 0 turns every colour to grey. Third-party images use this paint in ambient
        // outline mode and in the always-on greyscale mode.
        shortcutBWPaint.setColorFilter(new ColorMatrixColorFilter(colorMatrix));

        mHandCenterPaintBitmap = new Paint();
        mHandCenterPaintBitmap.setTextAlign(Paint.Align.CENTER);
        mHandCenterPaintBitmap.setFilterBitmap(true);

        // Draws the grey 340° track behind a ranged value. compRangedValue2Paint draws the value
        // arc on top in the seconds colour, and round caps soften the ends of both.
        compRangedValue1Paint = createTextPaint(resources.getColor(R.color.mediumgrey));
        compRangedValue1Paint.setStyle(Paint.Style.STROKE);
        compRangedValue1Paint.setStrokeCap(Paint.Cap.ROUND);
        compRangedValue1Paint.setAntiAlias(true);
        setStrokeThickness(compRangedValue1Paint, 4f);

        compRangedValue2Paint = createTextPaint(resources.getColor(R.color.white));
        compRangedValue2Paint.setStyle(Paint.Style.STROKE);
        compRangedValue2Paint.setStrokeCap(Paint.Cap.ROUND);
        compRangedValue2Paint.setAntiAlias(true);
        setStrokeThickness(compRangedValue2Paint, 4f);

        //Complication Setup
        compLongTextPaintArray = new SparseArray<>(COMPLICATION_IDS.length);
        // The arrays are sized for the six complication ids. compIconPaintArray stays empty until
        // setupOptions fills it.
        compRangePaintArray = new SparseArray<>(COMPLICATION_IDS.length);
        compShortTextPaintArray = new SparseArray<>(COMPLICATION_IDS.length);
        compIconPaintArray = new SparseArray<>(COMPLICATION_IDS.length);
        compIdArray = new SparseArray<>(COMPLICATION_IDS.length);

        // Fills the position-to-id map that the colour loops in setColor walk.
        for (int i = 0; i < COMPLICATION_IDS.length; i++) {
            compIdArray.put(i, COMPLICATION_IDS[i]);
        }
        // One paint per complication is placed in all three text arrays. Callers therefore reset
        // its size with resetTextPaint before each fit; otherwise the shrink from one use would
        // carry over to the next.
        for (int i = 0; i < COMPLICATION_IDS.length; i++) {
            Paint compTextPaint = createTextPaint(getResources().getColor(R.color.white), NEON_TYPEFACE);
            compTextPaint.setTextAlign(Paint.Align.CENTER);
            compRangePaintArray.put(compIdArray.get(i), compTextPaint);
            compShortTextPaintArray.put(compIdArray.get(i), compTextPaint);
            compLongTextPaintArray.put(compIdArray.get(i), compTextPaint);
        }

        // Only loads colour fields from preferences. The paints receive them later through
        // setThemeOptions, which scaleAllImages calls.
        setThemeColors();

        // Used for the digital readout and bound to the date formats in initFormats. Its zone is
        // set by setTimeZones.
        digitalCalendar = Calendar.getInstance();
        date = new Date();

        weatherCondition = pelteraData.getInt("weatherCondition", -1);
        // setWeather in scaleAllImages replaces this with the stored temperature before any frame
        // is drawn.
        currentTemp = "13°";

    }

    /**
     * Shorthand used throughout for the context's resources.
     */
    private Resources getResources() {
        return context.getResources();
    }

    /**
     * The width is given for a 300 px face and scaled linearly: 7 becomes 14 px on a 600 px face.
     */
    private void setStrokeThickness(Paint p, float strokeWidth) {
        p.setStrokeWidth(screenSize / 300f * strokeWidth);
    }

    /**
     * DashPathEffect draws the first interval and skips the second, so dashOn sets the drawn dash
     * and dashOff the gap. At screenSize 600, (2, 3) gives 4 px dashes and 6 px gaps.
     */
    private void setDashedStroke(Paint p, float dashOn, float dashOff) {
        float dashOnPoints = screenSize / 300f * dashOn;
        float dashOffPoints = screenSize / 300f * dashOff;

        DashPathEffect dashPath = new DashPathEffect(new float[]{dashOnPoints, dashOffPoints}, 0f);
        p.setPathEffect(dashPath);
    }

    /**
     * A NORMAL blur spreads the shape both inwards and outwards. A value of 0 or less removes any
     * mask filter.
     */
    private void setPaintBlur(Paint p, float blur) {
        if (blur > 0) {
            float blurPoints = screenSize / 300f * blur;
            p.setMaskFilter(new BlurMaskFilter(blurPoints, BlurMaskFilter.Blur.NORMAL));
        } else {
            p.setMaskFilter(null);
        }
    }

    /**
     * The radius is scaled like the strokes: glow 10 gives 10 px at 300 px and 15 px at 450 px.
     * Zero or less removes the filter, and setGlowPaints(false) relies on that.
     */
    private void setPaintGlow(Paint p, float glow) {
        if (glow > 0) {
            float glowPoints = screenSize / 300f * glow;
            p.setMaskFilter(new BlurMaskFilter(glowPoints, BlurMaskFilter.Blur.OUTER));
        } else {
            p.setMaskFilter(null);
        }
    }

    private void setBackgroundGradient(Paint p, float screenWidth, float screenHeight, int radius, int baseColor, int edgeColor) {
        p.setColor(baseColor);
        // The centre gets edgeColor and the radius gets baseColor. MIRROR reflects the gradient
        // beyond the radius, so the colours fade back outwards. Callers pass 0.6 of the width, for
        // example 360 px on a 600 px face.
        RadialGradient gradient = new RadialGradient(screenWidth / 2, screenHeight / 2,
                radius, edgeColor, baseColor, Shader.TileMode.MIRROR);

        p.setShader(gradient);
        // setAlpha must follow setColor, because setColor resets the alpha to the colour's own. At
        // 150 of 255, the gradient only partly covers the background art beneath it.
        p.setAlpha(150);
    }

    /**
     * When on is false the paint keeps whatever shader it already has.
     */
    private void setTextGradient(Paint p, float x0, float y0, float x1, float y1, int[] colors, boolean on) {
        if (on) {
            // Takes the first "gradientQty" colours (default 2). LinearGradient needs at least two
            // colours, and the count must not exceed the length of colors.
            int colorQty = sharedPrefs.getInt("gradientQty", 2);
            int[] gradientColors = new int[colorQty];
            for (int i = 0; i < colorQty; i++) {
                gradientColors[i] = colors[i];
            }
            // Null positions space the colours evenly between the two points. MIRROR reflects the
            // gradient beyond them.
            Shader shader = new LinearGradient(x0, y0, x1, y1, gradientColors, null, Shader.TileMode.MIRROR);
            p.setShader(shader);
        }
    }

    /**
     * Chooses between an LED-colour gradient and a plain hour colour for the hour digits. The
     * gradient is used only when isGlow2Switch is on and the face is not in outline mode with
     * always-ambient. In every other case led1Color is stored and the shader is removed.
     */
    public void resetDigitalGradient() {
        if (sharedPrefs.getBoolean("isGlow2Switch", true)) {
            if (sharedPrefs.getInt("screenMode", 0) != OUTLINE_MODE || !sharedPrefs.getBoolean("isAlwaysAmbient", false)) {
                // Both x values are 0, so the gradient is purely vertical. It spans 0.75 text
                // sizes, ending 0.38 text sizes below the digital centre; with size 40 and centre
                // 200 it runs from y 185.2 to 215.2.
                setTextGradient(digitalHourPaint, 0, compYCenterArray.get(COMPLICATION_DIGITAL) + digitalHourPaint.getTextSize() * 0.38f - digitalHourPaint.getTextSize() * .75f,
                        0, compYCenterArray.get(COMPLICATION_DIGITAL) + digitalHourPaint.getTextSize() * 0.38f,
                        new int[]{led1Color, led2Color, led3Color, led4Color, led5Color, led6Color}, true);
            } else {
                // setupOptions with LED1_COLOR only stores led1Color. It does not recolour any
                // paint by itself.
                if (sharedPrefs.getInt("screenMode", 0) == OUTLINE_MODE && sharedPrefs.getBoolean("isAlwaysAmbient", false)) {
                    setupOptions(LED1_COLOR, sharedPrefs.getInt("ambientColorPicker", context.getResources().getColor(R.color.white)));
                } else {
                    setupOptions(LED1_COLOR, led1Color);
                }
                // Clearing the shader lets the hour paint's colour filter show instead of a
                // gradient.
                digitalHourPaint.setShader(null);
            }
        } else {
            if (sharedPrefs.getInt("screenMode", 0) == OUTLINE_MODE && sharedPrefs.getBoolean("isAlwaysAmbient", false)) {
                setupOptions(LED1_COLOR, sharedPrefs.getInt("ambientColorPicker", context.getResources().getColor(R.color.white)));
            } else {
                setupOptions(LED1_COLOR, led1Color);
            }
            digitalHourPaint.setShader(null);
        }
    }

    /**
     * Scales each channel up by a fraction of itself and caps it at 255, keeping the alpha. A
     * channel of 100 with 0.5 becomes 150; 200 with 0.5 becomes 255. A channel at 0 stays 0, so
     * this does not move colours towards white.
     */
    public int lighten(int color, double fraction) {
        int red = Color.red(color);
        int green = Color.green(color);
        int blue = Color.blue(color);
        red = lightenColor(red, fraction);
        green = lightenColor(green, fraction);
        blue = lightenColor(blue, fraction);
        return Color.argb(Color.alpha(color), red, green, blue);
    }

    /**
     * Scales each channel down by a fraction of itself, keeping the alpha. A channel of 200 with
     * 0.25 becomes 150; any fraction of 1 or more gives 0.
     */
    public int darken(int color, double fraction) {
        int red = Color.red(color);
        int green = Color.green(color);
        int blue = Color.blue(color);
        red = darkenColor(red, fraction);
        green = darkenColor(green, fraction);
        blue = darkenColor(blue, fraction);
        return Color.argb(Color.alpha(color), red, green, blue);
    }

    /**
     * The cast truncates, so 101 with 0.5 gives 50.
     */
    private int darkenColor(int color, double fraction) {
        return (int) Math.max(color - (color * fraction), 0);
    }

    /**
     * The cast truncates, so 101 with 0.5 gives 151.
     */
    private int lightenColor(int color, double fraction) {
        return (int) Math.min(color + (color * fraction), 255);
    }

    /**
     * Reloads the user colour choices, falling back to resource defaults. The LED colours and
     * glowColor are not read here.
     */
    private void setThemeColors() {
        background1Color = sharedPrefs.getInt("background1ColorPicker", getResources().getColor(R.color.background1));
        background2Color = sharedPrefs.getInt("background2ColorPicker", getResources().getColor(R.color.background2));
        highlightColor = sharedPrefs.getInt("highlightColorPicker", getResources().getColor(R.color.highlight));
        highlight1Color = sharedPrefs.getInt("highlight1ColorPicker", getResources().getColor(R.color.highlight1));
        glow1Color = sharedPrefs.getInt("glow1ColorPicker", getResources().getColor(R.color.glow1));
        glow2Color = sharedPrefs.getInt("glow2ColorPicker", getResources().getColor(R.color.glow2));
        secondsColor = sharedPrefs.getInt("secondsColorPicker", getResources().getColor(R.color.seconds));
        minutesColor = sharedPrefs.getInt("minutesColorPicker", getResources().getColor(R.color.minutes));
        hoursColor = sharedPrefs.getInt("hoursColorPicker", getResources().getColor(R.color.hours));
        textColor = sharedPrefs.getInt("textColorPicker", getResources().getColor(R.color.text));
        text1Color = sharedPrefs.getInt("text1ColorPicker", getResources().getColor(R.color.text1));
        text2Color = sharedPrefs.getInt("text2ColorPicker", getResources().getColor(R.color.text2));
        ambientColor = sharedPrefs.getInt("ambientColorPicker", getResources().getColor(R.color.ambient));
    }

    /**
     * Applies one colour setting to the paints and fields that use it. Most keys build a MULTIPLY
     * filter, which multiplies each pixel channel by the colour. This keeps shading: a grey pixel
     * (200,200,200) under colour (255,0,128) becomes about (200,0,100). White leaves a bitmap
     * unchanged. Several keys also point compIconPaintArray at the matching icon paint.
     */
    public void setupOptions(int colorSetting, int setColor) {
        if (colorSetting == BACKGROUND1_COLOR) {
            background1Color = setColor;
            // Both background keys rebuild the gradient from both fields, so after setting both,
            // the result does not depend on which came first.
            setBackgroundGradient(backgroundColorTintPaint, screenWidth, screenHeight, (int) (screenWidth * 0.6f), background1Color, background2Color);

        } else if (colorSetting == BACKGROUND2_COLOR) {
            background2Color = setColor;
            setBackgroundGradient(backgroundColorTintPaint, screenWidth, screenHeight, (int) (screenWidth * 0.6f), background1Color, background2Color);

        } else if (colorSetting == NUMBER_COLOR) {
            // NUMBER_COLOR and TEXT_COLOR both replace dateBitmapPaint's filter, so whichever runs
            // last wins.
            PorterDuffColorFilter numberFilter = new PorterDuffColorFilter(setColor, PorterDuff.Mode.MULTIPLY);
            dateBitmapPaint.setColorFilter(numberFilter);

        } else if (colorSetting == MINUTES_COLOR) {
            // The glow paint's colour sets the halo colour. The filter tints the minutes' colour
            // layer.
            digitalMinuteGlowPaint.setColor(setColor);
            PorterDuffColorFilter minuteColorFilter = new PorterDuffColorFilter(setColor, PorterDuff.Mode.MULTIPLY);
            digitalMinutePaint.setColorFilter(minuteColorFilter);
        } else if (colorSetting == HOURS_COLOR) {
            digitalHourGlowPaint.setColor(setColor);
            PorterDuffColorFilter filter = new PorterDuffColorFilter(setColor, PorterDuff.Mode.MULTIPLY);
            digitalHourPaint.setColorFilter(filter);
        } else if (colorSetting == GRAYSCALE_GLOW_COLOR) {
            // backgroundBitmapPaint draws the background art, the ring top, the complication
            // plates and the digit top layers, so this filter tints all of them at once.
            PorterDuffColorFilter backgroundFilter = new PorterDuffColorFilter(setColor, PorterDuff.Mode.MULTIPLY);
            backgroundBitmapPaint.setColorFilter(backgroundFilter);

        } else if (colorSetting == HIGHLIGHT_COLOR) {
            // Resetting the glow to its default radius discards any animated radius left from an
            // earlier frame.
            setPaintGlow(colorHighlightGlowBitmapPaint, defaultGlow);
            colorHighlightGlowBitmapPaint.setColor(setColor);
            PorterDuffColorFilter filter = new PorterDuffColorFilter(setColor, PorterDuff.Mode.MULTIPLY);
            colorHighlightTintBitmapPaint.setColorFilter(filter);

        } else if (colorSetting == HIGHLIGHT1_COLOR) {
            setPaintGlow(colorHighlight1GlowBitmapPaint, defaultGlow);
            colorHighlight1GlowBitmapPaint.setColor(setColor);
            PorterDuffColorFilter filter = new PorterDuffColorFilter(setColor, PorterDuff.Mode.MULTIPLY);
            colorHighlight1TintBitmapPaint.setColorFilter(filter);

        } else if (colorSetting == HIGHLIGHT2_COLOR) {
            PorterDuffColorFilter filter = new PorterDuffColorFilter(setColor, PorterDuff.Mode.MULTIPLY);
            colorHighlight2TintBitmapPaint.setColorFilter(filter);

        } else if (colorSetting == LED1_COLOR) {
            // The LED keys only store a colour. It takes effect the next time resetDigitalGradient
            // builds the gradient.
            led1Color = setColor;
        } else if (colorSetting == LED2_COLOR) {
            led2Color = setColor;
        } else if (colorSetting == LED3_COLOR) {
            led3Color = setColor;
        } else if (colorSetting == LED4_COLOR) {
            led4Color = setColor;
        } else if (colorSetting == LED5_COLOR) {
            led5Color = setColor;
        } else if (colorSetting == LED6_COLOR) {
            led6Color = setColor;
        } else if (colorSetting == GLOW_COLOR) {
            PorterDuffColorFilter glowFilter = new PorterDuffColorFilter(setColor, PorterDuff.Mode.MULTIPLY);
            colorGlowTintBitmapPaint.setColorFilter(glowFilter);
        } else if (colorSetting == GLOW1_COLOR) {
            // GLOW1 colours the watch-battery complication. Its MULTIPLY filter replaces the
            // shared white SRC_ATOP filter on watchBitmapPaint.
            PorterDuffColorFilter glow1Filter = new PorterDuffColorFilter(setColor, PorterDuff.Mode.MULTIPLY);
            colorGlow1TintBitmapPaint.setColorFilter(glow1Filter);
            watchBatteryTextPaint.setColor(setColor);
            watchBitmapPaint.setColorFilter(glow1Filter);
            compLongTextPaintArray.get(COMPLICATION_WATCH).setColor(setColor);
            compShortTextPaintArray.get(COMPLICATION_WATCH).setColor(setColor);
            compRangePaintArray.get(COMPLICATION_WATCH).setColor(setColor);
            // From now on, third-party icons for the watch slot are drawn with the watch icon
            // paint and its current filter.
            compIconPaintArray.put(COMPLICATION_WATCH, watchBitmapPaint);
        } else if (colorSetting == GLOW2_COLOR) {
            PorterDuffColorFilter glow2Filter = new PorterDuffColorFilter(setColor, PorterDuff.Mode.MULTIPLY);
            colorGlow2TintBitmapPaint.setColorFilter(glow2Filter);
            phoneBatteryTextPaint.setColor(setColor);
            phoneBitmapPaint.setColorFilter(glow2Filter);
            compLongTextPaintArray.get(COMPLICATION_PHONE).setColor(setColor);
            compShortTextPaintArray.get(COMPLICATION_PHONE).setColor(setColor);
            compRangePaintArray.get(COMPLICATION_PHONE).setColor(setColor);
            compIconPaintArray.put(COMPLICATION_PHONE, phoneBitmapPaint);
        } else if (colorSetting == TEXT_COLOR) {
            PorterDuffColorFilter textFilter = new PorterDuffColorFilter(setColor, PorterDuff.Mode.MULTIPLY);
            dateBitmapPaint.setColorFilter(textFilter);
            datePaint.setColor(setColor);
            compLongTextPaintArray.get(COMPLICATION_DATE).setColor(setColor);
            compShortTextPaintArray.get(COMPLICATION_DATE).setColor(setColor);
            compRangePaintArray.get(COMPLICATION_DATE).setColor(setColor);
            compIconPaintArray.put(COMPLICATION_DATE, dateBitmapPaint);
        } else if (colorSetting == TEXT1_COLOR) {
            PorterDuffColorFilter text1Filter = new PorterDuffColorFilter(setColor, PorterDuff.Mode.MULTIPLY);
            weatherBitmapPaint.setColorFilter(text1Filter);
            weatherTextPaint.setColor(setColor);
            compLongTextPaintArray.get(COMPLICATION_WEATHER).setColor(setColor);
            compShortTextPaintArray.get(COMPLICATION_WEATHER).setColor(setColor);
            compRangePaintArray.get(COMPLICATION_WEATHER).setColor(setColor);
            compIconPaintArray.put(COMPLICATION_WEATHER, weatherBitmapPaint);
        } else if (colorSetting == TEXT2_COLOR) {
            // Unlike the other text keys, this uses SRC_ATOP, so the step icon becomes a flat
            // colour rather than a tint.
            PorterDuffColorFilter text2Filter = new PorterDuffColorFilter(setColor, PorterDuff.Mode.SRC_ATOP);
            stepBitmapPaint.setColorFilter(text2Filter);
            stepTextPaint.setColor(setColor);
            compLongTextPaintArray.get(COMPLICATION_STEP).setColor(setColor);
            compShortTextPaintArray.get(COMPLICATION_STEP).setColor(setColor);
            compRangePaintArray.get(COMPLICATION_STEP).setColor(setColor);
            compIconPaintArray.put(COMPLICATION_STEP, stepBitmapPaint);
        } else if (colorSetting == AMBIENT_COLOR) {
            // Replaces the GLOW1 and GLOW2 filters on the ring tint paints. In
            // setAmbientScreenColors this key is applied after GLOW1 and GLOW2, so the ambient
            // colour wins on those paints.
            PorterDuffColorFilter ambientFilter = new PorterDuffColorFilter(setColor, PorterDuff.Mode.MULTIPLY);
            ambientColorTintPaint.setColorFilter(ambientFilter);
            ambientCircleCenterPaint.setColorFilter(ambientFilter);
            colorGlow1TintBitmapPaint.setColorFilter(ambientFilter);
            colorGlow2TintBitmapPaint.setColorFilter(ambientFilter);
            // Tick lines are plain strokes, so they take the colour directly instead of through a
            // filter.
            tickPaint.setColor(setColor);
            PorterDuffColorFilter hourFilter = new PorterDuffColorFilter(setColor, PorterDuff.Mode.MULTIPLY);
            clockHandBitmapPaint.setColorFilter(hourFilter);
        } else if (colorSetting == WALLPAPER_TINT_COLOR) {
            PorterDuffColorFilter hourFilter = new PorterDuffColorFilter(setColor, PorterDuff.Mode.MULTIPLY);
            clockHandTintBitmapPaint.setColorFilter(hourFilter);
        } else if (colorSetting == SECONDS_COLOR) {
            // The seconds colour also colours the ranged-value arc of third-party complications
            // and the AM/PM text.
            compRangedValue2Paint.setColor(setColor);
            digitalSecondsPaint.setColor(setColor);
            digitalAmPmPaint.setColor(setColor);
        }
    }

    /**
     * Replaces the paint with a fresh white one, dropping any colour filter that an earlier
     * AMBIENT_COLOR pass applied.
     */
    private void resetHandsFilter() {
        clockHandBitmapPaint.reset();
        clockHandBitmapPaint = new Paint();
        clockHandBitmapPaint.setColor(Color.WHITE);
        clockHandBitmapPaint.setFilterBitmap(true);
    }

    /**
     * Reloads the user's colours and pushes them into the paints. The AMBIENT, GLOW, NUMBER, LED
     * and WALLPAPER_TINT keys are not applied here, so paints changed only by those keys keep
     * their last values.
     */
    public void setThemeOptions() {
        setThemeColors();
        setupOptions(BACKGROUND1_COLOR, background1Color);
        setupOptions(BACKGROUND2_COLOR, background2Color);

        setupOptions(HIGHLIGHT_COLOR, highlightColor);
        setupOptions(HIGHLIGHT1_COLOR, highlight1Color);

        setupOptions(GLOW1_COLOR, glow1Color);
        setupOptions(GLOW2_COLOR, glow2Color);

        setupOptions(SECONDS_COLOR, secondsColor);
        setupOptions(MINUTES_COLOR, minutesColor);
        setupOptions(HOURS_COLOR, hoursColor);

        setupOptions(TEXT_COLOR, textColor);
        setupOptions(TEXT1_COLOR, text1Color);
        setupOptions(TEXT2_COLOR, text2Color);

        // The GRAYSCALE_GLOW key is applied last, after every colour setting above.
        setupOptions(GRAYSCALE_GLOW_COLOR, Color.WHITE); // <---- set to clear color filter
    }

    /**
     * Uses fixed greys and whites. It does not reload preferences, and the background fields keep
     * black and dark grey until the next setThemeColors.
     */
    private void setThemeOptionsGrey() {
        setupOptions(BACKGROUND1_COLOR, getResources().getColor(R.color.black));
        setupOptions(BACKGROUND2_COLOR, getResources().getColor(R.color.darkgrey));

        setupOptions(HIGHLIGHT_COLOR, Color.WHITE);
        setupOptions(HIGHLIGHT1_COLOR, Color.WHITE);

        setupOptions(GLOW1_COLOR, Color.WHITE);
        setupOptions(GLOW2_COLOR, Color.WHITE);

        setupOptions(SECONDS_COLOR, getResources().getColor(R.color.lightgrey));
        setupOptions(MINUTES_COLOR, getResources().getColor(R.color.lightgrey));
        setupOptions(HOURS_COLOR, getResources().getColor(R.color.lightgrey));

        setupOptions(TEXT_COLOR, Color.WHITE);
        setupOptions(TEXT1_COLOR, Color.WHITE);
        setupOptions(TEXT2_COLOR, Color.WHITE);

        setupOptions(GRAYSCALE_GLOW_COLOR, Color.WHITE);
    }

    /**
     * Reloads preferences first because it needs ambientColor. That colour then drives the
     * highlights, hours and minutes, while the text and the glows stay light grey.
     */
    private void setThemeOptionsGlow() {
        setThemeColors();

        setupOptions(BACKGROUND1_COLOR, getResources().getColor(R.color.black));
        setupOptions(BACKGROUND2_COLOR, getResources().getColor(R.color.darkgrey));

        setupOptions(HIGHLIGHT_COLOR, ambientColor);
        setupOptions(HIGHLIGHT1_COLOR, ambientColor);

        setupOptions(GLOW1_COLOR, getResources().getColor(R.color.lightgrey));
        setupOptions(GLOW2_COLOR, getResources().getColor(R.color.lightgrey));

        setupOptions(SECONDS_COLOR, getResources().getColor(R.color.white));
        setupOptions(MINUTES_COLOR, ambientColor);
        setupOptions(HOURS_COLOR, ambientColor);

        setupOptions(TEXT_COLOR, getResources().getColor(R.color.lightgrey));
        setupOptions(TEXT1_COLOR, getResources().getColor(R.color.lightgrey));
        setupOptions(TEXT2_COLOR, getResources().getColor(R.color.lightgrey));

        setupOptions(GRAYSCALE_GLOW_COLOR, getResources().getColor(R.color.lightgrey));
    }

    /**
     * A halo of 10 at the reference size for the hour, minute and second digits, and 5 for AM/PM.
     * Passing false removes all four.
     */
    private void setGlowPaints(boolean glowing) {
        if (glowing) {
            setPaintGlow(digitalHourPaint, 10);
            setPaintGlow(digitalMinutePaint, 10);
            setPaintGlow(digitalSecondsPaint, 10);
            setPaintGlow(digitalAmPmPaint, 5);
        } else {
            setPaintGlow(digitalHourPaint, 0);
            setPaintGlow(digitalMinutePaint, 0);
            setPaintGlow(digitalSecondsPaint, 0);
            setPaintGlow(digitalAmPmPaint, 0);
        }
    }

    /**
     * Chooses which colour set the paints get. Ambient mode and always-ambient mode share the same
     * table: outline mode gives one flat ambient colour, greyscale mode the grey theme, glow mode
     * the glow theme, and full colour or any other value the user theme. With neither flag set,
     * the user theme always applies.
     */
    public void setAmbientScreenColors() {
        if (sharedPrefs.getBoolean("inAmbientMode", false)) {
            if (sharedPrefs.getInt("screenMode", 0) == OUTLINE_MODE) {
                // setColor runs first, making every text paint and icon filter the ambient colour.
                // The setupOptions calls that follow then swap some of those filters for MULTIPLY
                // ones in the same colour.
                setColor(sharedPrefs.getInt("ambientColorPicker", context.getResources().getColor(R.color.white)));
                setupOptions(SECONDS_COLOR, sharedPrefs.getInt("ambientColorPicker", context.getResources().getColor(R.color.white)));
                setupOptions(GLOW1_COLOR, sharedPrefs.getInt("ambientColorPicker", context.getResources().getColor(R.color.white)));
                setupOptions(GLOW2_COLOR, sharedPrefs.getInt("ambientColorPicker", context.getResources().getColor(R.color.white)));
                setupOptions(TEXT_COLOR, sharedPrefs.getInt("ambientColorPicker", context.getResources().getColor(R.color.white)));
                setupOptions(TEXT1_COLOR, sharedPrefs.getInt("ambientColorPicker", context.getResources().getColor(R.color.white)));
                setupOptions(TEXT2_COLOR, sharedPrefs.getInt("ambientColorPicker", context.getResources().getColor(R.color.white)));
                setupOptions(AMBIENT_COLOR, sharedPrefs.getInt("ambientColorPicker", context.getResources().getColor(R.color.white)));
            } else {
                // Before each theme, resetHandsFilter clears the hand tint that an outline pass
                // may have left behind.
                if (sharedPrefs.getInt("screenMode", 0) == GRAYSCALE_MODE) {
                    resetHandsFilter();
                    setThemeOptionsGrey();
                } else if (sharedPrefs.getInt("screenMode", 0) == GLOW_MODE) {
                    resetHandsFilter();
                    setThemeOptionsGlow();
                } else {
                    resetHandsFilter();
                    setThemeOptions();
                }
            }
        } else {
            if (sharedPrefs.getBoolean("isAlwaysAmbient", false)) {
                if (sharedPrefs.getInt("screenMode", 0) == OUTLINE_MODE) {
                    setColor(sharedPrefs.getInt("ambientColorPicker", context.getResources().getColor(R.color.white)));
                    setupOptions(SECONDS_COLOR, sharedPrefs.getInt("ambientColorPicker", context.getResources().getColor(R.color.white)));
                    setupOptions(GLOW1_COLOR, sharedPrefs.getInt("ambientColorPicker", context.getResources().getColor(R.color.white)));
                    setupOptions(GLOW2_COLOR, sharedPrefs.getInt("ambientColorPicker", context.getResources().getColor(R.color.white)));
                    setupOptions(TEXT_COLOR, sharedPrefs.getInt("ambientColorPicker", context.getResources().getColor(R.color.white)));
                    setupOptions(TEXT1_COLOR, sharedPrefs.getInt("ambientColorPicker", context.getResources().getColor(R.color.white)));
                    setupOptions(TEXT2_COLOR, sharedPrefs.getInt("ambientColorPicker", context.getResources().getColor(R.color.white)));
                    setupOptions(AMBIENT_COLOR, sharedPrefs.getInt("ambientColorPicker", context.getResources().getColor(R.color.white)));
                } else {
                    if (sharedPrefs.getInt("screenMode", 0) == GRAYSCALE_MODE) {
                        resetHandsFilter();
                        setThemeOptionsGrey();
                    } else if (sharedPrefs.getInt("screenMode", 0) == GLOW_MODE) {
                        resetHandsFilter();
                        setThemeOptionsGlow();
                    } else {
                        resetHandsFilter();
                        setThemeOptions();
                    }
                }
            } else {
                resetHandsFilter();
                setThemeOptions();
            }
        }
    }

    /**
     * Uses the neon typeface, which must already be loaded by setupEverything.
     */
    private Paint createTextPaint(int textColor) {
        return createTextPaint(textColor, NEON_TYPEFACE);
    }

    /**
     * The paint is anti-aliased and has the given colour and typeface. Its size stays at the Paint
     * default until resetTextPaint sets it.
     */
    protected Paint createTextPaint(int textColor, Typeface typeface) {
        Paint paint = new Paint();
        paint.setColor(textColor);
        paint.setTypeface(typeface);
        paint.setAntiAlias(true);
        return paint;
    }

    /**
     * Sizes are given for a 300 px face and scaled by resetTextPaint; the date's 20 becomes 30 on
     * a 450 px face. This must follow scaleAllImages, because the scaling uses screenWidth, which
     * is 0 before that. The complication text paints are not sized here; drawThirdPartyComp sizes
     * them before each use.
     */
    public void setPaintTextSizes() {
        isRound = true;

        resetTextPaint(datePaint, 20);

        resetTextPaint(digitalSecondsPaint, 14);
        resetTextPaint(digitalAmPmPaint, 12);

        resetTextPaint(watchBatteryTextPaint, 15);
        resetTextPaint(phoneBatteryTextPaint, 15);
        resetTextPaint(weatherTextPaint, 22);
        resetTextPaint(stepTextPaint, 20);
    }

    /**
     * Restores a paint to its base size for the current face, for example 16 × 400 / 300 ≈ 21.3
     * px. resizePaintTextSize only shrinks, so fitting must always start from this size.
     */
    private synchronized void resetTextPaint(Paint paint, int textSize) {
        paint.setTextSize(textSize * (screenWidth / 300f));
    }


    /**
     * Gives every text paint one flat colour and makes the icon paints draw solid silhouettes in
     * that colour through SRC_ATOP. Because each complication's three array entries are one
     * object, each loop step sets the same paint three times.
     */
    public void setColor(int setColor) {
        for (int i = 0; i < COMPLICATION_IDS.length; i++) {
            compRangePaintArray.get(compIdArray.get(i)).setColor(setColor);
            compShortTextPaintArray.get(compIdArray.get(i)).setColor(setColor);
            compLongTextPaintArray.get(compIdArray.get(i)).setColor(setColor);
        }
        digitalHourPaint.setColor(setColor);
        digitalMinutePaint.setColor(setColor);
        digitalAmPmPaint.setColor(setColor);
        digitalSecondsPaint.setColor(setColor);

        datePaint.setColor(setColor);
        date2Paint.setColor(setColor);

        batteryPercentPaint.setColor(setColor);
        watchBatteryTextPaint.setColor(setColor);
        phoneBatteryTextPaint.setColor(setColor);
        weatherTextPaint.setColor(setColor);
        stepTextPaint.setColor(setColor);

        // One filter object is shared by all four icon paints until setupOptions replaces some of
        // them.
        PorterDuffColorFilter porterDuffColorFilter = new PorterDuffColorFilter(setColor, PorterDuff.Mode.SRC_ATOP);
        digitalBitmapPaint.setColorFilter(porterDuffColorFilter);
        watchBitmapPaint.setColorFilter(porterDuffColorFilter);
        phoneBitmapPaint.setColorFilter(porterDuffColorFilter);
        weatherBitmapPaint.setColorFilter(porterDuffColorFilter);

    }

    /**
     * Pads to two digits, so 7 gives "07". The digital readout then reads each character back as a
     * digit index.
     */
    private String formatTwoDigitNumber(int hour) {
        return String.format("%02d", hour);
    }

    /**
     * Calendar.AM_PM is Calendar.AM (0) before noon and Calendar.PM (1) after it.
     */
    private String getAmPmString(int amPm) {
        return amPm == Calendar.AM ? digital_mAmString : digital_mPmString;
    }

    /**
     * Lays out the face for the current screenSize and loads every scaled bitmap. drawClock stays
     * false until the end, so a frame drawn meanwhile shows only the placeholder circle. The steps
     * run in order: centre and scale, layout arrays, glow state, colours, frame image, layer
     * bitmaps, icons, weather, mask. On a 400 px face the digital readout centres at (200, 208),
     * the watch slot at x ≈ 150.7 and the phone slot at x ≈ 249.3, both at y ≈ 67.8.
     */
    @SuppressWarnings("SuspiciousNameCombination")
    public void scaleAllImages() {
        drawClock = false;
        screenWidth = screenSize;
        screenHeight = screenSize;

        mCenterX = screenWidth / 2f;
        mCenterY = screenHeight / 2f;

        // Must run before any scaleImage call, because it sets the scale they multiply by.
        setImageScale(context.getResources(), R.drawable.watch_bg_mask);

        compXCenterArray = new SparseArray<>(COMPLICATION_IDS.length);
        compYCenterArray = new SparseArray<>(COMPLICATION_IDS.length);
        compWidthArray = new SparseArray<>(COMPLICATION_IDS.length);
        compHeightArray = new SparseArray<>(COMPLICATION_IDS.length);

        //Glow Vars
        glowValueArray = new SparseArray<>(GLOW_IDS.length);
        // The glow state is reset each time the layout is rebuilt.
        lowValueArray = new SparseArray<>(GLOW_IDS.length);
        highValueArray = new SparseArray<>(GLOW_IDS.length);
        glowAlphaArray = new SparseArray<Integer>(GLOW_IDS.length);

        increaseGlowArray = new SparseArray<>(GLOW_IDS.length);
        // Both glows start at radius 10, decreasing, with turnaround points 1 and 15 and full
        // alpha.
        glowValueArray.put(GLOW_RING, defaultGlow);
        glowValueArray.put(GLOW_TIME, defaultGlow);
        lowValueArray.put(GLOW_RING, minGlow);
        lowValueArray.put(GLOW_TIME, minGlow);
        highValueArray.put(GLOW_RING, maxGlow);
        highValueArray.put(GLOW_TIME, maxGlow);
        glowAlphaArray.put(GLOW_RING, DIGITAL_NORMAL_ALPHA);
        glowAlphaArray.put(GLOW_TIME, DIGITAL_NORMAL_ALPHA);
        increaseGlowArray.put(GLOW_RING, false);
        increaseGlowArray.put(GLOW_TIME, false);

        // Keys 0 to 9 hold the digits and key 10 holds the colon, hence 11 entries.
        numbersTopArray = new SparseArray<>(11);
        numbersColorArray = new SparseArray<>(11);
        numbersShapeArray = new SparseArray<>(11);

        // The watch and phone slots sit symmetrically about the centre; their fractions add up to
        // 1.
        compXCenterArray.put(COMPLICATION_DIGITAL, screenWidth * 0.5f);
        compXCenterArray.put(COMPLICATION_DATE, screenWidth * 0.5f);
        compXCenterArray.put(COMPLICATION_WATCH, screenWidth * 0.37668666f);
        compXCenterArray.put(COMPLICATION_PHONE, screenWidth * 0.62331337f);
        compXCenterArray.put(COMPLICATION_WEATHER, screenWidth * 0.5f);
        compXCenterArray.put(COMPLICATION_STEP, screenWidth * 0.5f);

        compYCenterArray.put(COMPLICATION_DIGITAL, screenHeight * 0.52f);
        compYCenterArray.put(COMPLICATION_DATE, screenHeight * 0.2886057f);
        compYCenterArray.put(COMPLICATION_WATCH, screenHeight * 0.1694153f);
        compYCenterArray.put(COMPLICATION_PHONE, screenHeight * 0.1694153f);
        compYCenterArray.put(COMPLICATION_WEATHER, screenHeight * 0.8590705f);
        compYCenterArray.put(COMPLICATION_STEP, screenHeight * 0.7458771f);

        compWidthArray.put(COMPLICATION_DIGITAL, screenWidth * 0.9047976f);
        compWidthArray.put(COMPLICATION_DATE, screenWidth * 0.7338831f);
        compWidthArray.put(COMPLICATION_WATCH, screenWidth * 0.1934033f);
        compWidthArray.put(COMPLICATION_PHONE, screenWidth * 0.1934033f);
        compWidthArray.put(COMPLICATION_WEATHER, screenWidth * 0.5022489f);
        compWidthArray.put(COMPLICATION_STEP, screenWidth * 0.7338831f);

        compHeightArray.put(COMPLICATION_DIGITAL, screenHeight * 0.1844078f);
        compHeightArray.put(COMPLICATION_DATE, screenHeight * 0.05922039f);
        compHeightArray.put(COMPLICATION_WATCH, screenHeight * 0.07196402f);
        compHeightArray.put(COMPLICATION_PHONE, screenHeight * 0.07196402f);
        compHeightArray.put(COMPLICATION_WEATHER, screenHeight * 0.07196402f);
        compHeightArray.put(COMPLICATION_STEP, screenHeight * 0.05922039f);

        // Theme colours are applied first, and setAmbientScreenColors then overrides them when
        // ambient or always-ambient is active.
        setThemeOptions();
        setAmbientScreenColors();

        // The watch frame image is needed only for widget output and for live-wallpaper drawing.
        if (isWidget) {
            setupWidgetImage(sharedPrefs.getInt("widgetImage", 0));
        }

        // setImageScale recycled its decoded mask, which was held in this field, so the field is
        // given a new bitmap here before any frame uses it.
        backgroundBitmap = scaleImage(BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_bg_background), screenWidth, false);

        // Each ring and digit has three layers: art drawn as is, a colour layer tinted by a
        // filter, and an alpha-only shape used for glows and ambient outlines.
        outerRingTopBitmap = scaleImage(BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_bg_ring_top), screenWidth, false);
        outerRingColorBitmap = scaleImage(BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_bg_ring_color), screenWidth, false);
        // extractAlpha gives an ALPHA_8 bitmap, and Canvas draws such bitmaps in the paint's
        // colour. That is how a single shape takes the ambient colour or a glow halo from
        // whichever paint draws it.
        outerRingShapeBitmap = scaleImage(BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_bg_ring_shape).extractAlpha(), screenWidth, false);

        compLargeBitmap = scaleImage(BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_comp_large), screenWidth, false);
        compLargeAmbientBitmap = scaleImage(BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_comp_large_ambient), screenWidth, false);
        compSmallBitmap = scaleImage(BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_comp_small), screenWidth, false);
        compSmallAmbientBitmap = scaleImage(BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_comp_small_ambient), screenWidth, false);

        // Every digit is loaded in all three layers, because the digital readout draws all three
        // for each visible digit.
        numbersTopArray.put(0, scaleImage(BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_numbers_0), screenWidth, false));
        numbersColorArray.put(0, scaleImage(BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_numbers_0_color), screenWidth, false));
        numbersShapeArray.put(0, scaleImage(BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_numbers_0_shape).extractAlpha(), screenWidth, false));
        numbersTopArray.put(1, scaleImage(BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_numbers_1), screenWidth, false));
        numbersColorArray.put(1, scaleImage(BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_numbers_1_color), screenWidth, false));
        numbersShapeArray.put(1, scaleImage(BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_numbers_1_shape).extractAlpha(), screenWidth, false));
        numbersTopArray.put(2, scaleImage(BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_numbers_2), screenWidth, false));
        numbersColorArray.put(2, scaleImage(BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_numbers_2_color), screenWidth, false));
        numbersShapeArray.put(2, scaleImage(BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_numbers_2_shape).extractAlpha(), screenWidth, false));
        numbersTopArray.put(3, scaleImage(BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_numbers_3), screenWidth, false));
        numbersColorArray.put(3, scaleImage(BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_numbers_3_color), screenWidth, false));
        numbersShapeArray.put(3, scaleImage(BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_numbers_3_shape).extractAlpha(), screenWidth, false));
        numbersTopArray.put(4, scaleImage(BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_numbers_4), screenWidth, false));
        numbersColorArray.put(4, scaleImage(BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_numbers_4_color), screenWidth, false));
        numbersShapeArray.put(4, scaleImage(BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_numbers_4_shape).extractAlpha(), screenWidth, false));
        numbersTopArray.put(5, scaleImage(BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_numbers_5), screenWidth, false));
        numbersColorArray.put(5, scaleImage(BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_numbers_5_color), screenWidth, false));
        numbersShapeArray.put(5, scaleImage(BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_numbers_5_shape).extractAlpha(), screenWidth, false));
        numbersTopArray.put(6, scaleImage(BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_numbers_6), screenWidth, false));
        numbersColorArray.put(6, scaleImage(BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_numbers_6_color), screenWidth, false));
        numbersShapeArray.put(6, scaleImage(BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_numbers_6_shape).extractAlpha(), screenWidth, false));
        numbersTopArray.put(7, scaleImage(BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_numbers_7), screenWidth, false));
        numbersColorArray.put(7, scaleImage(BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_numbers_7_color), screenWidth, false));
        numbersShapeArray.put(7, scaleImage(BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_numbers_7_shape).extractAlpha(), screenWidth, false));
        numbersTopArray.put(8, scaleImage(BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_numbers_8), screenWidth, false));
        numbersColorArray.put(8, scaleImage(BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_numbers_8_color), screenWidth, false));
        numbersShapeArray.put(8, scaleImage(BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_numbers_8_shape).extractAlpha(), screenWidth, false));
        numbersTopArray.put(9, scaleImage(BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_numbers_9), screenWidth, false));
        numbersColorArray.put(9, scaleImage(BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_numbers_9_color), screenWidth, false));
        numbersShapeArray.put(9, scaleImage(BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_numbers_9_shape).extractAlpha(), screenWidth, false));
        // Key 10 holds the colon in the same three layers.
        numbersTopArray.put(10, scaleImage(BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_numbers_colon), screenWidth, false));
        numbersColorArray.put(10, scaleImage(BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_numbers_colon_color), screenWidth, false));
        numbersShapeArray.put(10, scaleImage(BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_numbers_colon_shape).extractAlpha(), screenWidth, false));

        // Icons are fitted into a square the height of their complication: a 0.072-of-screen
        // square, about 29 px on a 400 px face.
        watchIconBitmap = scaleBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.watch_ic_watch),
                compHeightArray.get(COMPLICATION_WATCH), true);

        phoneIconBitmap = scaleBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.watch_ic_phone),
                compHeightArray.get(COMPLICATION_PHONE), true);

        stepCounterBitmap = scaleBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_ic_step_counter),
                compHeightArray.get(COMPLICATION_STEP), true);

        // Loads the weather icon and temperature. It needs compHeightArray, so it must come after
        // the layout arrays above.
        setWeather();

        // The mask bitmap is decoded again here because the copy in setImageScale was recycled.
        canvasMaskBitmap = scaleImage(BitmapFactory.decodeResource(context.getResources(), R.drawable.watch_bg_mask), screenWidth, false);

        drawClock = true;
    }

    /**
     * Returns a random radius between minGlow and maxGlow − 1 (1 to 14) that is at least oldNum
     * when increasing and at most oldNum otherwise. It retries until one qualifies, so oldNum must
     * lie within 1 to 14 for an increasing request; animateGlow passes low points, which stay in
     * that range.
     */
    private int getNewGlow(boolean increase, int oldNum) {
        int newNum = random.nextInt((maxGlow - minGlow)) + minGlow;
        if (increase) {
            while (newNum < oldNum) {
                newNum = random.nextInt((maxGlow - minGlow)) + minGlow;
            }
        } else {
            while (newNum > oldNum) {
                newNum = random.nextInt((maxGlow - minGlow)) + minGlow;
            }
        }
        return newNum;
    }

    private void setImageScale(Resources resources, int resource) {
        Log.d(TAG, "setImageScale()");
        // The mask is decoded only to read its width. A 400 px mask on a 300 px face gives a scale
        // of 0.75.
        backgroundBitmap = BitmapFactory.decodeResource(resources, resource);
        scale = (float) screenWidth / backgroundBitmap.getWidth();
        recycleBitmap(backgroundBitmap);
    }

    /**
     * With keepSize false, the image is always scaled by the field scale. With keepSize true, only
     * images wider than resize + 1 px are scaled, and others come back unchanged. Sizes are
     * truncated: 401 px at 0.75 gives 300 px.
     */
    private Bitmap scaleImage(Bitmap image, int resize, boolean keepSize) {
        if (keepSize) {
            if (image.getWidth() > resize + 1) {
                return Bitmap.createScaledBitmap(
                        image,
                        (int) (image.getWidth() * scale),
                        (int) (image.getHeight() * scale),
                        true);
            }
        } else {
            return Bitmap.createScaledBitmap(
                    image,
                    (int) (image.getWidth() * scale),
                    (int) (image.getHeight() * scale),
                    true);
        }
        return image;
    }

    /**
     * Frees the main bitmaps, rebuilds everything synchronously in widget mode (which loads the
     * frame image), then switches the output to live wallpaper. Clearing tempDate makes the next
     * frame re-fit the date text.
     */
    public void resetEverything() {
        recycleAllBitmaps();
        setWidget(true);
        createWatchWidget();
        setWidget(false);
        setLiveWallpaper(true);

        tempDate = "";
        tempStep = "";
    }

    /**
     * Draws the latest face with the watch frame over it onto a wallpaper canvas. Horizontally it
     * centres on the canvas, unless "wallpaperSize" is 0, in which case it uses the caller's x.
     * emptyWatch must already be loaded.
     */
    public void setLiveWallpaper(Canvas backgroundCanvas, float wallpaperCenterX) {
        if (backgroundCanvas != null) {
            try {
                float xOffset;
                float yOffset;

                // Any value other than 0, including the default 1, centres the face horizontally.
                if (sharedPrefs.getInt("wallpaperSize", 1) != 0) {
                    xOffset = backgroundCanvas.getWidth() / 2;
                } else {
                    xOffset = wallpaperCenterX;
                }
                // The vertical centre depends on placement. Placement 2 (the default) puts the
                // frame's top 2.5% below the canvas top. Placement 3 puts the frame's centre at
                // 66% less half its height. Any other value ends the frame 14% above the bottom.
                // On a 2000 px canvas with a 600 px frame these give 350, 1020 and 1420.
                if (sharedPrefs.getInt("wallpaperPlacement", 2) == 2) {
                    yOffset = backgroundCanvas.getHeight() * 0.025f + emptyWatch.getHeight() / 2;
                } else if (sharedPrefs.getInt("wallpaperPlacement", 2) == 3) {
                    yOffset = backgroundCanvas.getHeight() * 0.66f - (emptyWatch.getHeight() / 2);
                } else {
                    yOffset = (backgroundCanvas.getHeight() - backgroundCanvas.getHeight() * 0.14f) - (emptyWatch.getHeight() / 2);
                }

                // The face is drawn first and the frame over it, so the frame's opaque parts cover
                // the face's edges.
                backgroundCanvas.drawBitmap(palletBitmap, xOffset - (palletBitmap.getWidth() / 2),
                        yOffset - (palletBitmap.getHeight() / 2), backgroundPaint);
                backgroundCanvas.drawBitmap(emptyWatch, xOffset - (emptyWatch.getWidth() / 2),
                        yOffset - (emptyWatch.getHeight() / 2), backgroundPaint);

            } catch (OutOfMemoryError o) {
                // On running out of memory it frees the bitmaps and rebuilds them in widget mode,
                // ending in live-wallpaper mode. Nothing is drawn to the wallpaper in this call.
                o.printStackTrace();
                recycleAllBitmaps();
                setWidget(true);
                createWatchWidget();
                setWidget(false);
                setLiveWallpaper(true);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Takes the smaller side of the display. If that side exceeds the widget width the bitmap is
     * returned as is; otherwise it is scaled to a square of that side. Screen 1080×1920 with a
     * 1400 px widget gives 1080×1080. Returns null on failure.
     */
    public Bitmap getWidgetBitmap() {
        // The display size is read on every call, so rotation or resizing is picked up.
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int displayWidth = size.x;
        int displayHeight = size.y;
        // widgetBitmap is square, so its width stands for both sides. It comes from the most
        // recent widget onDraw.
        int finalCompressSize = widgetBitmap.getWidth();

        // The test is strictly greater, so a display side equal to the widget width still goes
        // through createScaledBitmap.
        if (smaller(displayWidth, displayHeight) > finalCompressSize) {
            return widgetBitmap;
        } else {
            try {
                return Bitmap.createScaledBitmap(widgetBitmap, smaller(displayWidth, displayHeight), smaller(displayWidth, displayHeight), true);
            } catch (OutOfMemoryError o) {
                o.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }
    }

    /**
     * Loads one of eight watch-frame images by index 0 to 7 at 1.48 times screenSize, so on a 300
     * px face the target is 444. The widget canvas is only 1.4 times the face, 420 px here.
     */
    public void setupWidgetImage(int imageType) {
        switch (imageType) {
            case 0:
                emptyWatch = Utils.getBitmapFromResource(getResources(), R.drawable.widget_huawei, screenSize * 1.48f);
                break;
            case 1:
                emptyWatch = Utils.getBitmapFromResource(getResources(), R.drawable.widget_diesel, screenSize * 1.48f);
                break;
            case 2:
                emptyWatch = Utils.getBitmapFromResource(getResources(), R.drawable.widget_armani_2, screenSize * 1.48f);
                break;
            case 3:
                emptyWatch = Utils.getBitmapFromResource(getResources(), R.drawable.widget_armani_1, screenSize * 1.48f);
                break;
            case 4:
                emptyWatch = Utils.getBitmapFromResource(getResources(), R.drawable.widget_grayson, screenSize * 1.48f);
                break;
            case 5:
                emptyWatch = Utils.getBitmapFromResource(getResources(), R.drawable.widget_sophie, screenSize * 1.48f);
                break;
            case 6:
                emptyWatch = Utils.getBitmapFromResource(getResources(), R.drawable.widget_mavado, screenSize * 1.48f);
                break;
            case 7:
                emptyWatch = Utils.getBitmapFromResource(getResources(), R.drawable.widget_huawei_2, screenSize * 1.48f);
                break;
            // Any other index leaves the previously loaded frame in place.
            default:
                break;
        }
    }

    /**
     * Returns the smaller value; on a tie it returns a.
     */
    private int smaller(int a, int b) {
        if (a > b) {
            return b;
        }
        return a;
    }

    /**
     * Returns null when scaling fails, so callers must check.
     */
    private Bitmap resizeBitmap(Bitmap oldImage, int width, int height) {
        try {
            return Bitmap.createScaledBitmap(oldImage, width, height, true);
        } catch (OutOfMemoryError o) {
            o.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Draws 12 hour ticks from an inner radius out to the face edge. The inner radius is 50 px
     * inside the edge above 300 px and 10 px inside at or below it.
     */
    private void drawTicks(Canvas canvas) {
        float innerTickRadius;
        if (screenSize > 300) {
            innerTickRadius = mCenterX - 50;
        } else {
            innerTickRadius = mCenterX - 10;
        }

        float outerTickRadius = mCenterX;

        // Angles step by 30°, starting at 12 o'clock and going clockwise. x uses sin and y uses
        // −cos because canvas y grows downwards, so i = 3 gives (+r, 0), the 3 o'clock position.
        for (int i = 0; i < 12; i++) {
            float angle = (float) (i * Math.PI * 2 / 12d);
            float innerX = (float) Math.sin(angle) * innerTickRadius;
            float innerY = (float) -Math.cos(angle) * innerTickRadius;

            float outerX = (float) Math.sin(angle) * outerTickRadius;
            float outerY = (float) -Math.cos(angle) * outerTickRadius;

            canvas.drawLine(mCenterX + innerX, mCenterY + innerY, mCenterX + outerX,
                    mCenterY + outerY, tickPaint);
        }
    }

    /**
     * Cycles through 0, 1, 2, 3, 4, 0: inputs up to 3 advance by one and anything above 3 wraps to
     * 0.
     */
    private int updateLongTextRefresh(int currentNum) {
        if (currentNum <= 3) {
            return (currentNum + 1);
        }
        return 0;
    }

    /**
     * Draws one frame into palletBitmap and delivers it. Widget frames also refresh the weather,
     * frame image, colours and zones, because widgets have no refresh loop. The mask is applied
     * every frame, after the face.
     */
    public void onDraw() {
        if (Log.isLoggable(TAG, Log.VERBOSE)) {
            Log.v(TAG, "onDraw");
        }

        if (isWidget) {
            // setWeather switches drawClock off and back on, so the drawClock check below still
            // sees true.
            setWeather();
            setupWidgetImage(sharedPrefs.getInt("widgetImage", 0));
            setAmbientScreenColors();
            setTimeZones();
        }

        if (drawClock) {
            setTime();
            if (isWatchfaceReady) {
                drawBackground(canvas);
            }
        } else {
            // A placeholder circle in backgroundPaint covers the canvas while bitmaps are being
            // rebuilt.
            canvas.drawCircle(canvas.getWidth() / 2, canvas.getHeight() / 2, canvas.getWidth() / 2, backgroundPaint);
        }


        //Mask the canvas to take out the outer edge
        try {
            // If canvasMaskBitmap is still null because scaleAllImages has not loaded it, the
            // exception is logged and that frame stays unmasked.
            canvas.drawBitmap(canvasMaskBitmap, 0, 0, canvasMaskPaint);
        } catch (NullPointerException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (isWidget) {
            // A new 1.4 × screenSize canvas is built each frame. The face is centred on it with
            // the frame over it; a 300 px face sits 60 px in from each edge of 420.
            widgetBitmap = Bitmap.createBitmap((int) (screenSize * 1.4), (int) (screenSize * 1.4), Bitmap.Config.ARGB_8888);
            Canvas widgetCanvas = new Canvas(widgetBitmap);
            widgetCanvas.drawBitmap(palletBitmap, (widgetCanvas.getWidth() / 2) - (palletBitmap.getWidth() / 2), (widgetCanvas.getHeight() / 2) - (palletBitmap.getHeight() / 2), backgroundPaint);
            widgetCanvas.drawBitmap(emptyWatch, (widgetCanvas.getWidth() / 2) - (emptyWatch.getWidth() / 2), (widgetCanvas.getHeight() / 2) - (emptyWatch.getHeight() / 2), backgroundPaint);
        } else {
            // Live-wallpaper output comes from setLiveWallpaper(Canvas, float) instead, so the
            // ImageView is skipped then.
            if (!isLiveWallpaper && imageView != null) {
                imageView.setImageBitmap(palletBitmap);
            }
        }
    }

    /**
     * The outline face is chosen only in outline mode, while either ambient or always-ambient is
     * set; every other case draws the full-colour face. drawAmbient is set here first, because the
     * complication methods read it in the same frame.
     */
    private void drawBackground(Canvas canvas) {
        if (sharedPrefs.getBoolean("inAmbientMode", false)) {
            if (sharedPrefs.getInt("screenMode", 0) == OUTLINE_MODE) {
                drawAmbient = true;
                backgroundAmbient(canvas);
            } else {
                drawAmbient = false;
                backgroundNonAmbient(canvas);
            }
        } else if (sharedPrefs.getBoolean("isAlwaysAmbient", false)) {
            if (sharedPrefs.getInt("screenMode", 0) == OUTLINE_MODE) {
                drawAmbient = true;
                backgroundAmbient(canvas);
            } else {
                drawAmbient = false;
                backgroundNonAmbient(canvas);
            }
        } else {
            drawAmbient = false;
            backgroundNonAmbient(canvas);
        }
    }

    /**
     * Black background, the complications, then the ring shape tinted in the ambient colour.
     * Because the shape is alpha-only, only the ring's outline colour shows.
     */
    private void backgroundAmbient(Canvas canvas) {
        canvas.drawColor(Color.BLACK);

        if (drawComps()) {
            drawDigital(canvas);
        }
        // Drawn after the complications so the ring sits above them.
        canvas.drawBitmap(outerRingShapeBitmap, mCenterX - (outerRingShapeBitmap.getWidth() / 2),
                mCenterY - (outerRingShapeBitmap.getHeight() / 2), ambientColorTintPaint);

    }

    /**
     * Layer order matters: background art, optional gradient circle, complications, then the
     * ring's colour layer, its top art, and finally its glow halo. Each later layer covers the
     * earlier ones.
     */
    private void backgroundNonAmbient(Canvas canvas) {
        canvas.drawBitmap(backgroundBitmap, mCenterX - (backgroundBitmap.getWidth() / 2),
                mCenterY - (backgroundBitmap.getHeight() / 2), backgroundBitmapPaint);

        // The gradient circle fills the face over the background art, at the 150 alpha set by
        // setBackgroundGradient.
        if (sharedPrefs.getBoolean("isBackgroundSwitch", true)) {
            canvas.drawCircle(mCenterX, mCenterY, canvas.getWidth() / 2, backgroundColorTintPaint);
        }

        if (drawComps()) {
            drawDigital(canvas);
        }

        // The glow radius is advanced before the ring is drawn, so the halo uses this frame's
        // value.
        if (sharedPrefs.getBoolean("isGlowSwitch", true)) {
            animateGlow(sharedPrefs.getInt("animationSpeed", 2), GLOW_RING);
        }
        // The ring's colour layer takes the highlight tint.
        canvas.drawBitmap(outerRingColorBitmap, mCenterX - (outerRingColorBitmap.getWidth() / 2),
                mCenterY - (outerRingColorBitmap.getHeight() / 2), colorHighlightTintBitmapPaint);

        canvas.drawBitmap(outerRingTopBitmap, mCenterX - (outerRingTopBitmap.getWidth() / 2),
                mCenterY - (outerRingTopBitmap.getHeight() / 2), backgroundBitmapPaint);

        // The halo is drawn last with the OUTER-blur paint, so it glows around the ring without
        // covering it.
        if (sharedPrefs.getBoolean("isGlowSwitch", true)) {
            canvas.drawBitmap(outerRingShapeBitmap, mCenterX - (outerRingShapeBitmap.getWidth() / 2),
                    mCenterY - (outerRingShapeBitmap.getHeight() / 2), colorHighlightGlowBitmapPaint);
        }
    }

    /**
     * Moves one glow's radius by speed per frame, turning at random low and high points with a new
     * random alpha at each turn. It runs only when "isAnimated" is set, outside ambient mode and
     * outside widget mode. With speed 2 from 10 decreasing: 8, 6, 4, 2, 0; at 0 it turns, clamps
     * to 1 and picks a new low of at most the high, then climbs 3, 5 and onwards.
     */
    private void animateGlow(int speed, int glowID) {
        if (sharedPrefs.getBoolean("isAnimated", false) && !sharedPrefs.getBoolean("inAmbientMode", false) && !isWidget) {
            // Rising: a new high is picked from the current low upwards, so the next fall has room
            // to drop.
            if (increaseGlowArray.get(glowID)) {
                glowValueArray.put(glowID, glowValueArray.get(glowID) + speed);
                if (glowValueArray.get(glowID) >= highValueArray.get(glowID)) {
                    increaseGlowArray.put(glowID, false);
                    highValueArray.put(glowID, getNewGlow(true, lowValueArray.get(glowID)));
                    glowAlphaArray.put(glowID, (random.nextInt((maxAlpha - minAlpha)) + minAlpha));
                }
            } else {
                // Falling: the new low is at most the current high, so the next rise can reach it.
                glowValueArray.put(glowID, glowValueArray.get(glowID) - speed);
                if (glowValueArray.get(glowID) <= lowValueArray.get(glowID)) {
                    increaseGlowArray.put(glowID, true);
                    // The clamp keeps the radius at 1 or more, because setPaintGlow removes the
                    // glow entirely at 0.
                    if (glowValueArray.get(glowID) <= 0) {
                        glowValueArray.put(glowID, 1);
                    }
                    lowValueArray.put(glowID, getNewGlow(false, highValueArray.get(glowID)));
                    glowAlphaArray.put(glowID, (random.nextInt((maxAlpha - minAlpha)) + minAlpha));
                }
            }

            // The ring glow drives one paint. The time glow drives the hour, minute and colon
            // halos together, so all four digits and the colon pulse in step.
            switch (glowID) {
                case GLOW_RING:
                    setPaintGlow(colorHighlightGlowBitmapPaint, glowValueArray.get(glowID));
                    colorHighlightGlowBitmapPaint.setAlpha(glowAlphaArray.get(glowID));
                    break;
                case GLOW_TIME:
                    setPaintGlow(digitalHourGlowPaint, glowValueArray.get(glowID));
                    digitalHourGlowPaint.setAlpha(glowAlphaArray.get(glowID));
                    setPaintGlow(digitalMinuteGlowPaint, glowValueArray.get(glowID));
                    digitalMinuteGlowPaint.setAlpha(glowAlphaArray.get(glowID));
                    setPaintGlow(colorHighlight1GlowBitmapPaint, glowValueArray.get(glowID));
                    colorHighlight1GlowBitmapPaint.setAlpha(glowAlphaArray.get(glowID));
                    break;
            }
        }

    }

    /**
     * Loads a third-party complication icon from app storage. The name is the preference-name
     * prefix, an underscore, the constant's name, then "_icon.png". Returns null if the id is not
     * one of the six or the file is missing or cannot be decoded.
     */
    private Bitmap getIcon(int type) {
        File iconFile = new File(Environment.getDataDirectory() + "/data/" + context.getPackageName() + "/icons/");
        // Splitting on "_" and taking element 0 keeps only the text before the first underscore.
        String[] pref_directory_array = SHARED_PREF_NAME.split("_");

        switch (type) {
            case COMPLICATION_DIGITAL:
                iconFile = new File(iconFile + "/" + pref_directory_array[0] + "_" + "COMPLICATION_DIGITAL" + "_icon.png");
                break;
            case COMPLICATION_DATE:
                iconFile = new File(iconFile + "/" + pref_directory_array[0] + "_" + "COMPLICATION_DATE" + "_icon.png");
                break;
            case COMPLICATION_WATCH:
                iconFile = new File(iconFile + "/" + pref_directory_array[0] + "_" + "COMPLICATION_WATCH" + "_icon.png");
                break;
            case COMPLICATION_PHONE:
                iconFile = new File(iconFile + "/" + pref_directory_array[0] + "_" + "COMPLICATION_PHONE" + "_icon.png");
                break;
            case COMPLICATION_WEATHER:
                iconFile = new File(iconFile + "/" + pref_directory_array[0] + "_" + "COMPLICATION_WEATHER" + "_icon.png");
                break;
            case COMPLICATION_STEP:
                iconFile = new File(iconFile + "/" + pref_directory_array[0] + "_" + "COMPLICATION_STEP" + "_icon.png");
                break;
            default:
                // A null file makes getAbsolutePath throw; the catch below turns that into a null
                // result.
                iconFile = null;
                break;
        }

        Bitmap icon = null;
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            // BitmapFactory.decodeFile returns null when the file is missing or not an image.
            icon = BitmapFactory.decodeFile(iconFile.getAbsolutePath(), options);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return icon;
    }

    /**
     * Fits the image inside a square of side toScale and keeps its aspect ratio, enlarging when
     * needed. A 200×100 image with toScale 50 becomes 50×25, and so does a 20×10 image. keepSize
     * is passed as the bilinear-filter flag. A null image makes the method return null.
     */
    public Bitmap scaleBitmap(Bitmap image, float toScale, boolean keepSize) {
        try {
            float dx = image.getWidth(), dy = image.getHeight();
            // The smaller ratio is used so the longer side lands exactly on toScale.
            float scale = Math.min(toScale / dx, toScale / dy);

            dx = image.getWidth() * scale;
            dy = image.getHeight() * scale;
            // Rounding rather than truncating keeps a computed 24.6 px side at 25 px.
            return Bitmap.createScaledBitmap(image, Math.round(dx), Math.round(dy), keepSize);
        } catch (NullPointerException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return image;
    }

    /**
     * Returns a window of at most maxLength characters starting at startChar, clipped at the end.
     * For "HELLO WORLD" with start 8 and max 5 it returns "RLD". Text no longer than maxLength, or
     * a start beyond the end, returns the whole string.
     */
    private String getTickerText(String ticker, int startChar, int maxLength) {
        if (ticker.length() > maxLength) {
            try {
                int tickerLength = ticker.length();
                int endChar = maxLength + startChar;
                return ticker.substring(startChar, endChar < tickerLength ? endChar : tickerLength);
            } catch (ArrayIndexOutOfBoundsException e) {
                e.printStackTrace();
                return ticker;
            } catch (StringIndexOutOfBoundsException e) {
                e.printStackTrace();
                return ticker;
            } catch (Exception e) {
                e.printStackTrace();
                return ticker;
            }
        }
        return ticker;
    }

    /**
     * Advances the ticker start by one only when singleBounceNum is 0, wrapping after the last
     * index: for a 5-character ticker, 3 becomes 4 and 4 becomes 0.
     */
    private int setStartCharacter(String ticker, int curStartChar, int singleBounceNum) {
        if (singleBounceNum == 0) {
            if (curStartChar < (ticker.length() - 1)) {
                return (curStartChar + 1);
            }
            return 0;
        }
        return curStartChar;
    }

    /**
     * Shrinks the paint one pixel at a time until the text fits, then returns the new size and
     * leaves it set on the paint. It never grows the text, so callers call resetTextPaint first.
     * An empty string measures 0 and leaves the size unchanged.
     */
    private float resizePaintTextSize(String drawString, float widthAvailable, Paint paint) {
        float textSize = paint.getTextSize();
        boolean done = false;
        while (!done) {
            if (paint.measureText(drawString) > widthAvailable) {
                textSize--;
                paint.setTextSize(textSize);
            } else {
                done = true;
            }
        }
        return textSize;
    }

    /**
     * Draws the plate behind a complication: small plates for date and step, large plates for
     * watch and weather. In outline mode the ambient variant is drawn with the ambient tint. The
     * phone and digital ids have no plate here, and drawDigital draws the single shared
     * watch/phone plate.
     */
    private void drawCompBackground(Canvas canvas, int id, float xPos, float yPos) {
        switch (id) {
            case COMPLICATION_DATE:
                if (drawAmbient) {
                    canvas.drawBitmap(compSmallAmbientBitmap, xPos - (compSmallAmbientBitmap.getWidth() / 2), yPos - (compSmallAmbientBitmap.getHeight() / 2), ambientColorTintPaint);
                } else {
                    canvas.drawBitmap(compSmallBitmap, xPos - (compSmallBitmap.getWidth() / 2), yPos - (compSmallBitmap.getHeight() / 2), backgroundBitmapPaint);
                }
                break;
            case COMPLICATION_WATCH:
                if (drawAmbient) {
                    canvas.drawBitmap(compLargeAmbientBitmap, xPos - (compLargeAmbientBitmap.getWidth() / 2), yPos - (compLargeAmbientBitmap.getHeight() / 2), ambientColorTintPaint);
                } else {
                    canvas.drawBitmap(compLargeBitmap, xPos - (compLargeBitmap.getWidth() / 2), yPos - (compLargeBitmap.getHeight() / 2), backgroundBitmapPaint);
                }
                break;
            case COMPLICATION_WEATHER:
                if (drawAmbient) {
                    canvas.drawBitmap(compLargeAmbientBitmap, xPos - (compLargeAmbientBitmap.getWidth() / 2), yPos - (compLargeAmbientBitmap.getHeight() / 2), ambientColorTintPaint);
                } else {
                    canvas.drawBitmap(compLargeBitmap, xPos - (compLargeBitmap.getWidth() / 2), yPos - (compLargeBitmap.getHeight() / 2), backgroundBitmapPaint);
                }
                break;
            case COMPLICATION_STEP:
                if (drawAmbient) {
                    canvas.drawBitmap(compSmallAmbientBitmap, xPos - (compSmallAmbientBitmap.getWidth() / 2), yPos - (compSmallAmbientBitmap.getHeight() / 2), ambientColorTintPaint);
                } else {
                    canvas.drawBitmap(compSmallBitmap, xPos - (compSmallBitmap.getWidth() / 2), yPos - (compSmallBitmap.getHeight() / 2), backgroundBitmapPaint);
                }
                break;
        }
    }

    /**
     * Draws one complication at its layout position. Each id first checks its third-party flag,
     * then its own switch. Third-party data is read from the "COMPLICATION_<name>_DATA" preference
     * and passed to drawThirdPartyComp.
     */
    private void drawComplications(int id, Canvas canvas) {
        float maxTextWidth = compWidthArray.get(id);
        float xPos = compXCenterArray.get(id);
        float yPos = compYCenterArray.get(id);

        // The watch and phone slots keep their left and right positions only when both are
        // enabled. If either is off, the other is drawn at the horizontal centre.
        if ((id == COMPLICATION_WATCH) || (id == COMPLICATION_PHONE)) {
            boolean isDrawWatch = sharedPrefs.getBoolean("isWatchSwitch", false) || sharedPrefs.getBoolean("isThirdPartyCompWatch", false);
            boolean isDrawPhone = sharedPrefs.getBoolean("isPhoneSwitch", false) || sharedPrefs.getBoolean("isThirdPartyCompPhone", false);

            if ((!isDrawWatch) || (!isDrawPhone)) {
                xPos = mCenterX;
            }
        }

        switch (id) {
            case COMPLICATION_DIGITAL:
                if (!sharedPrefs.getBoolean("isThirdPartyCompDigital", false)) {
                    if (sharedPrefs.getBoolean("isDigitalSwitch", true)) {
                        //correct time mode
                        final long timeMs = System.currentTimeMillis();
                        // One timestamp feeds both digitalCalendar and date, so every field shown
                        // in this frame comes from the same instant.
                        digitalCalendar.setTimeInMillis(timeMs);
                        date.setTime(timeMs);
                        final int minutes = digitalCalendar.get(Calendar.MINUTE);
                        final int seconds = digitalCalendar.get(Calendar.SECOND);

                        String minuteString = formatTwoDigitNumber(minutes);
                        String secondString = formatTwoDigitNumber(seconds);
                        String hourString;
                        // The 24-hour setting gives two digits, such as "07". Otherwise HOUR runs
                        // 0 to 11, with 0 shown as 12 and no leading zero, so 7 PM is "7" and
                        // takes the single-digit branch below.
                        if (sharedPrefs.getBoolean("isArmyTimeSwitch", false)) {
                            hourString = formatTwoDigitNumber(digitalCalendar.get(Calendar.HOUR_OF_DAY));
                        } else {
                            int hour = digitalCalendar.get(Calendar.HOUR);
                            if (hour == 0) {
                                hour = 12;
                            }
                            hourString = String.valueOf(hour);
                        }

                        // Seconds appear only in interactive, non-widget frames, 35% of the width
                        // left of centre and 16.4% of the height below it.
                        if (!sharedPrefs.getBoolean("inAmbientMode", false) && !isWidget) {
                            canvas.drawText(secondString, xPos - (screenWidth * 0.35f), yPos + (screenHeight * .164f), digitalSecondsPaint);
                        }
                        // AM/PM appears only in 12-hour mode, mirrored to the right of centre.
                        if (!sharedPrefs.getBoolean("isArmyTimeSwitch", false)) {
                            canvas.drawText(getAmPmString(digitalCalendar
                                    .get(Calendar.AM_PM)), xPos + (screenWidth * 0.35f), yPos + (screenHeight * .165f), digitalAmPmPaint);
                        }

                        // Each minute character is turned back into an index for the digit bitmap
                        // arrays.
                        int number2 = Character.getNumericValue(minuteString.charAt(0));
                        int number3 = Character.getNumericValue(minuteString.charAt(1));

                        // Hour and minute widths are measured from the colour layers and compared
                        // below to centre the whole reading.
                        float minuteWidth = (numbersColorArray.get(number2).getWidth() + numbersColorArray.get(number3).getWidth());

                        float hourWidth;
                        int number0, number1;

                        // A two-digit hour draws number0 and then number1; a one-digit hour draws
                        // only number0, and number1 is just a placeholder.
                        if (hourString.length() == 2) {
                            number1 = Character.getNumericValue(hourString.charAt(1));
                            number0 = Character.getNumericValue(hourString.charAt(0));
                            hourWidth = (numbersColorArray.get(number0).getWidth() + numbersColorArray.get(number1).getWidth());
                        } else {
                            number1 = 0;
                            number0 = Character.getNumericValue(hourString.charAt(0));
                            hourWidth = numbersColorArray.get(number0).getWidth();
                        }


                        // The colon is shifted by half the width difference so the two halves
                        // balance around the slot centre. With hours 40 px wide and minutes 100
                        // px, it moves 30 px left.
                        float adjustedXPos = xPos;
                        if (hourWidth > minuteWidth) {
                            adjustedXPos += ((hourWidth - minuteWidth) / 2);
                        } else {
                            adjustedXPos -= ((minuteWidth - hourWidth) / 2);
                        }

                        // Outline frames draw only the alpha shapes with the ambient tint. The
                        // last hour digit ends half a colon width left of the colon centre, and
                        // each earlier digit is placed to its left.
                        if (drawAmbient) {
                            if (hourString.length() == 2) {
                                canvas.drawBitmap(numbersShapeArray.get(number1), adjustedXPos - (numbersColorArray.get(10).getWidth() / 2) - numbersShapeArray.get(number1).getWidth(), yPos - (numbersShapeArray.get(number1).getHeight() / 2), ambientColorTintPaint);
                                canvas.drawBitmap(numbersShapeArray.get(number0), adjustedXPos - (numbersColorArray.get(10).getWidth() / 2) - numbersShapeArray.get(number1).getWidth() - numbersShapeArray.get(number0).getWidth(),
                                        yPos - (numbersShapeArray.get(number0).getHeight() / 2), ambientColorTintPaint);
                            } else {
                                canvas.drawBitmap(numbersShapeArray.get(number0), adjustedXPos - (numbersColorArray.get(10).getWidth() / 2) - numbersShapeArray.get(number0).getWidth(), yPos - (numbersShapeArray.get(number0).getHeight() / 2), ambientColorTintPaint);
                            }

                            // The colon is centred on the adjusted x.
                            canvas.drawBitmap(numbersShapeArray.get(10), adjustedXPos - (numbersShapeArray.get(10).getWidth() / 2), yPos - (numbersShapeArray.get(10).getHeight() / 2), ambientColorTintPaint);

                            // Minutes start one full colon width right of the colon centre, and
                            // the second minute digit follows the first.
                            canvas.drawBitmap(numbersShapeArray.get(number2), numbersColorArray.get(10).getWidth() + adjustedXPos, yPos - (numbersShapeArray.get(number2).getHeight() / 2), ambientColorTintPaint);
                            canvas.drawBitmap(numbersShapeArray.get(number3), adjustedXPos + numbersColorArray.get(10).getWidth() + numbersShapeArray.get(number2).getWidth(), yPos - (numbersShapeArray.get(number3).getHeight() / 2), ambientColorTintPaint);
                        } else {
                            // The time glow advances once per frame, before any digit is drawn, so
                            // all digits use the same radius.
                            if (sharedPrefs.getBoolean("isGlowSwitch", true)) {
                                animateGlow(sharedPrefs.getInt("animationSpeed", 2), GLOW_TIME);
                            }
                            if (hourString.length() == 2) {
                                // Each digit is drawn in three layers at the same spot: the colour
                                // layer with the hour or minute paint, its top art, then the halo
                                // of its shape. Spacing uses the shape widths, so the three layers
                                // of a digit are expected to share a width.
                                canvas.drawBitmap(numbersColorArray.get(number1), adjustedXPos - (numbersColorArray.get(10).getWidth() / 2) - numbersShapeArray.get(number1).getWidth(), yPos - (numbersColorArray.get(number1).getHeight() / 2), digitalHourPaint);
                                canvas.drawBitmap(numbersTopArray.get(number1), adjustedXPos - (numbersColorArray.get(10).getWidth() / 2) - numbersShapeArray.get(number1).getWidth(), yPos - (numbersTopArray.get(number1).getHeight() / 2), backgroundBitmapPaint);
                                if (sharedPrefs.getBoolean("isGlowSwitch", true)) {
                                    // Drawn last, the OUTER-blur halo surrounds the digit without
                                    // covering it.
                                    canvas.drawBitmap(numbersShapeArray.get(number1), adjustedXPos - (numbersColorArray.get(10).getWidth() / 2) - numbersShapeArray.get(number1).getWidth(), yPos - (numbersShapeArray.get(number1).getHeight() / 2), digitalHourGlowPaint);
                                }

                                canvas.drawBitmap(numbersColorArray.get(number0), adjustedXPos - (numbersColorArray.get(10).getWidth() / 2) - numbersShapeArray.get(number1).getWidth() - numbersShapeArray.get(number0).getWidth(),
                                        yPos - (numbersColorArray.get(number0).getHeight() / 2), digitalHourPaint);
                                canvas.drawBitmap(numbersTopArray.get(number0), adjustedXPos - (numbersColorArray.get(10).getWidth() / 2) - numbersShapeArray.get(number1).getWidth() - numbersShapeArray.get(number0).getWidth(),
                                        yPos - (numbersTopArray.get(number0).getHeight() / 2), backgroundBitmapPaint);

                                if (sharedPrefs.getBoolean("isGlowSwitch", true)) {
                                    canvas.drawBitmap(numbersShapeArray.get(number0), adjustedXPos - (numbersColorArray.get(10).getWidth() / 2) - numbersShapeArray.get(number1).getWidth() - numbersShapeArray.get(number0).getWidth(),
                                            yPos - (numbersShapeArray.get(number0).getHeight() / 2), digitalHourGlowPaint);
                                }

                            } else {
                                canvas.drawBitmap(numbersColorArray.get(number0), adjustedXPos - (numbersColorArray.get(10).getWidth() / 2) - numbersShapeArray.get(number0).getWidth(),
                                        yPos - (numbersColorArray.get(number0).getHeight() / 2), digitalHourPaint);
                                canvas.drawBitmap(numbersTopArray.get(number0), adjustedXPos - (numbersColorArray.get(10).getWidth() / 2) - numbersShapeArray.get(number0).getWidth(),
                                        yPos - (numbersTopArray.get(number0).getHeight() / 2), backgroundBitmapPaint);
                                if (sharedPrefs.getBoolean("isGlowSwitch", true)) {
                                    canvas.drawBitmap(numbersShapeArray.get(number0), adjustedXPos - (numbersColorArray.get(10).getWidth() / 2) - numbersShapeArray.get(number0).getWidth(),
                                            yPos - (numbersShapeArray.get(number0).getHeight() / 2), digitalHourGlowPaint);
                                }
                            }

                            // The colon uses the highlight1 paints, so its tint and glow follow
                            // HIGHLIGHT1_COLOR rather than the hour or minute colours.
                            canvas.drawBitmap(numbersColorArray.get(10), adjustedXPos - (numbersColorArray.get(10).getWidth() / 2), yPos - (numbersColorArray.get(10).getHeight() / 2), colorHighlight1TintBitmapPaint);
                            canvas.drawBitmap(numbersTopArray.get(10), adjustedXPos - (numbersTopArray.get(10).getWidth() / 2), yPos - (numbersTopArray.get(10).getHeight() / 2), backgroundBitmapPaint);
                            if (sharedPrefs.getBoolean("isGlowSwitch", true)) {
                                canvas.drawBitmap(numbersShapeArray.get(10), adjustedXPos - (numbersShapeArray.get(10).getWidth() / 2), yPos - (numbersShapeArray.get(10).getHeight() / 2), colorHighlight1GlowBitmapPaint);
                            }

                            // Minute digits use the minute paints, so hours and minutes can carry
                            // different colours and glows.
                            canvas.drawBitmap(numbersColorArray.get(number2), numbersColorArray.get(10).getWidth() + adjustedXPos, yPos - (numbersColorArray.get(number2).getHeight() / 2), digitalMinutePaint);
                            canvas.drawBitmap(numbersTopArray.get(number2), numbersColorArray.get(10).getWidth() + adjustedXPos, yPos - (numbersTopArray.get(number2).getHeight() / 2), backgroundBitmapPaint);
                            if (sharedPrefs.getBoolean("isGlowSwitch", true)) {
                                canvas.drawBitmap(numbersShapeArray.get(number2), numbersColorArray.get(10).getWidth() + adjustedXPos, yPos - (numbersShapeArray.get(number2).getHeight() / 2), digitalMinuteGlowPaint);
                            }

                            canvas.drawBitmap(numbersColorArray.get(number3), adjustedXPos + numbersColorArray.get(10).getWidth() + numbersShapeArray.get(number2).getWidth(), yPos - (numbersColorArray.get(number3).getHeight() / 2), digitalMinutePaint);
                            canvas.drawBitmap(numbersTopArray.get(number3), adjustedXPos + numbersColorArray.get(10).getWidth() + numbersShapeArray.get(number2).getWidth(), yPos - (numbersTopArray.get(number3).getHeight() / 2), backgroundBitmapPaint);
                            if (sharedPrefs.getBoolean("isGlowSwitch", true)) {
                                canvas.drawBitmap(numbersShapeArray.get(number3), adjustedXPos + numbersColorArray.get(10).getWidth() + numbersShapeArray.get(number2).getWidth(), yPos - (numbersShapeArray.get(number3).getHeight() / 2), digitalMinuteGlowPaint);
                            }
                        }
                    }
                }
                break;
            // The built-in date draws its plate and then a single line of text.
            case COMPLICATION_DATE:
                if (!sharedPrefs.getBoolean("isThirdPartyCompDate", false)) {
                    if (sharedPrefs.getBoolean("isDateSwitch", true)) {
                        drawCompBackground(canvas, id, xPos, yPos);
                        setDateStrings();

                        // Text is re-fitted only when the date text changes, which avoids the
                        // shrink loop on every frame.
                        if (!dateString1.equals(tempDate)) {
                            resetTextPaint(datePaint, 20);
                            resizePaintTextSize(dateString1, maxTextWidth, datePaint);
                            tempDate = dateString1;
                        }
                        // Putting the baseline a third of the text size below the centre makes the
                        // text look vertically centred.
                        canvas.drawText(dateString1, xPos, yPos + (datePaint.getTextSize() * 0.33f), datePaint);

                    }
                } else {
                    // The stored string is split on "_". The empty default splits into a single
                    // empty field, which makes drawThirdPartyComp draw nothing.
                    String[] complicationData = sharedPrefs.getString("COMPLICATION_DATE_DATA", "").split("_");
                    drawThirdPartyComp(canvas, COMPLICATION_DATE, complicationData, xPos, yPos);
                }
                break;
            case COMPLICATION_PHONE:
                if (!sharedPrefs.getBoolean("isThirdPartyCompPhone", false)) {
                    if (sharedPrefs.getBoolean("isPhoneSwitch", false)) {
                        // The baseline is the centre minus half of (descent + ascent), which
                        // centres the glyphs; with ascent −20 and descent 5 it sits 7.5 px below
                        // the centre. The phone text sits left of the icon, mirroring the watch
                        // layout.
                        canvas.drawText(sharedPrefs.getString("phoneBattery", "100%"), xPos - (phoneIconBitmap.getWidth() * 0.7f), yPos - (phoneBatteryTextPaint.descent() + phoneBatteryTextPaint.ascent()) / 2, phoneBatteryTextPaint);
                        canvas.drawBitmap(phoneIconBitmap, xPos + (phoneBatteryTextPaint.measureText(sharedPrefs.getString("phoneBattery", "100%")) / 2), yPos - phoneIconBitmap.getHeight() / 2, phoneBitmapPaint);
                    }
                } else {
                    String[] complicationData = sharedPrefs.getString("COMPLICATION_PHONE_DATA", "").split("_");
                    drawThirdPartyComp(canvas, COMPLICATION_PHONE, complicationData, xPos, yPos);
                }
                break;
            case COMPLICATION_WATCH:
                if (!sharedPrefs.getBoolean("isThirdPartyCompWatch", false)) {
                    if (sharedPrefs.getBoolean("isWatchSwitch", false)) {
                        // The watch complication mirrors the phone one: text to the right, icon to
                        // its left.
                        canvas.drawText(sharedPrefs.getString("watchBattery", "100%"), xPos + (watchIconBitmap.getWidth() * 0.7f), yPos - (watchBatteryTextPaint.descent() + watchBatteryTextPaint.ascent()) / 2, watchBatteryTextPaint);
                        canvas.drawBitmap(watchIconBitmap, xPos - (watchBatteryTextPaint.measureText(sharedPrefs.getString("watchBattery", "100%")) / 2) - (watchIconBitmap.getWidth() * 0.7f), yPos - (watchIconBitmap.getHeight() / 2), watchBitmapPaint);
                    }
                } else {
                    String[] complicationData = sharedPrefs.getString("COMPLICATION_WATCH_DATA", "").split("_");
                    drawThirdPartyComp(canvas, COMPLICATION_WATCH, complicationData, xPos, yPos);
                }
                break;
            case COMPLICATION_WEATHER:
                if (!sharedPrefs.getBoolean("isThirdPartyCompWeather", false)) {
                    if (sharedPrefs.getBoolean("isWeatherSwitch", false)) {
                        drawCompBackground(canvas, id, xPos, yPos);
                        // Weather text and icon are spread by 0.8 icon widths instead of the 0.7
                        // used for the battery slots.
                        canvas.drawText(currentTemp, xPos + (weatherIconBitmap.getWidth() * 0.8f), yPos - (weatherTextPaint.descent() + weatherTextPaint.ascent()) / 2, weatherTextPaint);
                        canvas.drawBitmap(weatherIconBitmap, xPos - (weatherTextPaint.measureText(currentTemp) / 2) - (weatherIconBitmap.getWidth() * 0.8f), yPos - (weatherIconBitmap.getHeight() / 2), weatherBitmapPaint);
                    }
                } else {
                    String[] complicationData = sharedPrefs.getString("COMPLICATION_WEATHER_DATA", "").split("_");
                    drawThirdPartyComp(canvas, COMPLICATION_WEATHER, complicationData, xPos, yPos);
                }
                break;
            case COMPLICATION_STEP:
                if (!sharedPrefs.getBoolean("isThirdPartyCompStep", false)) {
                    if (sharedPrefs.getBoolean("isStepSwitch", false)) {
                        drawCompBackground(canvas, id, xPos, yPos);
                        // The step total is re-read every frame and formatted with locale
                        // grouping, so 12345 shows as "12,345" in an English locale.
                        stepsTotal = sharedPrefs.getInt("stepsTotal", 0);
                        NumberFormat numberFormat = NumberFormat.getNumberInstance(Locale.getDefault());
                        String stepsString = numberFormat.format(stepsTotal);
                        canvas.drawText(stepsString, xPos + (stepCounterBitmap.getWidth() * 0.8f), yPos - (stepTextPaint.descent() + stepTextPaint.ascent()) / 2, stepTextPaint);
                        canvas.drawBitmap(stepCounterBitmap, xPos - (stepTextPaint.measureText(stepsString) / 2) - (stepCounterBitmap.getWidth() * 0.8f), yPos - (stepCounterBitmap.getHeight() / 2), stepBitmapPaint);
                    }
                } else {
                    String[] complicationData = sharedPrefs.getString("COMPLICATION_STEP_DATA", "").split("_");
                    drawThirdPartyComp(canvas, COMPLICATION_STEP, complicationData, xPos, yPos);
                }
                break;
        }
    }

    /**
     * Draws a complication from stored third-party data. The seven "_"-separated fields are: icon
     * flag, short text, long text, value, min, max, long-text flag; the texts must not contain
     * "_". The branches are tried in order: icon type, small-image type, long text, ranged value,
     * plain short text. The first match draws. Fewer than seven fields reach none of them.
     */
    private void drawThirdPartyComp(Canvas canvas, int id, String[] complicationData, float compX, float compY) {
        boolean isIcon;
        boolean isLongText;
        String shortText;
        String longText;
        float rangedValue;
        float rangedMax;

        float maxTextWidth = compWidthArray.get(id) * 0.8f;
        float maxTextHeight = compHeightArray.get(id);

        // The numeric fields must parse as floats; Float.parseFloat throws NumberFormatException
        // otherwise, and nothing here catches it.
        if (complicationData.length >= 7) {
            isIcon = Boolean.parseBoolean(complicationData[0]);
            isLongText = Boolean.parseBoolean(complicationData[6]);
            shortText = complicationData[1];
            longText = complicationData[2];
            rangedValue = Float.parseFloat(complicationData[3]);
            float rangedMin = Float.parseFloat(complicationData[4]);
            rangedMax = Float.parseFloat(complicationData[5]);

            // A min of -1 leaves the range as given. Otherwise max and value are shifted so the
            // range starts at 0: min -10 with max 90 becomes max 100, and min 20 with max 120 also
            // becomes max 100; value 70 of the latter becomes 50.
            if (rangedMin != -1) { //Shift the range so that it starts at 0
                if (rangedMin < 0) {
                    rangedMax += (rangedMin * -1);
                } else {
                    rangedMax -= rangedMin;
                }

                rangedValue -= rangedMin;
            }
        } else {
            // These fallbacks make every drawing branch below fail, so a malformed string draws
            // nothing at all.
            longText = "";
            shortText = "";
            isLongText = false;
            isIcon = false;
            rangedMax = -1;
            rangedValue = -1;
        }

        // The icon is read from disk only when the data's icon flag is true.
        Bitmap icon = null;
        if (isIcon) {
            icon = getIcon(id);
        }

        // The icon and small-image types need a loaded icon file. Without one they fall through to
        // the text branches.
        if (shortText.equals("TYPE-ICON") && icon != null) {
            drawCompBackground(canvas, id, compX, compY);
            if (icon != null) {
                // Step and weather icons are drawn at their file size; the other slots are fitted
                // to the complication height.
                if ((id != COMPLICATION_STEP) && (id != COMPLICATION_WEATHER)) {
                    icon = scaleBitmap(icon, maxTextHeight, true);
                }
                canvas.drawBitmap(icon, compX - (icon.getWidth() / 2), compY - (icon.getHeight() / 2), compIconPaintArray.get(id));
            }
        } else if (shortText.equals("TYPE-SMALL-IMAGE") && icon != null) {
            drawCompBackground(canvas, id, compX, compY);
            if (icon != null) {
                float maxIconSize = compWidthArray.get(id);
                // A long text of "1" marks a round image, which fills the full width; any other
                // value is square and gets 75% of it.
                if (longText.equals("1")) {

                    //circle
                    icon = scaleBitmap(icon, maxIconSize, true);
                } else {

                    //square
                    icon = scaleBitmap(icon, maxIconSize * 0.75f, true);
                }
                // Images keep their colour unless the frame is an outline frame or greyscale
                // always-on, in which case they are drawn desaturated.
                if (!drawAmbient && !((sharedPrefs.getInt("screenMode", 0) == GRAYSCALE_MODE) && sharedPrefs.getBoolean("isAlwaysAmbient", false))) {
                    canvas.drawBitmap(icon, compX - (icon.getWidth() / 2), compY - (icon.getHeight() / 2), shortcutPaint);
                } else {
                    canvas.drawBitmap(icon, compX - (icon.getWidth() / 2), compY - (icon.getHeight() / 2), shortcutBWPaint);
                }
            }
        } else if (isLongText) {
            // Long text is drawn on one line. Only the short-text field is shown, cut if too long.
            drawCompBackground(canvas, id, compX, compY);
            if (shortText.length() >= 1) {
                setLongText(shortText, 9);

                if (icon != null) {
                    icon = scaleBitmap(icon, maxTextHeight, true);

                    String drawString;
                    // With an icon, text over 18 characters is cut to 16 plus "...", 19 in all.
                    // Without one, the limits are 20 and 18.
                    if (shortText.length() > 18) {
                        drawString = shortText.substring(0, 16) + "...";
                    } else {
                        drawString = shortText;
                    }

                    // The text is fitted into the width left after the icon, at most 16 × width /
                    // 300 px tall.
                    resetTextPaint(compLongTextPaintArray.get(id), 16);
                    resizePaintTextSize(drawString, (maxTextWidth - icon.getWidth()), compLongTextPaintArray.get(id));

                    // Text is shifted right by 0.55 icon widths, and the icon sits just left of
                    // the text's midpoint, so together they straddle the centre.
                    canvas.drawText(drawString, compX + (icon.getWidth() * 0.55f), compY + (compLongTextPaintArray.get(id).getTextSize() * 0.36f), compLongTextPaintArray.get(id));
                    canvas.drawBitmap(icon, compX - (compLongTextPaintArray.get(id).measureText(drawString) * 0.55f) - (icon.getWidth() / 2), compY - (icon.getHeight() / 2), watchBitmapPaint);
                } else {
                    String drawString;
                    if (shortText.length() > 20) {
                        drawString = shortText.substring(0, 18) + "...";
                    } else {
                        drawString = shortText;
                    }

                    resetTextPaint(compLongTextPaintArray.get(id), 16);
                    resizePaintTextSize(drawString, maxTextWidth, compLongTextPaintArray.get(id));
                    canvas.drawText(drawString, compX, compY + (compLongTextPaintArray.get(id).getTextSize() * 0.36f), compLongTextPaintArray.get(id));
                }
            }
        } else if (rangedValue != -1) {
            // A value other than −1 marks a ranged complication: an arc with text.
            drawCompBackground(canvas, id, compX, compY);

            // The drawArc overload with float bounds needs API 21. Older devices skip the arcs but
            // still draw the text and icon.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // The value fills part of a 340° sweep: value 50 of max 100 gives 170°.
                float degreeSize = 340f / rangedMax * rangedValue;
                float radius;
                // The digital slot sizes the arc from its height, the others from the width;
                // weather on a 400 px face gives 0.45 × 160.7 ≈ 72 px.
                if (id == COMPLICATION_DIGITAL) {
                    radius = 0.75f * maxTextHeight;
                } else {
                    radius = 0.45f * maxTextWidth;
                }

                // The grey track starts at −80°, just clockwise of 12 o'clock, and sweeps 340°,
                // leaving a 20° gap at the top. Outline frames skip it and draw only the value
                // arc.
                if (!drawAmbient) {
                    canvas.drawArc(compX - radius, compY - radius, compX + radius, compY + radius, -80f, 340f, false, compRangedValue1Paint);
                }
                canvas.drawArc(compX - radius, compY - radius, compX + radius, compY + radius, -80f, degreeSize, false, compRangedValue2Paint);
            }

            if (isIcon) {
                icon = getIcon(id);
            }

            // With an icon, the icon's bottom edge sits on the centre and the short text goes one
            // text size below it.
            if (icon != null) {
                icon = scaleBitmap(icon, maxTextHeight * 0.8f, true);

                resetTextPaint(compRangePaintArray.get(id), 16);
                resizePaintTextSize(shortText, maxTextWidth * 0.6f, compRangePaintArray.get(id));
                // The range paint entry for this id is the same object as its short- and long-text
                // entries, resized above.
                canvas.drawBitmap(icon, compX - (icon.getWidth() / 2), compY - (icon.getHeight() * 1.0f), compIconPaintArray.get(id));
                canvas.drawText(shortText, compX, compY + compRangePaintArray.get(id).getTextSize() * 1.0f, compRangePaintArray.get(id));
            } else {
                // Without an icon, the short text goes above the centre and the long text below,
                // each fitted separately to 60% of the width.
                resetTextPaint(compRangePaintArray.get(id), 16);
                float maxRangedTextWidth = maxTextWidth * 0.6f;
                resizePaintTextSize(shortText, maxRangedTextWidth, compRangePaintArray.get(id));
                // The paint is reset again so the long text is fitted from the base size rather
                // than from the short text's shrunken size.
                canvas.drawText(shortText, compX, compY - (compRangePaintArray.get(id).getTextSize() * 0.3f), compRangePaintArray.get(id));
                resetTextPaint(compRangePaintArray.get(id), 16);
                resizePaintTextSize(longText, maxRangedTextWidth, compRangePaintArray.get(id));
                canvas.drawText(longText, compX, compY + (compRangePaintArray.get(id).getTextSize() * 0.9f), compRangePaintArray.get(id));
            }

        } else if (shortText.length() >= 1) {
            // The plain text layout is used when none of the earlier types match but short text is
            // present.
            drawCompBackground(canvas, id, compX, compY);
            if (isIcon) {
                icon = getIcon(id);
            }

            if (icon != null) {
                icon = scaleBitmap(icon, maxTextHeight, true);

                resetTextPaint(compShortTextPaintArray.get(id), 16);
                resizePaintTextSize(shortText, (maxTextWidth - icon.getWidth()), compShortTextPaintArray.get(id));
                canvas.drawText(shortText, compX + (icon.getWidth() * .6f), compY + (compShortTextPaintArray.get(id).getTextSize() * 0.36f), compShortTextPaintArray.get(id));
                canvas.drawBitmap(icon, compX - (compShortTextPaintArray.get(id).measureText(shortText) * 0.55f) - (icon.getWidth() / 2), compY - (icon.getHeight() / 2), watchBitmapPaint);
            } else {
                resetTextPaint(compShortTextPaintArray.get(id), 16);
                // Without an icon, short and long text are joined with a space and fitted together
                // on one line.
                resizePaintTextSize(shortText + " " + longText, maxTextWidth, compShortTextPaintArray.get(id));
                canvas.drawText(shortText + " " + longText, compX, compY + (compShortTextPaintArray.get(id).getTextSize() * 0.36f), compShortTextPaintArray.get(id));
            }
        }
    }

    // Splits the text into three lines of words, each line up to lengthPerLine characters
    private ArrayList<String> setLongText(String longText, int lengthPerLine) {
        // Words are taken greedily. The first word of a line is always taken, even past the limit.
        // Each later word joins while the line's length plus the word's stays within the limit;
        // the space is not counted. After the first miss, no later word joins that line. "the
        // quick brown fox" with limit 9 gives "the quick", "brown fox" and "". Non-empty input
        // always yields exactly three entries; empty input yields none.
        ArrayList<String> wordsList = new ArrayList<>(Arrays.asList(longText.split(" ")));
        ArrayList<String> longTextArrayList = new ArrayList<>();

        int maxStringArrays = 3;

        // Empty input returns an empty list rather than three blank lines.
        if (longText.length() >= 1) {
            for (int i = 0; i < maxStringArrays; i++) {
                StringBuilder tempString = new StringBuilder();
                ArrayList<Integer> usedIndexList = new ArrayList<>();

                if (wordsList.size() >= 1) {
                    boolean withinLimit = true;

                    // withinLimit stops later short words from jumping ahead of a word that did
                    // not fit, so word order is kept.
                    for (int j = 0; j < wordsList.size(); j++) {
                        if (tempString.length() == 0) {
                            tempString.append(wordsList.get(j));
                            usedIndexList.add(j);
                        } else if (((tempString.length() + wordsList.get(j).length()) <= lengthPerLine) && (withinLimit)) {
                            tempString.append(" ").append(wordsList.get(j));
                            usedIndexList.add(j);
                        } else {
                            withinLimit = false;
                        }
                    }

                    if (usedIndexList.size() >= 1) {

                        // Removing from the highest index down keeps the remaining indexes valid
                        // during removal.
                        Collections.reverse(usedIndexList);
                        for (Integer k : usedIndexList) {
                            // intValue selects remove(int). Passing the Integer itself would call
                            // remove(Object), which looks for an equal element in a list of
                            // strings.
                            wordsList.remove(k.intValue());
                        }
                    }
                }

                // Lines left without words are stored as empty strings, so the list always has
                // three entries.
                if (tempString.length() >= 1) {
                    longTextArrayList.add(tempString.toString());
                } else {
                    longTextArrayList.add("");
                }
            }
        }

        return longTextArrayList;
    }

    /**
     * Complications always show in interactive frames; in ambient mode they show only when
     * "isDrawCompsSwitch" is on (the default).
     */
    private boolean drawComps() {
        boolean inAmbientMode = sharedPrefs.getBoolean("inAmbientMode", false);
        return (!inAmbientMode || (inAmbientMode && sharedPrefs.getBoolean("isDrawCompsSwitch", true)));
    }

    private void drawDigital(Canvas canvas) {
        if (sharedPrefs.getBoolean("isWatchSwitch", false) || sharedPrefs.getBoolean("isThirdPartyCompWatch", false) ||
                sharedPrefs.getBoolean("isPhoneSwitch", false) || sharedPrefs.getBoolean("isThirdPartyCompPhone", false)) {
            // The shared plate behind the watch and phone slots is drawn once, centred, whenever
            // either slot has content. It comes before the loop so the text lands on top.
            drawCompBackground(canvas, COMPLICATION_WATCH, mCenterX, compYCenterArray.get(COMPLICATION_WATCH));
        }
        // The complications are drawn in COMPLICATION_IDS order, so the digital time is drawn
        // first and the others on top of it.
        for (int id : COMPLICATION_IDS) {
            drawComplications(id, canvas);
        }
    }

    /**
     * Only the analog calendar is updated here. The digital calendar is set inside the digital
     * drawing code.
     */
    private void setTime() {
        long nowTime = System.currentTimeMillis();
        analogCalendar.setTimeInMillis(nowTime);
    }

    private Typeface NEON_TYPEFACE;
    private Typeface NORMAL_TYPEFACE;

    /**
     * Outside widget mode, becoming visible registers the time-zone receiver and hiding
     * unregisters it. The formats are rebuilt only when becoming visible. Either way the face is
     * marked ready.
     */
    public void onVisibilityChanged(boolean visible) {
        if (visible) {
            if (!isWidget) {
                registerReceiver();
            }
            initFormats();
        } else {
            if (!isWidget) {
                unregisterReceiver();
            }
        }

        isWatchfaceReady = true;
    }

    public void setNumbers() {
    }

    /**
     * "EEEE" gives the full day name and "MMM, d" a short month and day, such as "Monday" and
     * "Jan, 5" in English. Binding them to digitalCalendar makes both follow the digital time
     * zone.
     */
    private void initFormats() {
        dayOfWeekFormat = new SimpleDateFormat("EEEE", Locale.getDefault());
        dayOfWeekFormat.setCalendar(digitalCalendar);
        dateFormat = new SimpleDateFormat("MMM, d", Locale.getDefault());
        dateFormat.setCalendar(digitalCalendar);
    }

    /**
     * The flag makes repeated calls harmless.
     */
    public void unregisterReceiver() {
        if (isReceiverRegistered) {
            context.unregisterReceiver(digitalTimeReceiver);
            isReceiverRegistered = false;
        }
    }

    /**
     * Only time-zone changes are received. The flag prevents registering twice.
     */
    public void registerReceiver() {
        if (!isReceiverRegistered) {
            context.registerReceiver(digitalTimeReceiver, new IntentFilter(Intent.ACTION_TIMEZONE_CHANGED));
            isReceiverRegistered = true;
        }
    }

    /**
     * Resets the steps request flag when the Google API client connects.
     */
    @Override
    public void onConnected(Bundle connectionHint) {
        Log.d(TAG, "connected GoogleAPI");
        stepsRequested = false;
    }

    @Override
    public void onConnectionSuspended(int cause) {
        Log.e(TAG, "suspended GoogleAPI");
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
        Log.e(TAG, "connectionFailed GoogleAPI");
    }

    /**
     * True once onVisibilityChanged has run.
     */
    public boolean isWatchfaceReady() {
        return isWatchfaceReady;
    }

    /**
     * Rotates backwards by rotationSpeed degrees per call: 0, −5, −10 and so on. Once the value
     * reaches −360 or below it returns to 0.
     */
    private void setBackgroundRotateDegree(int rotationSpeed) {
        backgroundRotateDegree -= rotationSpeed;
        if (backgroundRotateDegree <= -360) {
            backgroundRotateDegree = 0;
        }
    }

    /**
     * Picks Celsius (the default) or Fahrenheit from the radio preference and commits the text to
     * "temp" synchronously.
     */
    public void setTemp() {
        if (sharedPrefs.getBoolean("isCelciusRadio", true)) {
            currentTemp = tempInCelcius + "°";
            prefEditor.putString("temp", currentTemp).commit();
        } else {
            currentTemp = tempInFahrenheit + "°";
            prefEditor.putString("temp", currentTemp).commit();
        }
    }

    /**
     * Strips the percent sign and parses what is left: "85%" gives 85. Text that does not parse
     * falls back to 100.
     */
    private int getBatteryPercent(String batterySymbol) {
        int percentage = 100;
        try {
            String percentageString = batterySymbol.replace("%", "");
            percentage = Integer.parseInt(percentageString);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        return percentage;
    }

    /**
     * Only the first line from DateFormatter is used. A null first entry keeps the previous
     * dateString1.
     */
    public void setDateStrings() {
        DateFormatter dateFormatter = new DateFormatter(dateLines, sharedPrefs.getInt("dateFormat", 2), isAbrev);
        String[] dateArray = dateFormatter.getDateStringArray();
        // dateString1 must be set before the date complication compares or draws it.
        if (dateArray[0] != null) {
            dateString1 = dateArray[0];
        }
    }

    /**
     * Holds drawClock false while the icon is replaced, so a frame drawn meanwhile shows only the
     * placeholder circle. Needs compHeightArray, so it only works after scaleAllImages has built
     * the layout.
     */
    @SuppressWarnings("SuspiciousNameCombination")
    public void setWeather() {
        Log.d(TAG, "setWeather: ");
        drawClock = false;
        // The stored temperature is treated as Fahrenheit and converted for the Celsius value.
        tempInCelcius = ConverterUtil.convertFahrenheitToCelsius(pelteraData.getInt("currentTemp", 0));
        tempInFahrenheit = pelteraData.getInt("currentTemp", 0);
        setTemp();
        weatherIconBitmap = scaleBitmap(WeatherIcons.getWeatherIcon(pelteraData.getInt("weatherCondition", -1), context),
                compHeightArray.get(COMPLICATION_WEATHER), true);
        drawClock = true;
    }

    /**
     * Reposts the redraw with the same 80 ms or 20 ms delay as start.
     */
    public void updateSeconds() {
        if (mHandler != null) {
            if (screenWidth == 300) {
                mHandler.postDelayed(refreshWatchRunnable, 80L);
            } else {
                mHandler.postDelayed(refreshWatchRunnable, 20L);
            }
        }
    }

    /**
     * "default" follows the device zone; any other stored id pins that calendar to the zone.
     * TimeZone.getTimeZone returns GMT for an id it does not recognise.
     */
    public void setTimeZones() {
        if (!sharedPrefs.getString("analogTimeZoneSelectedId", "default").equals("default")) {
            analogCalendar.setTimeZone(TimeZone.getTimeZone(sharedPrefs
                    .getString("analogTimeZoneSelectedId", "default")));
        } else {
            analogCalendar.setTimeZone(TimeZone.getDefault());
        }

        if (!sharedPrefs.getString("digitalTimeZoneSelectedId", "default").equals("default")) {
            digitalCalendar.setTimeZone(TimeZone.getTimeZone(sharedPrefs
                    .getString("digitalTimeZoneSelectedId", "default")));
        } else {
            digitalCalendar.setTimeZone(TimeZone.getDefault());
        }
    }

    /**
     * Removes the pending redraw post. The runnable reposts only when it runs, so this ends the
     * loop.
     */
    public void endWatchRefresh() {
        if (mHandler != null) {
            mHandler.removeCallbacks(refreshWatchRunnable);
        }
    }

    public boolean isWidget() {
        return isWidget;
    }

    /**
     * Switches onDraw between the widget path and the ImageView or wallpaper path.
     */
    public void setWidget(boolean isWidget) {
        this.isWidget = isWidget;
    }

    public boolean isLiveWallpaper() {
        return isLiveWallpaper;
    }

    /**
     * When true, onDraw leaves the ImageView alone, and wallpaper frames come from
     * setLiveWallpaper(Canvas, float).
     */
    public void setLiveWallpaper(boolean isLiveWallpaper) {
        this.isLiveWallpaper = isLiveWallpaper;
    }

    /**
     * Null-safe. A recycled bitmap cannot be drawn again, so it must be replaced before the next
     * frame uses it.
     */
    private void recycleBitmap(Bitmap bitmap) {
        if (bitmap != null) {
            bitmap.recycle();
        }
    }

    /**
     * Frees the background, frame, watch, phone, weather and step bitmaps; the ring, digit, plate
     * and mask bitmaps are not freed here. resetEverything rebuilds straight after calling it.
     */
    public void recycleAllBitmaps() {
        Log.d(TAG, "recycleAllBitmaps()");
        recycleBitmap(backgroundBitmap);
        recycleBitmap(emptyWatch);
        recycleBitmap(watchIconBitmap);
        recycleBitmap(phoneIconBitmap);
        recycleBitmap(weatherIconBitmap);
        recycleBitmap(stepCounterBitmap);
    }

    private void drawNumbers(Canvas canvas) {
    }
}
