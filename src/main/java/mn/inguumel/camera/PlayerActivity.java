/*
 * Plays either a live stream or one day of recorded video from a single device channel through
 * HPNetSDK, with all views built in code. onCreate reads the connection and device parameters from
 * the launching Intent, builds the UI and starts SDK initialisation. Playback begins only after
 * both the SDK init callback and surfaceCreated have fired, since both go through maybeStart.
 * Every start path calls stopAll first, so at most one of live or rec exists. SDK callbacks and
 * the record search are posted back to the main-thread Handler, so all state fields are touched on
 * the UI thread.
 */
package mn.inguumel.camera;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import hik.common.os.hpnetsdk.HPNetSDK;
import hik.common.os.hpnetsdk.callback.InitCallback;
import hik.common.os.hpnetsdk.callback.PlaybackCallback;
import hik.common.os.hpnetsdk.callback.PreviewCallback;
import hik.common.os.hpnetsdk.error.HPNetError;
import hik.common.os.hpnetsdk.error.HPNetSDKException;
import hik.common.os.hpnetsdk.player.HPNetPlaybackPlayer;
import hik.common.os.hpnetsdk.player.HPNetPreviewPlayer;
import hik.common.os.hpnetsdk.player.IPlayer;
import hik.common.os.hpnetsdk.player.param.HPNetPlayerParam;
import hik.common.os.hpnetsdk.record.HPNetRecordFile;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/** Live and recording player built on HPNetSDK. */
public class PlayerActivity extends Activity implements SurfaceHolder.Callback {
  // ===== theme =====
  private static final int BG = 0xFF05080F, CARD = 0xFF0E1522, LINE = 0xFF1B2433,
      TEXT = 0xFFE8EDF5, MUTED = 0xFF93A0B4, BLUE = 0xFF2F6BFF, RED = 0xFFD92D20;
  /**
   * Parallel arrays: index i sends SPEEDS[i] to setPlaybackSpeed and shows SPEED_LABELS[i]. Index
   * 3 is the "1" entry that startRec resets to, and changeSpeed moves one index at a time without
   * leaving the array.
   */
  private static final int[] SPEEDS = {7, 5, 3, 1, 2, 4, 6};
  private static final String[] SPEED_LABELS = {"1/8", "1/4", "1/2", "1", "2", "4", "8"};

  /**
   * SDK callbacks, the record-search thread, the OSD ticker and the snapshot delay all post
   * through this main-looper Handler, so the fields below are only changed on the UI thread.
   */
  private final Handler ui = new Handler(Looper.getMainLooper());
  /**
   * Holds one saved key per device under "key_" + serial. safeKey reads it and askSafeKey writes
   * it.
   */
  private SharedPreferences prefs;

  // auth + params
  private String domain, token, appKey, serial, name, sub;
  /**
   * Set from the "channel" extra, or 1 when that extra is absent.
   */
  private int channel;

  // state
  private boolean sdkReady, surfaceReady, playing, paused, hd, soundOn;
  /**
   * Only ever "live" or "rec"; onCreate maps any other extra value to "live".
   */
  private String mode; // live | rec
  /**
   * Always at local midnight (onCreate and shiftDay truncate it), so adding N seconds to a clone
   * gives that time of the selected day.
   */
  private Calendar day;
  private int speedIdx = 3;
  /**
   * live and rec are never both non-null: startLive and startRec call stopAll, which releases and
   * nulls both, before creating a player.
   */
  private HPNetPreviewPlayer live;
  private HPNetPlaybackPlayer rec;
  /**
   * One adapter serves both player kinds, so messages from live and rec share the same onMessage
   * and onFail handling.
   */
  private final PlayerCallbackAdapter cb = new PlayerCallbackAdapter();
  /**
   * The self-rescheduling OSD runnable. It is non-null only while startOsd's chain is running, and
   * stopOsd removes it by identity.
   */
  private Runnable osdTick;

  // views
  private SurfaceView surface;
  private TextView badge, status, dayLabel, timeLabel, speedLabel;
  private TimelineView timeline;
  private LinearLayout livePanel, recPanel;
  private Button tabLive, tabRec, btnLivePlay, btnSound, btnQuality, btnRecPlay;

  @Override
  protected void onCreate(Bundle b) {
    super.onCreate(b);
    Intent it = getIntent();
    domain = it.getStringExtra("domain"); token = it.getStringExtra("token"); appKey = it.getStringExtra("appKey");
    serial = it.getStringExtra("serial"); channel = it.getIntExtra("channel", 1);
    name = it.getStringExtra("name"); sub = it.getStringExtra("sub");
    // Any mode extra other than "rec", including null, opens in live mode.
    mode = "rec".equals(it.getStringExtra("mode")) ? "rec" : "live";
    prefs = getSharedPreferences("hikplayer", MODE_PRIVATE);
    getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    getWindow().setStatusBarColor(BG);
    getWindow().setNavigationBarColor(BG);
    // Truncating to midnight makes day.equals(today) comparisons in renderDay and defaultSec work.
    day = Calendar.getInstance(); midnight(day);

    buildUi();
    // The status overlay is shown before init, because initialisation finishes asynchronously in
    // the callback below.
    showStatus("Тоглуулагчийг эхлүүлж байна…");
    HPNetSDK.INSTANCE.openLog(false);
    // sdkReady is set only on success. After a failure it stays false, so maybeStart never starts
    // a player and the error text stays on screen.
    HPNetSDK.INSTANCE.initWithAreaDomain(getApplication(), domain, token, appKey, new InitCallback() {
      @Override public void onInitSuccess() { ui.post(() -> { sdkReady = true; maybeStart(); }); }
      @Override public void onInitFail(HPNetError e) { ui.post(() -> showError("SDK эхлүүлж чадсангүй", e == null ? null : e.getCode(), e == null ? null : e.getMessage())); }
    });
  }

