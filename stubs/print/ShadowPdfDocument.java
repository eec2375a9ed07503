// Stands in for the PDF backend under Robolectric: pages are bitmap canvases, written as a
// PDF 1.4 with one JPEG image per page.
package print;

import android.graphics.*;
import android.graphics.pdf.PdfDocument;
import android.graphics.pdf.PdfDocument.*;
import java.io.*;
import java.util.*;
import org.robolectric.annotation.*;

@Implements(PdfDocument.class)
public class ShadowPdfDocument {
  final List<PageInfo> infos = new ArrayList<>();
  final List<Bitmap> bitmaps = new ArrayList<>();
  Page cur;
  boolean closed;

  void check(boolean open) {
    if (closed && open) throw new IllegalStateException("document is closed!");
    if (cur != null) throw new IllegalStateException("Current page not finished!");
  }

  @Implementation
  protected Page startPage(PageInfo info) throws Exception {
    check(true);
    Bitmap b = Bitmap.createBitmap(info.getPageWidth(), info.getPageHeight(), Bitmap.Config.ARGB_8888);
    b.eraseColor(Color.WHITE);
    bitmaps.add(b);
    var c = Page.class.getDeclaredConstructor(Canvas.class, PageInfo.class);
    c.setAccessible(true);
    return cur = c.newInstance(new Canvas(b), info);
  }

  @Implementation
  protected void finishPage(Page page) throws Exception {
    if (closed) throw new IllegalStateException("document is closed!");
    // A null page throws IllegalStateException here, whereas Android's PdfDocument throws
    // IllegalArgumentException for it.
    if (page == null || page != cur) throw new IllegalStateException("invalid page");
    infos.add(page.getInfo());
    cur = null;
    var m = Page.class.getDeclaredMethod("finish");
    m.setAccessible(true);
    m.invoke(page);
  }

  @Implementation
  protected List<PageInfo> getPages() {
    return Collections.unmodifiableList(infos);
  }

  @Implementation
  protected void writeTo(OutputStream out) throws IOException {
    check(true);
    var pdf = new ByteArrayOutputStream();
    var xref = new ArrayList<Integer>();
    int n = infos.size();
    String kids = "";
    for (int i = 0; i < n; i++) kids += (3 + 3 * i) + " 0 R ";
    put(pdf, "%PDF-1.4\n");
    obj(pdf, xref, "<</Type/Catalog/Pages 2 0 R>>");
    obj(pdf, xref, "<</Type/Pages/Kids[" + kids + "]/Count " + n + ">>");
    for (int i = 0; i < n; i++) {
      PageInfo p = infos.get(i);
      int w = p.getPageWidth(), h = p.getPageHeight(), o = 3 + 3 * i;
      String draw = "q " + w + " 0 0 " + h + " 0 0 cm /I Do Q";
      obj(pdf, xref, "<</Type/Page/Parent 2 0 R/MediaBox[0 0 " + w + " " + h
          + "]/Resources<</XObject<</I " + (o + 2) + " 0 R>>>>/Contents " + (o + 1) + " 0 R>>");
      obj(pdf, xref, "<</Length " + draw.length() + ">>stream\n" + draw + "\nendstream");
      var jpeg = new ByteArrayOutputStream();
      // Each page is rasterized at one pixel per point and stored as a quality-90 JPEG. Android's
      // PdfDocument keeps drawing as vector content, so thin lines and small text come out blurred
      // here but sharp there.
      bitmaps.get(i).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
      obj(pdf, xref, "<</Type/XObject/Subtype/Image/Width " + w + "/Height " + h
          + "/ColorSpace/DeviceRGB/BitsPerComponent 8/Filter/DCTDecode/Length " + jpeg.size()
          + ">>stream\n" + jpeg.toString("ISO-8859-1") + "\nendstream");
    }
    int start = pdf.size();
    put(pdf, "xref\n0 " + (n = xref.size() + 1) + "\n0000000000 65535 f \n");
    for (int off : xref) put(pdf, String.format("%010d 00000 n \n", off));
    put(pdf, "trailer\n<</Size " + n + "/Root 1 0 R>>\nstartxref\n" + start + "\n%%EOF\n");
    pdf.writeTo(out);
  }

  @Implementation
  protected void close() {
    check(false);
    closed = true;
    bitmaps.clear();
  }

  static void obj(ByteArrayOutputStream pdf, List<Integer> xref, String body) {
    xref.add(pdf.size());
    put(pdf, xref.size() + " 0 obj\n" + body + "\nendobj\n");
  }

  static void put(ByteArrayOutputStream pdf, String s) {
    pdf.writeBytes(s.getBytes(java.nio.charset.StandardCharsets.ISO_8859_1));
  }
}
