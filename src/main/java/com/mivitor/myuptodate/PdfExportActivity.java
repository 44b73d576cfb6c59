package com.mivitor.myuptodate;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;
import android.view.Gravity;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.io.IOException;

/**
 * Shows a visible progress view, then opens the Android print dialog for Save as PDF.
 * The activity closes once the print dialog returns.
 */
public class PdfExportActivity extends AppCompatActivity {

  public static final String EXTRA_HTML_PATH = "htmlPath";
  public static final String EXTRA_HTML_FILE = "htmlFile";
  public static final String EXTRA_TITLE = "title";
  public static final String EXTRA_SYSTEM_PRINT = "systemPrint";
  public static final String EXTRA_RESULT_ERROR = "error";

  private static final int PAGE_LOAD_FALLBACK_MS = 15000;
  private static final int POST_LOAD_DELAY_MS = 700;
  private static final int PRINT_PIPELINE_FALLBACK_MS = 6000;

  private final Handler mainHandler = new Handler(Looper.getMainLooper());

  private WebView webView;
  private ProgressBar progressBar;
  private File htmlPathFile;
  private String jobName = "content.pdf";
  private boolean pageLoadFinished = false;
  private boolean printPipelineStarted = false;
  private boolean isPrintTriggered = false;
  private boolean isAwaitingPrintReturn = false;
  private Runnable printPipelineFallback;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    try {
      htmlPathFile = resolveHtmlFile(getIntent());
      if (htmlPathFile == null || !htmlPathFile.isFile()) {
        finishWithError("Could not load PDF content.");
        return;
      }

      String title = getIntent().getStringExtra(EXTRA_TITLE);
      jobName = sanitizeFilename(title) + ".pdf";

      FrameLayout container = new FrameLayout(this);
      container.setBackgroundColor(Color.WHITE);

      webView = createExportWebView();
      PdfRenderBridge bridge = new PdfRenderBridge();
      bridge.onReady = () -> mainHandler.post(this::startPrintPipeline);
      webView.addJavascriptInterface(bridge, "MivitorPdfBridge");

      FrameLayout.LayoutParams contentParams = new FrameLayout.LayoutParams(
          FrameLayout.LayoutParams.MATCH_PARENT,
          FrameLayout.LayoutParams.MATCH_PARENT);
      contentParams.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
      contentParams.topMargin = dp(48);
      container.addView(webView, contentParams);

      progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
      FrameLayout.LayoutParams progressParams = new FrameLayout.LayoutParams(
          FrameLayout.LayoutParams.MATCH_PARENT,
          FrameLayout.LayoutParams.WRAP_CONTENT);
      progressParams.gravity = Gravity.TOP;
      progressParams.topMargin = dp(12);
      progressParams.leftMargin = dp(16);
      progressParams.rightMargin = dp(16);
      progressBar.setMax(100);
      progressBar.setProgress(8);
      container.addView(progressBar, progressParams);

      setContentView(container);

      webView.setWebViewClient(new WebViewClient() {
        @Override
        public void onPageFinished(WebView view, String url) {
          if (pageLoadFinished) {
            return;
          }
          pageLoadFinished = true;
          updateProgress(20);
          mainHandler.postDelayed(() -> beginContentPreparation(view), POST_LOAD_DELAY_MS);
        }
      });

      webView.loadUrl("file://" + htmlPathFile.getAbsolutePath());
      mainHandler.postDelayed(() -> {
        if (!pageLoadFinished && webView != null) {
          pageLoadFinished = true;
          updateProgress(20);
          beginContentPreparation(webView);
        }
      }, PAGE_LOAD_FALLBACK_MS);

    } catch (Exception e) {
      finishWithError(e.getMessage() == null ? "PDF export failed." : e.getMessage());
    }
  }

  private File resolveHtmlFile(Intent intent) {
    if (intent == null) {
      return null;
    }
    String fileName = safeString(intent.getStringExtra(EXTRA_HTML_FILE));
    if (!fileName.isEmpty()) {
      if (fileName.contains("/") || fileName.contains("\\")) {
        return null;
      }
      return withinCacheDir(new File(getCacheDir(), fileName));
    }
    String legacyPath = intent.getStringExtra(EXTRA_HTML_PATH);
    if (legacyPath != null && !legacyPath.trim().isEmpty()) {
      return withinCacheDir(new File(legacyPath));
    }
    return null;
  }

  private File withinCacheDir(File file) {
    try {
      String basePath = getCacheDir().getCanonicalPath() + File.separator;
      File canonical = file.getCanonicalFile();
      return canonical.getPath().startsWith(basePath) ? canonical : null;
    } catch (IOException e) {
      return null;
    }
  }

  @Override
  protected void onResume() {
    super.onResume();
    if (webView != null) {
      webView.onResume();
      webView.resumeTimers();
    }
    if (isAwaitingPrintReturn) {
      isAwaitingPrintReturn = false;
      isPrintTriggered = false;
      finish();
    }
  }

  @Override
  protected void onPause() {
    if (webView != null) {
      webView.onPause();
      webView.pauseTimers();
    }
    if (isPrintTriggered && !isFinishing()) {
      isAwaitingPrintReturn = true;
    }
    super.onPause();
  }

  @Override
  protected void onDestroy() {
    mainHandler.removeCallbacksAndMessages(null);
    if (printPipelineFallback != null) {
      mainHandler.removeCallbacks(printPipelineFallback);
      printPipelineFallback = null;
    }
    if (webView != null) {
      webView.stopLoading();
      webView.destroy();
      webView = null;
    }
    // A configuration change recreates the activity, which loads the same file again.
    if (htmlPathFile != null && !isChangingConfigurations()) {
      htmlPathFile.delete();
    }
    super.onDestroy();
  }

  private WebView createExportWebView() {
    WebView.enableSlowWholeDocumentDraw();

    WebView view = new WebView(this);
    WebSettings settings = view.getSettings();
    settings.setJavaScriptEnabled(true);
    settings.setDomStorageEnabled(true);
    settings.setSupportZoom(true);
    settings.setBuiltInZoomControls(true);
    settings.setDisplayZoomControls(false);
    settings.setLoadWithOverviewMode(true);
    settings.setUseWideViewPort(true);
    settings.setAllowFileAccess(true);
    settings.setAllowContentAccess(true);
    settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
    settings.setDefaultTextEncodingName("UTF-8");
    settings.setTextZoom(100);
    settings.setBlockNetworkLoads(true);
    settings.setBlockNetworkImage(false);
    settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.TEXT_AUTOSIZING);
    settings.setAllowFileAccessFromFileURLs(true);
    settings.setAllowUniversalAccessFromFileURLs(true);

    return view;
  }

  private void beginContentPreparation(WebView view) {
    updateProgress(28);
    printPipelineFallback = this::startPrintPipeline;
    mainHandler.postDelayed(printPipelineFallback, PRINT_PIPELINE_FALLBACK_MS);
    view.evaluateJavascript(buildReadinessScript(), null);
  }

  private void startPrintPipeline() {
    if (printPipelineStarted || isFinishing()) {
      return;
    }
    printPipelineStarted = true;
    if (printPipelineFallback != null) {
      mainHandler.removeCallbacks(printPipelineFallback);
      printPipelineFallback = null;
    }

    launchSystemPrint();
  }

  private void launchSystemPrint() {
    if (webView == null) {
      finishWithError("PDF export failed.");
      return;
    }
    updateProgress(100);
    PrintManager printManager = (PrintManager) getSystemService(Context.PRINT_SERVICE);
    if (printManager == null) {
      finishWithError("Print service unavailable.");
      return;
    }
    PrintDocumentAdapter adapter = webView.createPrintDocumentAdapter(jobName);
    PrintAttributes attributes = new PrintAttributes.Builder()
        .setMediaSize(PrintAttributes.MediaSize.ISO_A4)
        .setMinMargins(PrintAttributes.Margins.NO_MARGINS)
        .build();
    Intent result = new Intent();
    result.putExtra(EXTRA_SYSTEM_PRINT, true);
    result.putExtra("filename", jobName);
    setResult(RESULT_OK, result);
    isPrintTriggered = true;
    printManager.print(jobName, adapter, attributes);
    // Not finished here; onResume closes the activity after the print dialog returns
  }

  private static String buildReadinessScript() {
    return "(function(){"
        + "var done=false;"
        + "function notify(){"
        + "if(done)return;done=true;"
        + "try{if(window.MivitorPdfBridge){MivitorPdfBridge.onContentReady();return;}}catch(e){}"
        + "setTimeout(notify,100);}"
        + "setTimeout(notify,3500);"
        + "var waits=[];"
        + "Array.prototype.forEach.call(document.images||[],function(img){"
        + "if(!img.complete){waits.push(new Promise(function(resolve){"
        + "var timer=setTimeout(resolve,2000);"
        + "img.onload=function(){clearTimeout(timer);resolve();};"
        + "img.onerror=function(){clearTimeout(timer);resolve();};"
        + "}));}});"
        + "var fontWait=(document.fonts&&document.fonts.ready)?document.fonts.ready:Promise.resolve();"
        + "Promise.race([Promise.all([fontWait].concat(waits)),new Promise(function(r){setTimeout(r,2500);})])"
        + ".then(function(){setTimeout(notify,200);})"
        + ".catch(function(){setTimeout(notify,200);});"
        + "})();";
  }

  private void finishWithError(String message) {
    Intent result = new Intent();
    result.putExtra(EXTRA_RESULT_ERROR, message);
    setResult(RESULT_CANCELED, result);
    finish();
  }

  private void updateProgress(int percent) {
    if (progressBar != null) {
      progressBar.setProgress(Math.max(0, Math.min(100, percent)));
    }
  }

  private int dp(int value) {
    return Math.round(value * getResources().getDisplayMetrics().density);
  }

  private static String safeString(String value) {
    return value == null ? "" : value.trim();
  }

  private static String sanitizeFilename(String title) {
    String clean = String.valueOf(title == null ? "content" : title)
        .replaceAll("[<>:\"/\\\\|?*\\u0000-\\u001f]", "")
        .replaceAll("\\s+", " ")
        .trim();
    if (clean.length() > 80) {
      clean = clean.substring(0, 80);
    }
    return clean.isEmpty() ? "content" : clean;
  }

  static final class PdfRenderBridge {
    Runnable onReady;

    @JavascriptInterface
    public void onContentReady() {
      if (onReady != null) {
        Runnable r = onReady;
        onReady = null;
        r.run();
      }
    }
  }
}