  /**
   * Pausing releases both players. onResume restarts only if both readiness flags are still set;
   * when the surface was destroyed meanwhile, surfaceCreated triggers the restart instead.
   */
  @Override protected void onPause() { super.onPause(); stopAll(); }
  @Override protected void onResume() { super.onResume(); if (sdkReady && surfaceReady && !playing) maybeStart(); }
  @Override protected void onDestroy() { stopAll(); super.onDestroy(); }

  // ===== surface =====
  @Override public void surfaceCreated(SurfaceHolder h) { surfaceReady = true; maybeStart(); }
  /**
   * Size changes need no action; the players draw to the SurfaceView given at creation.
   */
  @Override public void surfaceChanged(SurfaceHolder h, int f, int w, int hi) { }
  /**
   * Clearing the flag makes maybeStart wait for a new surface before starting any player.
   */
  @Override public void surfaceDestroyed(SurfaceHolder h) { surfaceReady = false; }

  // ===== start / stop =====
  private void maybeStart() {
    // Whichever of SDK init and surface creation arrives second passes this gate and starts
    // playback.
    if (!sdkReady || !surfaceReady) return;
    // Rec mode starts at defaultSec: ten minutes before now for today, or 08:00 for a past day.
    if ("live".equals(mode)) startLive(); else startRec(defaultSec());
  }

  /**
   * Returns null when no key has been saved for this serial; callers pass it to the SDK as is.
   */
  private String safeKey() { return prefs.getString("key_" + serial, null); }

  private void startLive() {
    // Releases any previous player and resets playing, paused and soundOn before the new
    // connection.
    stopAll();
    showStatus("Холбогдож байна…");
    try {
      live = HPNetSDK.INSTANCE.createPreviewPlayer(new HPNetPlayerParam(serial, channel, surface), cb);
      if (live == null) { showError("Тоглуулагч үүссэнгүй", null, null); return; }
      // hd switches the first argument between 2 and 0. Success arrives later through onMessage
      // rather than as a return value.
      live.startRealPlay(hd ? 2 : 0, safeKey());
    } catch (Throwable t) { showError("Live эхлүүлж чадсангүй", t.getClass().getSimpleName(), t.getMessage()); }
  }

  private void startRec(int sec) {
    stopAll();
    // A fresh player is set back to the "1" speed entry, and the label is redrawn to match.
    speedIdx = 3; renderSpeed();
    timeline.setPosition(sec);
    showStatus("Бичлэг хайж байна…");

    // from is midnight of the selected day and to is endOfDay, capped at now. start is midnight
    // plus sec; sec = 28800 gives 08:00:00.
    Calendar from = (Calendar) day.clone();
    Calendar to = endOfDay();
    Calendar start = (Calendar) day.clone(); start.add(Calendar.SECOND, sec);

    try {
      // The player is created on the UI thread. Only the record search below runs on a separate
      // thread.
      rec = HPNetSDK.INSTANCE.createPlaybackPlayer(new HPNetPlayerParam(serial, channel, surface), cb);
    } catch (Throwable t) { showError("Тоглуулагч үүссэнгүй", t.getClass().getSimpleName(), t.getMessage()); return; }
    if (rec == null) { showError("Тоглуулагч үүссэнгүй", null, null); return; }

    // Captures this player so the posted result can detect whether it is still the current one.
    final HPNetPlaybackPlayer p = rec;
    new Thread(() -> {
      List<HPNetRecordFile> found = null; String ec = null, em = null;
      // Any failure is reduced to a code/message pair. For HPNetSDKException the SDK code is used,
      // otherwise the exception class name.
      try { found = p.searchRecordFile(from, to); } catch (HPNetSDKException e) { ec = e.getCode(); em = e.getMessage(); } catch (Throwable t) { ec = t.getClass().getSimpleName(); em = t.getMessage(); }
      final List<HPNetRecordFile> fr = found; final String fec = ec, fem = em;
      ui.post(() -> {
        // Dropped when stopAll or a later startRec has replaced rec in the meantime, so a stale
        // search never starts playback.
        if (p != rec) return; // superseded
        if (fec != null) { showError("Бичлэг хайж чадсангүй", fec, fem); return; }
        List<int[]> segs = new ArrayList<>();
        if (fr != null) for (HPNetRecordFile f : fr) {
          // Converts each file's start and end to seconds since midnight. A file from 23:30 to
          // 00:15 next day gives s0 = 84600, and s1 is then set to 86399.
          int s0 = secOfDay(f.getStartTime());
          int s1 = secOfDay(f.getEndTime());
          // A segment that doesn't end on the selected day runs through to the end of that day,
          // and one that began the day before starts at its midnight.
          if (f.getEndTime().get(Calendar.DAY_OF_YEAR) != day.get(Calendar.DAY_OF_YEAR)) s1 = 86399;
          if (f.getStartTime().get(Calendar.DAY_OF_YEAR) != day.get(Calendar.DAY_OF_YEAR)) s0 = 0;
          // Zero-length or inverted spans are dropped. Each kept segment is {startSec, endSec,
          // type}, and TimelineView colours type 1 differently.
          if (s1 > s0) segs.add(new int[]{s0, s1, f.getType()});
        }
        // Replaced even when empty, so bars from a previous search disappear.
        timeline.setSegments(segs);
        if (segs.isEmpty()) { showStatus("Энэ өдөр бичлэг олдсонгүй."); return; }
        showStatus("Ачаалж байна…");
        // Plays from the chosen second to the end bound, passing the saved key. Playing state is
        // set only when onMessage later reports it.
        try { p.startPlayback(start, to, safeKey()); } catch (Throwable e) { showError("Бичлэг тоглуулж чадсангүй", e.getClass().getSimpleName(), e.getMessage()); }
      });
    }).start();
  }

