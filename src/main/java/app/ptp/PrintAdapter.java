/*
 * Drives Android's print framework for a single photo. onLayout discards any previous PDF, builds
 * a new PrintedPdfDocument for the chosen attributes and declares one photo page. onWrite draws
 * the bitmap onto that page and streams the PDF to the destination, and onFinish closes the
 * document and recycles the bitmap. The framework calls onLayout before onWrite, so pdfDocument is
 * the state the two share. The adapter takes ownership of the bitmap it is given and releases it
 * in onFinish.
 */
package app.ptp;

import android.graphics.Bitmap;
import android.graphics.pdf.PdfDocument;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.pdf.PrintedPdfDocument;
import android.util.Log;

import java.io.FileOutputStream;

/**
 * PrintDocumentAdapter that prints a single bitmap, scaled to fit and centred
 * on one page, using PrintedPdfDocument.
 */
public final class PrintAdapter extends PrintDocumentAdapter {
    public PrintedPdfDocument pdfDocument;
    /**
     * Ensures the bitmap is recycled at most once, even if onFinish runs again.
     */
    public boolean recycled = false;
    public final PrintPlugin plugin;
    public final Bitmap bitmap;

    public PrintAdapter(PrintPlugin plugin, Bitmap bitmap) {
        this.plugin = plugin;
        this.bitmap = bitmap;
    }

    @Override
    public void onFinish() {
        if (pdfDocument != null) {
            pdfDocument.close();
        }
        pdfDocument = null;
        if (!recycled) {
            bitmap.recycle();
            recycled = true;
        }
    }

    @Override
    public void onLayout(PrintAttributes oldAttributes,
                         PrintAttributes newAttributes,
                         CancellationSignal cancellationSignal,
                         LayoutResultCallback callback,
                         Bundle extras) {
        // Layout can repeat, for example when the user changes paper size or options, so the
        // previous document is closed before a new one is built.
        if (pdfDocument != null) {
            pdfDocument.close();
        }
        pdfDocument = null;

        if (cancellationSignal != null && cancellationSignal.isCanceled()) {
            callback.onLayoutCancelled();
            return;
        }

        pdfDocument = new PrintedPdfDocument(
            plugin.activity,
            newAttributes
        );

        PrintDocumentInfo info = new PrintDocumentInfo.Builder("Studio Photo")
            .setContentType(PrintDocumentInfo.CONTENT_TYPE_PHOTO)
            .setPageCount(1)
            .build();

        // true marks the layout as changed, because every call creates a fresh document.
        callback.onLayoutFinished(info, true);
    }

    @Override
    public void onWrite(PageRange[] pages,
                        ParcelFileDescriptor destination,
                        CancellationSignal cancellationSignal,
                        WriteResultCallback callback) {
        final Bitmap bitmapToUse = bitmap;
        Bitmap scaledBitmap = null;
        PdfDocument.Page page = null;
        try {
            if (cancellationSignal != null && cancellationSignal.isCanceled()) {
                callback.onWriteCancelled();
                return;
            }

            try {
                // With no document from onLayout there is nothing to draw, so the method returns
                // early.
                PrintedPdfDocument pdf = pdfDocument;
                if (pdf == null) return;

                page = pdf.startPage(0);

                int pageWidth = page.getCanvas().getWidth();
                int pageHeight = page.getCanvas().getHeight();

                float bitmapWidth = bitmapToUse.getWidth();
                float bitmapHeight = bitmapToUse.getHeight();

                // Fit-inside scaling: a 3000x2000 bitmap on a 600x800 page gives min(0.2, 0.4) =
                // 0.2. It is drawn at 600x400 with left 0 and top (800-400)/2 = 200.
                float scale = Math.min(
                    pageWidth / bitmapWidth,
                    pageHeight / bitmapHeight
                );

                int scaledWidth = (int)(bitmapWidth * scale);
                int scaledHeight = (int)(bitmapHeight * scale);

                float left = (pageWidth - scaledWidth) / 2f;
                float top = (pageHeight - scaledHeight) / 2f;

                scaledBitmap = Bitmap.createScaledBitmap(bitmapToUse, scaledWidth, scaledHeight, true);
                page.getCanvas().drawBitmap(scaledBitmap, left, top, null);

                pdf.finishPage(page);

                // Closing the stream after writeTo pushes the PDF into the destination descriptor
                // before success is reported.
                try (FileOutputStream os = new FileOutputStream(destination.getFileDescriptor())) {
                    pdf.writeTo(os);
                }

                // The document has only one page, so all pages are reported as written.
                callback.onWriteFinished(new PageRange[]{PageRange.ALL_PAGES});
            } catch (Exception e) {
                Log.e("PrintPlugin", "Error writing print document", e);
                callback.onWriteFailed(e.getMessage());
            }
        } finally {
            // createScaledBitmap can return the source itself when the size is unchanged. That
            // instance is left for onFinish to recycle, and only a separate scaled copy is freed
            // here.
            if (scaledBitmap != null && !scaledBitmap.equals(bitmapToUse)) {
                scaledBitmap.recycle();
            }
        }
    }
}
