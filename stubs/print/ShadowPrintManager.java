// Stands in for the print spooler under Robolectric: print() runs the adapter once on A4
// (start, layout, write to <filesDir>/print/<jobName>.pdf, finish) instead of doing nothing.
package print;

import android.content.Context;
import android.os.*;
import android.print.*;
import android.print.PrintAttributes.*;
import android.print.PrintDocumentAdapter.*;
import java.io.File;
import org.robolectric.annotation.*;

@Implements(PrintManager.class)
public class ShadowPrintManager {
  @RealObject PrintManager real;

  @Implementation
  protected PrintJob print(String jobName, PrintDocumentAdapter adapter, PrintAttributes attributes)
      throws Exception {
    var f = PrintManager.class.getDeclaredField("mContext");
    f.setAccessible(true);
    var context = (Context) f.get(real);
    var file = new File(context.getFilesDir(), "print/" + jobName + ".pdf");
    file.getParentFile().mkdirs();
    var fd = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_WRITE_ONLY
        | ParcelFileDescriptor.MODE_CREATE | ParcelFileDescriptor.MODE_TRUNCATE);
    // The attributes argument is ignored, and layout always gets A4 at 300 dpi, color, with no
    // margins. Android's PrintManager uses the given attributes as the print dialog's starting
    // values.
    var a4 = new PrintAttributes.Builder().setMediaSize(MediaSize.ISO_A4)
        .setResolution(new Resolution("300", "300 dpi", 300, 300)).setMinMargins(Margins.NO_MARGINS)
        .setColorMode(PrintAttributes.COLOR_MODE_COLOR).build();
    Runnable finish = () -> {
      try { fd.close(); } catch (Exception ignored) { }
      adapter.onFinish();
    };
    var written = new WriteResultCallback() {
      @Override public void onWriteFinished(PageRange[] pages) { finish.run(); }
      @Override public void onWriteFailed(CharSequence error) { finish.run(); }
      @Override public void onWriteCancelled() { finish.run(); }
    };
    adapter.onStart();
    adapter.onLayout(null, a4, new CancellationSignal(), new LayoutResultCallback() {
      @Override public void onLayoutFinished(PrintDocumentInfo info, boolean changed) {
        adapter.onWrite(new PageRange[] {PageRange.ALL_PAGES}, fd, new CancellationSignal(), written);
      }
      @Override public void onLayoutFailed(CharSequence error) { finish.run(); }
      @Override public void onLayoutCancelled() { finish.run(); }
    }, new Bundle());
    // This stub always returns null, where Android's PrintManager hands back a PrintJob.
    return null;
  }
}