  /**
   * Seeks in place only while a rec player is playing. If seekPlayback returns false or throws, or
   * nothing is playing, it falls back to startRec, which creates a new player and searches again.
   */
  private void seekTo(int sec) {
    if (rec != null && playing) {
      Calendar c = (Calendar) day.clone(); c.add(Calendar.SECOND, sec);
      boolean ok = false;
      try { ok = rec.seekPlayback(c); } catch (Throwable ignored) { }
      if (ok) return;
    }
    startRec(sec); // fall back to restarting playback at sec
  }

  private void stopAll() {
    // The ticker is stopped first so it cannot query a player that is being released.
    stopOsd();
    playing = false; paused = false;
    // Exceptions from stop or recycle are swallowed, and the field is nulled anyway, so a player
    // that failed to stop is never reused.
    if (live != null) { try { live.stopRealPlay(); live.recycle(); } catch (Throwable ignored) { } live = null; }
    if (rec != null) { try { rec.stopPlayback(); rec.recycle(); } catch (Throwable ignored) { } rec = null; }
    // Sound state belongs to the released player, so a new player starts muted in the UI.
    soundOn = false;
    renderButtons();
  }

  // ===== messages / errors =====
  private void onMessage(int m) {
    switch (m) {
      // 101 and 201 both mark playback as running and hide the overlay. Only 201 starts the OSD
      // ticker that moves the timeline.
      case 101: case 201:
        playing = true; paused = false; hideStatus();
        if (m == 201) startOsd();
        break;
      // 203 and 204 only flip paused; togglePlay also flips it directly after a successful call.
      case 203: paused = true; break;
      case 204: paused = false; break;
      case 205: renderSpeed(); break;
      case 202:
        playing = false; showStatus("Бичлэг дууслаа."); break;
      // In each remaining pair playback stops and a fixed status is shown. Some messages include
      // the code m for display.
      case 105: case 208:
        playing = false; showStatus("Энэ сувгийг өөр хүн үзэж байна (" + m + ")."); break;
      case 103: case 206:
        playing = false; showStatus("Үнэгүй үзэх хугацаа дууслаа (" + m + "). Hikvision багц шаардлагатай."); break;
      case 104: case 207:
        playing = false; showStatus("Токен өөрчлөгдлөө. Буцаад дахин нээнэ үү."); break;
    }
    renderButtons();
  }

  private void onFail(int operation, HPNetError e) {
    // A null error yields "", so neither substring check below matches.
    String ec = e == null ? "" : String.valueOf(e.getCode());
    // safe key missing or wrong -> ask for it
    if (ec.contains("400036") || ec.contains("400035")) {
      playing = false; askSafeKey(ec.contains("400036")); return;
    }
    // Only operation 0 clears playing here, but operation 999 also clears it through showError.
    if (operation == 0) playing = false;
    String msg;
    // Operations 5, 7 and 6 get their own texts; everything else, including 0 and 999, gets the
    // generic load-failure text.
    if (operation == 5) msg = "Зураг авч чадсангүй";
    else if (operation == 7) msg = "Хурд өөрчилж чадсангүй";
    else if (operation == 6) msg = "Чанар солих боломжгүй";
    else msg = "Дүрс татаж чадсангүй";
    // Operations 0 and 999 cover the video with the overlay. Others only show a toast and leave
    // the video visible.
    if (operation == 0 || operation == 999) showError(msg, ec, e == null ? null : e.getMessage());
    else toast(msg + " (" + ec + ")");
    renderButtons();
  }

  private void askSafeKey(boolean wrong) {
    final EditText input = new EditText(this);
    // Visible-password input shows the typed characters and avoids text suggestions.
    input.setInputType(android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
    input.setHint("ABCDEF");
    new AlertDialog.Builder(this)
        .setTitle(wrong ? "Шифрлэлтийн код буруу байна" : "Шифрлэлтийн код")
        .setMessage("Энэ NVR-ийн дүрс шифрлэгдсэн байна. Наалт дээрх 6 үсэг эсвэл тохируулсан кодыг оруулна уу.")
        .setView(input)
        .setPositiveButton("Үзэх", (d, w) -> {
          // The trimmed text, possibly empty, replaces the saved key for this serial. maybeStart
          // then retries the current mode with it.
          prefs.edit().putString("key_" + serial, input.getText().toString().trim()).apply();
          maybeStart();
        })
        .setNegativeButton("Болих", (d, w) -> showStatus("Шифрлэлтийн код шаардлагатай."))
        .show();
  }

  /**
   * stopOsd first, so only one ticker chain ever runs.
   */
  private void startOsd() { stopOsd(); osdTick = new Runnable() { @Override public void run() {
    // Skipped while the user drags, so the poll does not move the timeline under the finger. OSD
    // times from a different day-of-year are ignored.
    if (rec != null && playing && !timeline.dragging) {
      try { Calendar c = rec.getOSDTime(); if (c != null && c.get(Calendar.DAY_OF_YEAR) == day.get(Calendar.DAY_OF_YEAR)) { int s = secOfDay(c); timeline.setPosition(s); timeLabel.setText(hms(s)); } } catch (Throwable ignored) { }
    }
    // Reposts itself every 1000 ms until stopOsd removes this same Runnable.
    ui.postDelayed(this, 1000);
  }}; ui.postDelayed(osdTick, 1000); }
  private void stopOsd() { if (osdTick != null) ui.removeCallbacks(osdTick); osdTick = null; }

  // ===== controls =====
  private void togglePlay() {
    // Live mode starts only when nothing is playing and no player exists. Otherwise it stops,
    // including while a connection is still pending.
    if ("live".equals(mode)) { if (!playing && live == null) startLive(); else stopAll(); return; }
    // While rec is playing, it pauses or resumes. paused flips only if the SDK call did not throw.
    if (rec != null && playing) { try { if (paused) rec.resumePlayback(); else rec.pausePlayback(); paused = !paused; } catch (Throwable t) { toast("Алдаа: " + t.getMessage()); } renderButtons(); return; }
    // With nothing playing in rec mode, it restarts at the timeline's current position.
    startRec(timeline.position);
  }
  private void toggleSound() {
    // Uses the live player when present, otherwise rec. soundOn flips only when the SDK call
    // returns true.
    IPlayer p = live != null ? live : rec; if (p == null) return;
    boolean ok = soundOn ? p.closePlaySound() : p.openPlaySound();
    if (ok) soundOn = !soundOn; else toast("Дуу асаах боломжгүй");
    renderButtons();
  }
  private void snapshot() {
    IPlayer p = live != null ? live : rec; if (p == null || !playing) { toast("Эхлээд дүрс тоглуулна уу"); return; }
    // Saved in the app-specific pictures folder; the name carries serial, channel and a
    // millisecond timestamp to keep files apart.
    File dir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
    final String path = new File(dir, "acme-" + serial + "-" + channel + "-" + System.currentTimeMillis() + ".jpg").getAbsolutePath();
    if (p.capturePicture(path)) {
      // The gallery insert waits 800 ms after capturePicture returns true. The success toast is
      // shown whether or not the insert succeeds.
      ui.postDelayed(() -> {
        try { MediaStore.Images.Media.insertImage(getContentResolver(), path, name, "Acme Camera"); } catch (Throwable ignored) { }
        toast("Зураг хадгалагдлаа (Gallery)");
      }, 800);
    } else toast("Зураг авч чадсангүй");
  }
  /**
   * dir is -1 or +1. From speedIdx 3, +1 sends SPEEDS[4] = 2 and shows "2×"; steps past either end
   * are ignored.
   */
  private void changeSpeed(int dir) {
    if (rec == null || !playing) return;
    int n = speedIdx + dir; if (n < 0 || n >= SPEEDS.length) return;
    // speedIdx changes only after setPlaybackSpeed returns without throwing, so the label keeps
    // the last accepted speed.
    try { rec.setPlaybackSpeed(SPEEDS[n]); speedIdx = n; renderSpeed(); } catch (Throwable t) { toast("Хурд өөрчилж чадсангүй"); }
  }
  private void setMode(String m) {
    // Re-selecting the current tab does nothing, so playback is not restarted.
    if (m.equals(mode)) return;
    mode = m;
    livePanel.setVisibility("live".equals(m) ? View.VISIBLE : View.GONE);
    recPanel.setVisibility("rec".equals(m) ? View.VISIBLE : View.GONE);
    // maybeStart runs the new mode's start path, which releases the other mode's player through
    // stopAll.
    styleTabs(); maybeStart();
  }
  private void shiftDay(int d) {
    Calendar c = (Calendar) day.clone(); c.add(Calendar.DATE, d);
    Calendar today = Calendar.getInstance(); midnight(today);
    // Moves forward only up to today: shifting today by +1 gives tomorrow's midnight, which is
    // after today's, so it is ignored.
    if (c.after(today)) return;
    // Clears segments before the new search so the previous day's bars do not show during loading.
    day = c; renderDay(); timeline.setSegments(new ArrayList<int[]>()); startRec(defaultSec());
  }

  // ===== UI build =====
  private void buildUi() {
    // Root FrameLayout holding a ScrollView with one vertical column; every panel below is added
    // to that column.
    FrameLayout root = new FrameLayout(this);
    root.setBackgroundColor(BG);
    ScrollView scroll = new ScrollView(this); scroll.setFillViewport(true);
    LinearLayout col = new LinearLayout(this); col.setOrientation(LinearLayout.VERTICAL);
    col.setPadding(0, dp(8), 0, dp(24));
    scroll.addView(col);
    root.addView(scroll);

    // top bar
    LinearLayout top = row(); top.setPadding(dp(6), dp(6), dp(12), dp(6));
    Button back = flat("‹", 28); back.setOnClickListener(v -> finish());
    top.addView(back, new LinearLayout.LayoutParams(dp(44), dp(44)));
    LinearLayout ti = new LinearLayout(this); ti.setOrientation(LinearLayout.VERTICAL);
    TextView title = text(name, 17, TEXT, true); title.setSingleLine(true);
    // Falls back to the serial when sub is null or empty.
    TextView subtitle = text(((this.sub == null || this.sub.isEmpty()) ? serial : this.sub) + " · HPNetSDK (туршилт)", 12, MUTED, false); subtitle.setSingleLine(true);
    ti.addView(title); ti.addView(subtitle);
    top.addView(ti, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
    // tabs
    LinearLayout tabs = row(); tabs.setBackground(round(CARD, LINE, 12)); tabs.setPadding(dp(3), dp(3), dp(3), dp(3));
    tabLive = flat("Live", 14); tabRec = flat("Бичлэг", 14);
    tabLive.setOnClickListener(v -> setMode("live")); tabRec.setOnClickListener(v -> setMode("rec"));
    tabs.addView(tabLive, new LinearLayout.LayoutParams(dp(64), dp(34)));
    tabs.addView(tabRec, new LinearLayout.LayoutParams(dp(78), dp(34)));
    top.addView(tabs);
    col.addView(top);

    // 16:9 video stage
    FrameLayout stage = new FrameLayout(this); stage.setBackgroundColor(0xFF000000);
    int w = getResources().getDisplayMetrics().widthPixels;
    // Registering this activity as surface callback feeds surfaceReady, one of maybeStart's two
    // gates.
    surface = new SurfaceView(this); surface.getHolder().addCallback(this);
    stage.addView(surface, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    badge = text("LIVE", 11, 0xFFFFFFFF, true); badge.setPadding(dp(8), dp(3), dp(8), dp(3));
    FrameLayout.LayoutParams bl = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.START);
    bl.setMargins(dp(10), dp(10), 0, 0);
    stage.addView(badge, bl);
    // A full-stage overlay that showStatus and showError reveal and hideStatus removes when
    // playback starts.
    status = text("", 14, TEXT, false); status.setGravity(Gravity.CENTER); status.setPadding(dp(20), dp(20), dp(20), dp(20)); status.setBackgroundColor(0xE60C1524);
    stage.addView(status, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    // Height is screen width × 9 / 16; a 1080 px wide screen gives 607 px.
    col.addView(stage, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, w * 9 / 16));

    // ===== LIVE panel =====
    livePanel = new LinearLayout(this); livePanel.setOrientation(LinearLayout.VERTICAL); livePanel.setPadding(dp(12), dp(14), dp(12), 0);
    LinearLayout lb = row(); lb.setBackground(round(CARD, LINE, 16)); lb.setPadding(dp(6), dp(6), dp(6), dp(6));
    btnLivePlay = flat("■", 20); btnSound = flat("🔇", 18); btnQuality = flat("SD", 14); Button cap = flat("📷", 18);
    btnLivePlay.setOnClickListener(v -> togglePlay());
    btnSound.setOnClickListener(v -> toggleSound());
    // Flips hd and restarts live, since the stream choice is passed only in startRealPlay.
    btnQuality.setOnClickListener(v -> { hd = !hd; renderButtons(); startLive(); });
    cap.setOnClickListener(v -> snapshot());
    for (Button b : new Button[]{btnLivePlay, btnSound, btnQuality, cap}) lb.addView(b, new LinearLayout.LayoutParams(0, dp(48), 1));
    livePanel.addView(lb);
    col.addView(livePanel);

    // ===== REC panel =====
    recPanel = new LinearLayout(this); recPanel.setOrientation(LinearLayout.VERTICAL); recPanel.setPadding(dp(12), dp(14), dp(12), 0);
    LinearLayout dr = row(); dr.setGravity(Gravity.CENTER_VERTICAL);
    Button prev = pill("‹ Өмнөх"); Button next = pill("Дараах ›");
    prev.setOnClickListener(v -> shiftDay(-1)); next.setOnClickListener(v -> shiftDay(1));
    dayLabel = text("", 15, TEXT, true); dayLabel.setGravity(Gravity.CENTER);
    dr.addView(prev, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dp(40)));
    dr.addView(dayLabel, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
    dr.addView(next, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dp(40)));
    recPanel.addView(dr);

    timeline = new TimelineView(this); timeline.setBackground(round(CARD, LINE, 14));
    LinearLayout.LayoutParams tl = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(76));
    tl.setMargins(0, dp(12), 0, 0); recPanel.addView(timeline, tl);

    LinearLayout tr = row(); tr.setGravity(Gravity.CENTER); tr.setPadding(0, dp(14), 0, 0);
    Button m10 = pill("↺ 10с"), p10 = pill("10с ↻");
    timeLabel = text("--:--:--", 16, TEXT, true); timeLabel.setGravity(Gravity.CENTER);
    // Jumps 10 s back or forward from the timeline position, clamped to 0..86399, through seekTo's
    // in-place-or-restart logic.
    m10.setOnClickListener(v -> seekTo(Math.max(0, timeline.position - 10)));
    p10.setOnClickListener(v -> seekTo(Math.min(86399, timeline.position + 10)));
    tr.addView(m10, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dp(40)));
    tr.addView(timeLabel, new LinearLayout.LayoutParams(dp(120), ViewGroup.LayoutParams.WRAP_CONTENT));
    tr.addView(p10, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dp(40)));
    recPanel.addView(tr);

    LinearLayout tp = row(); tp.setGravity(Gravity.CENTER); tp.setPadding(0, dp(14), 0, 0);
    Button slower = circle("«", CARD), faster = circle("»", CARD); btnRecPlay = circle("❚❚", BLUE);
    speedLabel = text("1×", 18, 0xFFFFFFFF, true); speedLabel.setGravity(Gravity.CENTER);
    slower.setOnClickListener(v -> changeSpeed(-1)); faster.setOnClickListener(v -> changeSpeed(1));
    btnRecPlay.setOnClickListener(v -> togglePlay());
    Button recCap = circle("📷", CARD); recCap.setOnClickListener(v -> snapshot());
    LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(dp(54), dp(54)); cp.setMargins(dp(8), 0, dp(8), 0);
    tp.addView(slower, cp); tp.addView(speedLabel, new LinearLayout.LayoutParams(dp(56), ViewGroup.LayoutParams.WRAP_CONTENT));
    LinearLayout.LayoutParams mp = new LinearLayout.LayoutParams(dp(66), dp(66)); mp.setMargins(dp(8), 0, dp(8), 0); tp.addView(btnRecPlay, mp);
    tp.addView(faster, cp); tp.addView(recCap, cp);
    recPanel.addView(tp);

    TextView hint = text("Цагийн шугамыг чирж хүссэн мөчөө сонгоно уу.", 12, MUTED, false);
    hint.setGravity(Gravity.CENTER); hint.setPadding(0, dp(12), 0, 0);
    recPanel.addView(hint);
    col.addView(recPanel);

    // Initial visibility follows the mode from the Intent; setMode changes it later.
    livePanel.setVisibility("live".equals(mode) ? View.VISIBLE : View.GONE);
    recPanel.setVisibility("rec".equals(mode) ? View.VISIBLE : View.GONE);

    setContentView(root);
    // The render calls come last because they read views created above.
    styleTabs(); renderDay(); renderButtons(); renderSpeed();
  }

  private void styleTabs() {
    boolean live = "live".equals(mode);
    tabLive.setBackground(live ? round(BLUE, BLUE, 9) : null);
    tabRec.setBackground(!live ? round(BLUE, BLUE, 9) : null);
    tabLive.setTextColor(live ? 0xFFFFFFFF : MUTED);
    tabRec.setTextColor(live ? MUTED : 0xFFFFFFFF);
    badge.setBackground(round(live ? RED : BLUE, live ? RED : BLUE, 6));
    renderSpeed();
  }
  /**
   * Returns early until buildUi has created the buttons.
   */
  private void renderButtons() {
    if (btnLivePlay == null) return;
    // Shows the stop glyph whenever a live player object exists, even before playback is
    // confirmed.
    btnLivePlay.setText(live != null ? "■" : "▶");
    btnSound.setText(soundOn ? "🔊" : "🔇");
    btnQuality.setText(hd ? "HD" : "SD");
    btnRecPlay.setText((rec != null && playing && !paused) ? "❚❚" : "▶");
  }
  private void renderSpeed() {
    if (speedLabel != null) speedLabel.setText(SPEED_LABELS[speedIdx] + "×");
    // In rec mode the badge shows the current speed label as well.
    if (badge != null) badge.setText("live".equals(mode) ? "LIVE" : "БИЧЛЭГ · " + SPEED_LABELS[speedIdx] + "×");
  }
  private void renderDay() {
    Calendar today = Calendar.getInstance(); midnight(today);
    String s = String.format(Locale.US, "%04d-%02d-%02d", day.get(Calendar.YEAR), day.get(Calendar.MONTH) + 1, day.get(Calendar.DAY_OF_MONTH));
    // Both Calendars are at midnight, so equals is true exactly when the selected day is today.
    dayLabel.setText(day.equals(today) ? "Өнөөдөр · " + s : s);
  }
  private void showStatus(String s) { status.setText(s); status.setVisibility(View.VISIBLE); }
  private void hideStatus() { status.setVisibility(View.GONE); }
  private void showError(String stage, String code, String msg) {
    playing = false;
    StringBuilder sb = new StringBuilder(stage);
    if (code != null && !code.isEmpty()) sb.append("\n\nКод: ").append(code);
    if (msg != null && !msg.isEmpty()) sb.append("\n").append(msg);
    // Any code containing "10070" adds an extra explanatory line below the code and message.
    if (code != null && code.contains("10070")) sb.append("\n\nЭнэ түлхүүрт видео үзэх эрх алга (No permission).");
    showStatus(sb.toString()); renderButtons();
  }
  private void toast(String s) { Toast.makeText(this, s, Toast.LENGTH_SHORT).show(); }

  // ===== timeline =====
  private class TimelineView extends View {
    final Paint seg = new Paint(Paint.ANTI_ALIAS_FLAG), evt = new Paint(Paint.ANTI_ALIAS_FLAG), tick = new Paint(Paint.ANTI_ALIAS_FLAG),
        lab = new Paint(Paint.ANTI_ALIAS_FLAG), mid = new Paint(Paint.ANTI_ALIAS_FLAG), midtx = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Each entry is {startSec, endSec, type}, built in startRec.
     */
    List<int[]> segs = new ArrayList<>();
    /**
     * position is 0..86399 seconds of day. dragging is read by the OSD ticker; lastX is the
     * previous touch x for computing deltas.
     */
    int position; boolean dragging; float lastX;
    /**
     * dp(120) / 3600 px per second; at density 3, dp(120) = 360 px, giving 0.1 px/s and 8640 px
     * for a whole day.
     */
    final float pxPerSec = dp(120) / 3600f; // 120dp per hour
    TimelineView(Context c) {
      super(c);
      seg.setColor(0x8C2F6BFF); evt.setColor(0xCCF04438); tick.setColor(0xFF4A5A75); tick.setStrokeWidth(dp(1));
      lab.setColor(0xFF93A0B4); lab.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 11, getResources().getDisplayMetrics())); lab.setTextAlign(Paint.Align.CENTER);
      mid.setColor(0xFFF04438); mid.setStrokeWidth(dp(2));
      midtx.setColor(0xFFFFFFFF); midtx.setTypeface(Typeface.DEFAULT_BOLD); midtx.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 11, getResources().getDisplayMetrics()));
    }
    void setSegments(List<int[]> s) { segs = s; invalidate(); }
    /**
     * Clamps to the day, then updates timeLabel too, so every position change also refreshes the
     * time text.
     */
    void setPosition(int p) { position = Math.max(0, Math.min(86399, p)); timeLabel.setText(hms(position)); invalidate(); }
    @Override protected void onDraw(Canvas cv) {
      float w = getWidth(), h = getHeight(), cx = w / 2f;
      // Places position at the centre. Width 1000 gives cx 500; with position 3600 and 0.1 px/s,
      // x0 = 140 and second s is drawn at x0 + s * 0.1.
      float x0 = cx - position * pxPerSec; // x of timeline 0
      // recorded segments
      for (int[] s : segs) {
        float left = x0 + s[0] * pxPerSec, right = x0 + s[1] * pxPerSec;
        // Segments entirely outside the view are skipped.
        if (right < 0 || left > w) continue;
        // At least 2 px wide so very short recordings stay visible.
        RectF r = new RectF(left, dp(14), Math.max(left + 2, right), dp(38));
        cv.drawRect(r, s[2] == 1 ? evt : seg);
      }
      // minor ticks every 10 min, major every hour
      for (int m = 0; m <= 1440; m += 10) {
        float x = x0 + m * 60 * pxPerSec;
        // A 40 px margin keeps labels near the edges drawn while they scroll in or out.
        if (x < -40 || x > w + 40) continue;
        boolean hour = m % 60 == 0;
        cv.drawLine(x, h - dp(hour ? 16 : 9), x, h, tick);
        if (hour && m < 1440) cv.drawText(String.format(Locale.US, "%02d:00", m / 60), x, h - dp(20), lab);
      }
      // playhead
      cv.drawLine(cx, 0, cx, h, mid);
      String ts = hms(position); float tw = midtx.measureText(ts);
      Paint bgp = new Paint(Paint.ANTI_ALIAS_FLAG); bgp.setColor(0xFFF04438);
      // The label box is sized from the measured text width, with 4 dp padding on each side.
      cv.drawRoundRect(new RectF(cx + dp(4), dp(2), cx + dp(12) + tw, dp(18)), dp(4), dp(4), bgp);
      cv.drawText(ts, cx + dp(8), dp(14), midtx);
    }
    @Override public boolean onTouchEvent(MotionEvent e) {
      switch (e.getActionMasked()) {
        // Stops the enclosing ScrollView from taking the gesture, so drags reach this view.
        case MotionEvent.ACTION_DOWN: dragging = true; lastX = e.getX(); getParent().requestDisallowInterceptTouchEvent(true); return true;
        case MotionEvent.ACTION_MOVE: {
          float dx = e.getX() - lastX; lastX = e.getX();
          // Dragging right moves to earlier times: dx = 50 px at 0.1 px/s moves position back 500
          // s.
          setPosition(position - Math.round(dx / pxPerSec));
          return true;
        }
        case MotionEvent.ACTION_UP: case MotionEvent.ACTION_CANCEL:
          // The seek happens only on release or cancel, not during the drag.
          dragging = false; seekTo(position); return true;
      }
      return super.onTouchEvent(e);
    }
  }

  // ===== helpers =====
  private int dp(int v) { return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v, getResources().getDisplayMetrics()); }
  private LinearLayout row() { LinearLayout l = new LinearLayout(this); l.setOrientation(LinearLayout.HORIZONTAL); l.setGravity(Gravity.CENTER_VERTICAL); return l; }
  private TextView text(String s, int sp, int color, boolean bold) { TextView t = new TextView(this); t.setText(s); t.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp); t.setTextColor(color); if (bold) t.setTypeface(Typeface.DEFAULT_BOLD); return t; }
  /**
   * Strips the default button background, padding and minimum sizes so the given LayoutParams
   * decide the size.
   */
  private Button flat(String s, int sp) { Button b = new Button(this); b.setText(s); b.setAllCaps(false); b.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp); b.setTextColor(TEXT); b.setBackground(null); b.setPadding(0, 0, 0, 0); b.setMinHeight(0); b.setMinWidth(0); b.setMinimumHeight(0); b.setMinimumWidth(0); return b; }
  /**
   * A 999 dp corner radius fully rounds both ends of the pill.
   */
  private Button pill(String s) { Button b = flat(s, 13); b.setTypeface(Typeface.DEFAULT_BOLD); b.setPadding(dp(14), 0, dp(14), 0); b.setBackground(round(CARD, LINE, 999)); return b; }
  private Button circle(String s, int bg) { Button b = flat(s, 18); b.setTextColor(0xFFFFFFFF); GradientDrawable g = new GradientDrawable(); g.setShape(GradientDrawable.OVAL); g.setColor(bg); g.setStroke(dp(1), bg == BLUE ? BLUE : LINE); b.setBackground(g); return b; }
  private android.graphics.drawable.GradientDrawable round(int fill, int stroke, int radius) { GradientDrawable g = new GradientDrawable(); g.setColor(fill); g.setCornerRadius(dp(radius)); g.setStroke(dp(1), stroke); return g; }
  private static void midnight(Calendar c) { c.set(Calendar.HOUR_OF_DAY, 0); c.set(Calendar.MINUTE, 0); c.set(Calendar.SECOND, 0); c.set(Calendar.MILLISECOND, 0); }
  /**
   * Midnight plus 86399 s, capped at now, so a search for today never asks for times in the
   * future.
   */
  private Calendar endOfDay() { Calendar now = Calendar.getInstance(); Calendar e = (Calendar) day.clone(); e.add(Calendar.SECOND, 86399); return e.after(now) ? now : e; }
  /**
   * For today it returns ten minutes before now, floored at 0: at 00:05, max(0, 300 - 600) = 0.
   * For past days it returns 28800 (08:00).
   */
  private int defaultSec() { Calendar today = Calendar.getInstance(); midnight(today); if (day.equals(today)) { Calendar now = Calendar.getInstance(); return Math.max(0, secOfDay(now) - 10 * 60); } return 8 * 3600; }
  /**
   * Uses only hour, minute and second; the date is ignored.
   */
  private static int secOfDay(Calendar c) { return c.get(Calendar.HOUR_OF_DAY) * 3600 + c.get(Calendar.MINUTE) * 60 + c.get(Calendar.SECOND); }
  /**
   * 3725 gives "01:02:05".
   */
  private static String hms(int s) { return String.format(Locale.US, "%02d:%02d:%02d", s / 3600, (s / 60) % 60, s % 60); }

  /**
   * One adapter serves both callback interfaces, so both players report through the same handlers.
   */
  private class PlayerCallbackAdapter implements PreviewCallback, PlaybackCallback {
    /**
     * Builds a new timestamped path in the app's movies folder on every call.
     */
    @Override public String getRecordFilePath(IPlayer player) {
      File dir = getExternalFilesDir(Environment.DIRECTORY_MOVIES);
      return new File(dir, "acme-" + System.currentTimeMillis() + ".mp4").getAbsolutePath();
    }
    /**
     * Reports 0 when the external files folder is unavailable.
     */
    @Override public long getFreeDiskSpace(IPlayer player) { File dir = getExternalFilesDir(null); return dir == null ? 0 : dir.getFreeSpace(); }
    /**
     * Both reports are posted to the UI thread, because onFail and onMessage change fields and
     * views.
     */
    @Override public void didOperateFail(IPlayer player, int operation, HPNetError error) { ui.post(() -> onFail(operation, error)); }
    @Override public void didReceivedMessage(IPlayer player, int messageCode) { ui.post(() -> onMessage(messageCode)); }
  }
}
