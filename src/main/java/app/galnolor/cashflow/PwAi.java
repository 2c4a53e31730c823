/*
 * Finds the four corners of a document page in a bitmap, or returns null with a reason in
 * lastInfo. find() first rejects images in which at least half of the sampled neighbouring pixel
 * pairs are identical. It then runs the ONNX model, which net() loads once and caches, on a
 * 320×320 copy and turns the output into a mask whose longer side is 1000 px. It keeps the largest
 * blob's outline, and bestQuad() picks the four-sided shape that overlaps it best. snap() and
 * inner() then refine the edges on a grey copy before the corners are scaled back, clamped and
 * ordered by order(). assets must be set before the first net() call, and find() rewrites lastInfo
 * on every call.
 */
package app.galnolor.cashflow;

import android.content.res.AssetManager;
import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.opencv.android.Utils;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfByte;
import org.opencv.core.MatOfInt;
import org.opencv.core.MatOfPoint;
import org.opencv.core.MatOfPoint2f;
import org.opencv.core.Point;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.dnn.Dnn;
import org.opencv.dnn.Net;
import org.opencv.imgproc.Imgproc;

/** ONNX page-outline finder built on OpenCV. */
final class PwAi {
    /**
     * Must be assigned before the first net() call: the load is attempted only once, so a null
     * here at that moment leaves the model unloaded for the rest of the process.
     */
    static AssetManager assets;
    /**
     * find() clears this on entry; net() writes it only when loading throws, and find() then keeps
     * that text instead of replacing it with "no model".
     */
    static String lastInfo = "";                 // diagnostic from the last model load or find()

    /**
     * Cached model shared by all find() calls; it stays null after a failed load.
     */
    private static Net net;
    /**
     * Set before any check, so a missing asset manager, a false PwPage.init() or an exception each
     * end loading for good and are not retried.
     */
    private static boolean tried;

    /**
     * Lazily reads the whole asset into memory, because the model is built from a byte buffer
     * rather than a file path; synchronized so concurrent first calls cannot load twice.
     */
    static synchronized Net net() {
        if (net == null && !tried) {
            tried = true;
            if (assets == null || !PwPage.init()) return null;
            try (InputStream in = assets.open("pw-doc.onnx")) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] b = new byte[65536];
                // Copies in 64 KiB chunks until read() returns 0 or -1 at end of stream.
                for (int n; (n = in.read(b)) > 0; ) out.write(b, 0, n);
                net = Dnn.readNetFromONNX(new MatOfByte(out.toByteArray()));
            } catch (Throwable t) {
                lastInfo = "model: " + t;
                net = null;
            }
        }
        return net;
    }

    /** The four page corners as x,y pairs in the bitmap's coordinates, or null. */
    static double[] find(Bitmap src) {
        lastInfo = "";
        if (src == null) return null;
        // Samples every second row and counts horizontally adjacent pairs with equal RGB, ignoring
        // alpha. Example: a 1000×800 bitmap gives 400 rows × 999 pairs = 399,600 pairs; 199,800
        // equal pairs reach the 0.5 ratio and the image is rejected.
        int W = src.getWidth(), H = src.getHeight();
        // One-row buffer reused for every sampled row.
        int[] px = new int[W];
        long same = 0, tot = 0;
        for (int y = 0; y < H; y += 2) {
            src.getPixels(px, 0, W, 0, y, W, 1);
            for (int x = 0; x < W - 1; x++, tot++) if ((px[x] & 0xFFFFFF) == (px[x + 1] & 0xFFFFFF)) same++;
        }
        if (tot > 0 && (double) same / tot >= 0.5) {
            lastInfo = String.format(Locale.ROOT, "screen %.2f", (double) same / tot);
            return null;
        }
        // The model is only requested after the uniformity check passes, so rejected images never
        // trigger a load.
        Net net = net();
        if (net == null) {
            if (lastInfo.isEmpty()) lastInfo = "no model";
            return null;
        }
        // All Mats are released in the finally block, including on the early null returns below.
        Mat img = new Mat(), resized = new Mat(), warped = new Mat(), mapF = new Mat(),
            binary = new Mat(), labels = new Mat(), stats = new Mat(), cents = new Mat();
        Mat in = null, out = null, prob = null;
        try {
            Utils.bitmapToMat(src, img); // RGBA
            // Squashes to 320×320 regardless of aspect ratio; the output is later stretched back
            // to the image's own proportions.
            Imgproc.resize(img, resized, new Size(320, 320), 0, 0, Imgproc.INTER_AREA);
            Imgproc.cvtColor(resized, resized, Imgproc.COLOR_RGBA2RGB);
            // Scales to 0..1, then applies per-channel mean and standard-deviation standardisation
            // using the widely used ImageNet statistics.
            resized.convertTo(resized, CvType.CV_32FC3, 1.0 / 255.0);
            Core.subtract(resized, new Scalar(0.485, 0.456, 0.406), resized);
            Core.divide(resized, new Scalar(0.229, 0.224, 0.225), resized);
            in = Dnn.blobFromImage(resized, 1.0, new Size(320, 320),
                new Scalar(0, 0, 0), false, false);
            // The blob was built with scale 1, zero mean, no channel swap and no crop, so it only
            // repacks the already normalised pixels into the network's NCHW layout.
            net.setInput(in);
            // Uses the first unconnected output layer as the page-probability map.
            out = net.forward(net.getUnconnectedOutLayersNames().get(0));
            // Per-image min-max normalisation of the model output.
            float[] pv = new float[320 * 320];
            // Assumes the output holds exactly 320×320 values for a single channel.
            out.reshape(1, new int[]{320, 320}).get(0, 0, pv);
            float lo = Float.MAX_VALUE, hi = -Float.MAX_VALUE;
            for (float v : pv) { lo = Math.min(lo, v); hi = Math.max(hi, v); }
            // The 1e-9 keeps the division finite when the output is constant, in which case every
            // value becomes 0 and the mask ends up empty.
            for (int i = 0; i < pv.length; i++) pv[i] = (pv[i] - lo) / (hi - lo + 1e-9f);
            prob = new Mat(320, 320, CvType.CV_32F);
            prob.put(0, 0, pv);
            // Working size puts the longer side at 1000 px. Example: 4000×3000 gives scale 0.25,
            // so fw = 1000 and fh = 750.
            double scale = 1000.0 / Math.max(W, H);
            int fw = (int) Math.round(W * scale), fh = (int) Math.round(H * scale);
            Imgproc.resize(img, warped, new Size(fw, fh), 0, 0, Imgproc.INTER_AREA);
            Imgproc.resize(prob, mapF, new Size(fw, fh), 0, 0, Imgproc.INTER_LINEAR);
            // Pixels above 0.5 of the normalised range become 1 and the rest 0; the 8-bit
            // conversion is what the connected-component call needs.
            Imgproc.threshold(mapF, binary, 0.5, 1, Imgproc.THRESH_BINARY);
            binary.convertTo(binary, CvType.CV_8U);

            // The count includes background label 0, so n < 2 means no foreground at all.
            int n = Imgproc.connectedComponentsWithStats(binary, labels, stats, cents);
            if (n < 2) { lastInfo = "no mark"; return null; }
            int best = 1;
            // Picks the largest labelled region by pixel area among labels 1..n-1.
            for (int i = 2; i < n; i++) if (stats.get(i, Imgproc.CC_STAT_AREA)[0] > stats.get(best, Imgproc.CC_STAT_AREA)[0]) best = i;
            double fill = stats.get(best, Imgproc.CC_STAT_AREA)[0] / (fw * (double) fh);
            // Rejects a region covering under 5% of the working frame.
            if (fill < 0.05) { lastInfo = String.format(Locale.ROOT, "mark %.2f", fill); return null; }

            Mat sel = new Mat();
            // Mask is 255 where the label equals the chosen component and 0 elsewhere.
            Core.compare(labels, new Scalar(best), sel, Core.CMP_EQ);
            List<MatOfPoint> cs = new ArrayList<>();
            Mat hier = new Mat();
            // Outer contours only, keeping every boundary point so bestQuad() sees the full
            // outline.
            Imgproc.findContours(sel, cs, hier, Imgproc.RETR_EXTERNAL, Imgproc.CHAIN_APPROX_NONE);
            hier.release();
            sel.release();
            MatOfPoint comp = null;
            double carea = -1;
            // The component can yield more than one outer contour; the largest by area is kept.
            for (MatOfPoint c : cs) {
                double a = Imgproc.contourArea(c);
                if (a > carea) { carea = a; comp = c; }
            }
            if (comp == null) { lastInfo = "no outline"; return null; }

            double[] iou = new double[1];
            double[][] q = bestQuad(comp, iou);
            // The contours are released only after bestQuad() has finished with comp.
            for (MatOfPoint c : cs) c.release();
            if (q == null) { lastInfo = "no shape"; return null; }
            lastInfo = String.format(Locale.ROOT, "iou=%.3f mark=%.2f", iou[0], fill);
            // A weak fit (IoU below 0.88) or a mask covering more than 97% of the frame is
            // rejected, though lastInfo still records both values.
            if (iou[0] < 0.88 || fill > 0.97) return null;
            Mat cg = new Mat();
            // warped holds the image at working size, so refinement runs in the same coordinates
            // as q.
            Imgproc.cvtColor(warped, cg, Imgproc.COLOR_RGBA2GRAY);
            // snap() re-fits the edges to image gradients first; inner() then may pull each edge
            // further inward.
            q = inner(cg, snap(cg, q));
            cg.release();
            // Map back to bitmap coordinates, clamped to 15% beyond its borders.
            double[] out8 = new double[8];
            for (int i = 0; i < 4; i++) {
                // Example: W = 4000 allows x from -600 to 4600.
                out8[i * 2] = Math.max(-W * 0.15, Math.min(W * 1.15, q[i][0] / scale));
                out8[i * 2 + 1] = Math.max(-H * 0.15, Math.min(H * 1.15, q[i][1] / scale));
            }
            return order(out8);
        } catch (Throwable t) {
            // Any failure inside the pipeline, including OpenCV exceptions, becomes a null result
            // with the error text in lastInfo.
            lastInfo = "ai: " + t;
            return null;
        } finally {
            img.release();
            resized.release();
            warped.release();
            if (in != null) in.release();
            if (out != null) out.release();
            if (prob != null) prob.release();
            mapF.release();
            binary.release();
            labels.release();
            stats.release();
            cents.release();
        }
    }

    /** Quadrilateral (from hull vertices or from intersections of long outline edges) with the best
     *  IoU against the blob; that IoU is written to iou[0]. */
    static double[][] bestQuad(MatOfPoint blob, double[] iou) {
        // convexHull here returns indices into the contour, mapped to points below in hull order.
        MatOfInt hull = new MatOfInt();
        Imgproc.convexHull(blob, hull);
        Point[] poly = blob.toArray();
        int[] ix = hull.toArray();
        hull.release();
        Point[] hp = new Point[ix.length];
        for (int i = 0; i < ix.length; i++) hp[i] = poly[ix[i]];
        MatOfPoint2f hc = new MatOfPoint2f(hp), bc = new MatOfPoint2f(poly);

        double p = Imgproc.arcLength(hc, true);
        // Simplifies the hull with a tolerance of 0.4% of its perimeter, growing the tolerance by
        // ×1.3 until at most 16 vertices remain; this caps the four-vertex subsets at C(16,4) =
        // 1820.
        Point[] quad = approx(hc, p * 0.004);
        while (quad.length > 16) quad = approx(hc, (p *= 1.3) * 0.004);
        // Blob outline at 1 px tolerance, used as the reference polygon for area and overlap.
        double[][] bp = pts(approx(bc, 1.0));
        double barea = area(bp);

        List<double[][]> cands = new ArrayList<>();
        int m = quad.length;
        // Every 4-vertex subset in increasing index order, which keeps the hull's cyclic order;
        // convex() filters any that still fold over.
        for (int a = 0; a < m; a++)
            for (int b = a + 1; b < m; b++)
                for (int c = b + 1; c < m; c++)
                    for (int d = c + 1; d < m; d++)
                        cands.add(new double[][]{
                            {quad[a].x, quad[a].y}, {quad[b].x, quad[b].y},
                            {quad[c].x, quad[c].y}, {quad[d].x, quad[d].y}});

        // Second source of candidates: outline edges of at least 6% of the perimeter after 1%
        // simplification. Example: perimeter 3000 gives tolerance 30 and a minimum edge length of
        // 180.
        double bp2 = Imgproc.arcLength(bc, true); // edges of the blob outline itself
        double[][] bq = pts(approx(bc, 0.01 * bp2));
        List<double[][]> edges = new ArrayList<>();
        for (int i = 0; i < bq.length; i++) {
            double[] u = bq[i], w = bq[(i + 1) % bq.length];
            if (Math.hypot(w[0] - u[0], w[1] - u[1]) >= bp2 * 0.06) edges.add(new double[][]{u, w});
        }
        // Longest edges first; keeping ten limits the line quadruples to C(10,4) = 210.
        edges.sort((u, w) -> Double.compare(len(w), len(u)));
        if (edges.size() > 10) edges = new ArrayList<>(edges.subList(0, 10));
        double sx = 0, sy = 0;
        for (Point pt : poly) { sx += pt.x; sy += pt.y; }
        // Mean of the outline points, used only as a centre for ordering edges by angle.
        double cx = sx / poly.length, cy = sy / poly.length;
        int ne = edges.size();
        for (int a = 0; a < ne; a++)
            for (int b = a + 1; b < ne; b++)
                for (int c = b + 1; c < ne; c++)
                    for (int d = c + 1; d < ne; d++) {
                        List<double[][]> sel = new ArrayList<>();
                        sel.add(edges.get(a));
                        sel.add(edges.get(b));
                        sel.add(edges.get(c));
                        sel.add(edges.get(d));
                        // Sorting by the angle of each edge's midpoint around the centre makes
                        // neighbouring list entries neighbouring sides, so corner i is the
                        // intersection of line i with line i+1; any parallel pair drops the
                        // quadruple.
                        sel.sort((u, w) -> Double.compare(sang(u, cx, cy), sang(w, cx, cy)));
                        double[][] cand = new double[4][];
                        boolean ok = true;
                        for (int i = 0; i < 4 && ok; i++) {
                            cand[i] = cross(sel.get(i)[0], sel.get(i)[1], sel.get((i + 1) % 4)[0], sel.get((i + 1) % 4)[1]);
                            ok = cand[i] != null;
                        }
                        if (ok) cands.add(cand);
                    }
        hc.release();
        bc.release();

        // Scores each candidate by IoU with the blob. Non-convex candidates are skipped because
        // clip() needs a convex clip polygon; those under 30% of the blob area are skipped too.
        // Example: candidate area 100, blob 90, overlap 85 gives 85 / 105 ≈ 0.81.
        double best = -1;
        double[][] bestQ = null;
        for (double[][] cand : cands) {
            if (!convex(cand)) continue;
            double ca = area(cand);
            if (ca < barea * 0.3) continue;
            double inter = area(clip(bp, cand));
            double j = inter / (ca + barea - inter);
            if (j > best) { best = j; bestQ = cand; }
        }
        // If no candidate passes, iou[0] is -1 and null is returned, which find() reports as "no
        // shape".
        iou[0] = best;
        return bestQ;
    }

    /** Re-fits each edge to the nearby line (within ±4° and a small offset) whose gradient best matches
     *  the brightness step across the edge, then intersects neighbours; returns q if any pair fails to meet. */
    static double[][] snap(Mat gray, double[][] q) {
        Mat sm = new Mat(), gx = new Mat(), gy = new Mat();
        try {
            // Gradients come from a lightly blurred float copy so single-pixel noise does not
            // dominate.
            gray.convertTo(sm, CvType.CV_32F);
            Imgproc.GaussianBlur(sm, sm, new Size(3, 3), 0);
            Imgproc.Sobel(sm, gx, CvType.CV_32F, 1, 0, 3);
            Imgproc.Sobel(sm, gy, CvType.CV_32F, 0, 1, 3);
            int W0 = sm.cols(), H0 = sm.rows();
            float[] P = new float[W0 * H0], GX = new float[W0 * H0], GY = new float[W0 * H0];
            gx.get(0, 0, GX);
            gy.get(0, 0, GY);
            sm.get(0, 0, P);

            double side = 0;
            // side is the longest quad edge; both the offset search range and its step scale with
            // it.
            for (int i = 0; i < 4; i++) side = Math.max(side, dist(q[i], q[(i + 1) % 4]));
            double cxq = (q[0][0] + q[1][0] + q[2][0] + q[3][0]) / 4;
            double cyq = (q[0][1] + q[1][1] + q[2][1] + q[3][1]) / 4;
            // l[s] will hold the re-fitted line for the edge running from q[s] to q[s+1].
            double[][][] l = new double[4][][];
            for (int s = 0; s < 4; s++) {
                double[] A = q[s], B = q[(s + 1) % 4];
                double len = dist(A, B), ex = (B[0] - A[0]) / len, ey = (B[1] - A[1]) / len, nx = -ey, ny = ex;
                double mx = (A[0] + B[0]) / 2, my = (A[1] + B[1]) / 2;
                // Normal pointing away from the quad's centre.
                if ((mx - cxq) * nx + (my - cyq) * ny < 0) { nx = -nx; ny = -ny; }
                double[][] line = {A, B};

                // Which side of the edge is brighter decides the expected gradient sign.
                double[] inside = new double[320], outside = new double[320];
                int ni = 0, no = 0;
                for (int k = 0; k < 40; k++) {
                    double t = -0.4 * len + 0.8 * len * k / 39.0;
                    for (int o = 35; o <= 70; o += 5) {
                        double bx = mx + ex * t, by = my + ey * t;
                        int xa = (int) Math.round(bx - nx * o), ya = (int) Math.round(by - ny * o);
                        int xb = (int) Math.round(bx + nx * o), yb = (int) Math.round(by + ny * o);
                        if (xa >= 0 && xa < W0 && ya >= 0 && ya < H0) inside[ni++] = P[ya * W0 + xa];
                        if (xb >= 0 && xb < W0 && yb >= 0 && yb < H0) outside[no++] = P[yb * W0 + xb];
                    }
                }
                double mIn = ni > 0 ? median(inside, ni) : 0, mOut = no > 0 ? median(outside, no) : 0;
                // Flips the gradient so the expected step scores positive. If the inside is
                // brighter, brightness falls along the outward normal, giving a negative
                // projection that sign = -1 turns positive.
                double sign = mIn >= mOut ? -1 : 1;
                // Example: side 900 gives a 2.7 px step over ±27 px, about 21 offsets for each of
                // the 9 angles from -4° to +4°.
                double step = Math.max(1, side * 0.003), best = -1;
                for (int a = -4; a <= 4; a++) {
                    double th = Math.toRadians(a);
                    double cth = Math.cos(th), sth = Math.sin(th);
                    double dx = ex * cth - ey * sth, dy = ex * sth + cth * ey, gnx = -dy, gny;
                    // Orients the rotated line's normal to the same side as the outward normal, so
                    // sign keeps its meaning for every angle.
                    if (gnx * nx + dx * ny < 0) { gnx = -gnx; gny = -dx; } else gny = dx;
                    for (double off = -0.03 * side; off < 0.03 * side + 0.1; off += step) {
                        double sx = mx + gnx * off, sy = my + gny * off;
                        double[] prof = new double[60];
                        int pn = 0;
                        // 60 samples over the middle 90% of the candidate line, skipping a
                        // one-pixel image border; fewer than 30 in-bounds samples discards the
                        // candidate.
                        for (int k = 0; k < 60; k++) {
                            double t = -0.45 * len + 0.9 * len * k / 59.0;
                            int x = (int) Math.round(sx + t * dx), y = (int) Math.round(sy + t * dy);
                            if (x >= 1 && x < W0 - 1 && y >= 1 && y < H0 - 1) {
                                int idx = y * W0 + x;
                                prof[pn++] = (GX[idx] * gnx + GY[idx] * gny) * sign;
                            }
                        }
                        if (pn < 30) continue;
                        double sc = median(prof, pn);
                        // The negated test also skips NaN. Since best starts at -1, the original
                        // edge survives unless some candidate's median score exceeds -1.
                        if (!(sc > best)) continue;
                        double hx = dx * len / 2, hy = dy * len / 2;
                        // The chosen line keeps the original edge length, centred on the shifted
                        // point.
                        line = new double[][]{{sx - hx, sy - hy}, {sx + hx, sy + hy}};
                        best = sc;
                    }
                }
                l[s] = line;
            }
            double[][] r = new double[4][];
            for (int i = 0; i < 4; i++) {
                // Corner i lies where the edge ending at q[i] meets the edge starting there; a
                // single parallel pair abandons all refinement and returns q as given.
                r[i] = cross(l[(i + 3) % 4][0], l[(i + 3) % 4][1], l[i][0], l[i][1]);
                if (r[i] == null) return q;
            }
            return r;
        } finally {
            sm.release();
            gx.release();
            gy.release();
        }
    }

    /** Moves each edge inward to the outermost strong straight gradient line that borderOk() accepts,
     *  then re-intersects it with the neighbouring edges. */
    static double[][] inner(Mat gray, double[][] q) {
        Mat f = new Mat(), sm = new Mat(), gx = new Mat(), gy = new Mat(), dark = new Mat();
        Mat ker = Imgproc.getStructuringElement(Imgproc.MORPH_RECT, new Size(9, 9));
        try {
            gray.convertTo(f, CvType.CV_32F);
            Imgproc.GaussianBlur(f, sm, new Size(3, 3), 0);
            Imgproc.Sobel(sm, gx, CvType.CV_32F, 1, 0, 3);
            Imgproc.Sobel(sm, gy, CvType.CV_32F, 0, 1, 3);
            // Black-hat (closing minus image) with a 9×9 kernel highlights dark detail narrower
            // than the kernel; borderOk() uses it to require that the strip being cut off is
            // nearly free of such detail.
            Imgproc.morphologyEx(gray, dark, Imgproc.MORPH_BLACKHAT, ker);
            int W0 = f.cols(), H0 = f.rows();
            float[] P = new float[W0 * H0], GX = new float[W0 * H0], GY = new float[W0 * H0];
            f.get(0, 0, P);
            gx.get(0, 0, GX);
            gy.get(0, 0, GY);
            byte[] OP = new byte[W0 * H0];
            dark.get(0, 0, OP);

            // Works on copies so q is left untouched. Edges are processed in turn and each move
            // rewrites two corners, so later edges start from corners already moved; the centre is
            // fixed from the starting corners.
            double[][] r = {q[0].clone(), q[1].clone(), q[2].clone(), q[3].clone()};
            double cx = (r[0][0] + r[1][0] + r[2][0] + r[3][0]) / 4;
            double cy = (r[0][1] + r[1][1] + r[2][1] + r[3][1]) / 4;
            for (int s = 0; s < 4; s++) {
                double[] A = r[s], B = r[(s + 1) % 4], C = r[(s + 2) % 4], D = r[(s + 3) % 4];
                double len = dist(A, B), ex = (B[0] - A[0]) / len, ey = (B[1] - A[1]) / len, nx = -ey, ny = ex;
                double mx = (A[0] + B[0]) / 2, my = (A[1] + B[1]) / 2;
                // Normal pointing into the quad.
                if ((cx - mx) * nx + (cy - my) * ny < 0) { nx = -nx; ny = -ny; }
                // Distance from this edge's midpoint to the opposite edge's midpoint along the
                // inward normal; inward search offsets are fractions of it.
                double depth = ((C[0] + D[0]) / 2 - mx) * nx + ((C[1] + D[1]) / 2 - my) * ny;
                List<double[]> peaks = new ArrayList<>(); // per offset: [offset, score, dx, dy]
                // Tries every whole pixel from 3% to 35% of depth. Example: depth 700 gives
                // offsets 21 to 244, about 224 positions.
                for (double off = 0.03 * depth; off < 0.35 * depth; off += 1.0) {
                    double bs = 0, bdx = 0, bdy = 0;
                    // 13 tilts from -3° to +3° in half-degree steps.
                    for (int a = -6; a <= 6; a++) {
                        double th = Math.toRadians(a * 0.5);
                        double cth = Math.cos(th), sth = Math.sin(th);
                        double dx = ex * cth - ey * sth, dy = ex * sth + cth * ey, dnx = -dy, dny;
                        if (dnx * nx + dx * ny < 0) { dnx = -dnx; dny = -dx; } else dny = dx;
                        double sx = mx + nx * off, sy = my + ny * off;
                        double[] prof = new double[80];
                        int pn = 0;
                        // 80 samples over the middle 94% of the line; at least 72 must be inside
                        // the image.
                        for (int k = 0; k < 80; k++) {
                            double t = -0.47 * len + 0.94 * len * k / 79.0;
                            int x = (int) Math.round(sx + t * dx), y = (int) Math.round(sy + t * dy);
                            if (x >= 1 && x < W0 - 1 && y >= 1 && y < H0 - 1) {
                                int idx = y * W0 + x;
                                prof[pn++] = GX[idx] * dnx + GY[idx] * dny;
                            }
                        }
                        if (pn < 72) continue;
                        // The sign of the median picks the dominant gradient direction; the score
                        // is the fraction of samples whose gradient runs that way by more than 10.
                        // Example: 70 of 80 samples give 0.875.
                        double sc = Math.signum(median(prof, pn)), hits = 0;
                        for (int i = 0; i < pn; i++) if (prof[i] * sc > 10.0) hits++;
                        double score = hits / pn;
                        if (score > bs) { bs = score; bdx = dx; bdy = dy; }
                    }
                    peaks.add(new double[]{off, bs, bdx, bdy});
                }

                // Strong local maxima of the score, outermost-inward first.
                List<double[]> cands = new ArrayList<>();
                // Keeps offsets scoring at least 0.85 that no offset within three positions either
                // side exceeds; ties keep both.
                for (int pi = 0; pi < peaks.size(); pi++) {
                    if (peaks.get(pi)[1] < 0.85) continue;
                    boolean lm = true;
                    for (int d = Math.max(0, pi - 3); d < Math.min(peaks.size(), pi + 4); d++)
                        if (peaks.get(d)[1] > peaks.get(pi)[1]) lm = false;
                    if (lm) cands.add(peaks.get(pi));
                }
                // Sorted by offset, largest first, meaning farthest from the current edge first.
                cands.sort((a, b) -> Double.compare(b[0], a[0]));
                for (double[] c : cands) {
                    double off = c[0], dx = c[2], dy = c[3];
                    if (!borderOk(P, OP, W0, H0, A, B, nx, ny, off, dx, dy, len)) continue;
                    double px0 = mx + nx * off, py0 = my + ny * off;
                    // Extends the line by len each way around its point; only its direction
                    // matters, as it is used solely for intersections.
                    double hx = dx * len, hy = dy * len;
                    double[] p1 = {px0 - hx, py0 - hy}, p2 = {px0 + hx, py0 + hy};
                    // New corners are where the accepted line meets the two neighbouring edges; a
                    // parallel result moves on to the next candidate.
                    double[] na = cross(p1, p2, r[(s + 3) % 4], r[s]);
                    double[] nb = cross(p1, p2, r[(s + 1) % 4], r[(s + 2) % 4]);
                    if (na != null && nb != null) {
                        r[s] = na;
                        r[(s + 1) % 4] = nb;
                        // The first accepted candidate wins; with none, the edge stays where it
                        // was.
                        break;
                    }
                }
            }
            return r;
        } finally {
            f.release();
            sm.release();
            gx.release();
            gy.release();
            dark.release();
            ker.release();
        }
    }

    /** Accepts a line moved inward by off as the page border when the brightness step across it is
     *  strong and consistent, the line itself is not a dark gap, the step persists further out, and the
     *  strip between the old edge and the line holds almost no dark detail. */
    private static boolean borderOk(float[] P, byte[] OP, int W, int H, double[] A, double[] B, double nx, double ny,
            double off, double dx, double dy, double len) {
        double sx = nx * off, sy = ny * off;
        double mx = (A[0] + B[0]) / 2 + sx, my = (A[1] + B[1]) / 2 + sy;
        // Normal of the candidate line oriented to the inward side, so "in" samples lie deeper
        // inside the quad.
        double kx = -dy, ky;
        if (kx * nx + dx * ny < 0) { kx = -kx; ky = -dx; } else ky = dx;
        double[] vals = new double[40], hmin = new double[40], jump = new double[40];
        int m = 0;
        // 40 stations over the middle 90% of the line. Each station samples 4–10 px (near) and
        // 12–24 px (far) on both sides; any out-of-bounds sample skips the whole station.
        for (int i = 0; i < 40; i++) {
            double t = -0.45 * len + 0.9 * len * i / 39.0;
            double cy = my + t * dy;
            double cx = mx + dx * t;
            double[] inNear = new double[7], outNear = new double[7], inFar = new double[13], outFar = new double[13];
            boolean ok = true;
            for (int d = 12; d <= 24 && ok; d++) {
                int xa = (int) Math.round(cx + kx * d), ya = (int) Math.round(cy + ky * d);
                int xb = (int) Math.round(cx - kx * d), yb = (int) Math.round(cy - ky * d);
                if (xa >= 0 && xa < W && ya >= 0 && ya < H && xb >= 0 && xb < W && yb >= 0 && yb < H) {
                    inFar[d - 12] = P[ya * W + xa];
                    outFar[d - 12] = P[yb * W + xb];
                } else ok = false;
            }
            for (int d = 4; d <= 10 && ok; d++) {
                int xa = (int) Math.round(cx + kx * d), ya = (int) Math.round(cy + ky * d);
                int xb = (int) Math.round(cx - kx * d), yb = (int) Math.round(cy - ky * d);
                if (xa >= 0 && xa < W && ya >= 0 && ya < H && xb >= 0 && xb < W && yb >= 0 && yb < H) {
                    inNear[d - 4] = P[ya * W + xa];
                    outNear[d - 4] = P[yb * W + xb];
                } else ok = false;
            }
            if (!ok) continue;
            double hm = Double.MAX_VALUE;
            // Darkest pixel within ±1 px across the line, used to spot a dark gap lying on the
            // line itself.
            for (int l = -1; l <= 1; l++) {
                double bx = cx + kx * l, by = cy + l * ky;
                if (bx < 0 || bx >= W || by < 0 || by >= H) continue;
                int xi = (int) Math.round(bx), yi = (int) Math.round(by);
                if (xi < W && yi < H) hm = Math.min(hm, P[yi * W + xi]);
            }
            double ma = median(inNear, 7), mb = median(outNear, 7);
            // Per station: near contrast, how far the line dips below the darker side, and far
            // contrast.
            vals[m] = ma - mb;
            hmin[m] = Math.min(ma, mb) - hm;
            jump[m] = median(inFar, 13) - median(outFar, 13);
            m++;
        }
        // At least 11 usable stations are required.
        if (m <= 10) return false;
        double midv = median(vals.clone(), m);
        // The median near contrast must be at least 5 grey levels.
        if (Math.abs(midv) < 5.0) return false;
        int agree = 0;
        for (int i = 0; i < m; i++) if (Math.signum(vals[i]) == Math.signum(midv)) agree++;
        // More than 75% of stations must share the median's sign. Example: m = 40 needs at least
        // 31.
        if (agree <= m * 0.75) return false;
        if (median(hmin.clone(), m) >= 25.0) return false;
        double medx = median(jump.clone(), m);
        // The far contrast must have the same sign and at least half the near contrast's size.
        if (Math.signum(medx) != Math.signum(midv) || Math.abs(medx) < Math.abs(midv) * 0.5) return false;

        Mat strip = Mat.zeros(H, W, CvType.CV_8U);
        Mat eroded = new Mat();
        Mat kern = Mat.ones(7, 7, CvType.CV_8U);
        try {
            // Strip between the current edge and the shifted line; coordinates are truncated to
            // whole pixels.
            Point[] poly = {
                new Point((int) A[0], (int) A[1]), new Point((int) B[0], (int) B[1]),
                new Point((int) (B[0] + sx), (int) (B[1] + sy)), new Point((int) (A[0] + sx), (int) (A[1] + sy))
            };
            MatOfPoint po = new MatOfPoint(poly);
            List<MatOfPoint> pp = new ArrayList<>();
            pp.add(po);
            Imgproc.fillPoly(strip, pp, new Scalar(1));
            po.release();
            // Eroding by 7×7 drops the strip's rim, so edge pixels and the candidate border itself
            // are not counted.
            Imgproc.erode(strip, eroded, kern);
            byte[] tb = new byte[W * H];
            eroded.get(0, 0, tb);
            int tot = 0, bright = 0;
            for (int i = 0; i < tb.length; i++) if (tb[i] != 0) {
                tot++;
                if ((OP[i] & 0xFF) > 40) bright++;
            }
            // Needs more than 50 interior pixels, and at most 0.2% of them may be strong dark
            // detail. Example: 10,000 pixels allow 20.
            if (tot <= 50) return false;
            return (double) bright / tot <= 0.002;
        } finally {
            strip.release();
            eroded.release();
            kern.release();
        }
    }

    /**
     * Polygon simplification treating the curve as closed.
     */
    private static Point[] approx(MatOfPoint2f c, double eps) {
        MatOfPoint2f a = new MatOfPoint2f();
        Imgproc.approxPolyDP(c, a, eps, true);
        Point[] r = a.toArray();
        a.release();
        return r;
    }

    private static double[][] pts(Point[] p) {
        double[][] r = new double[p.length][];
        for (int i = 0; i < p.length; i++) r[i] = new double[]{p[i].x, p[i].y};
        return r;
    }

    private static double len(double[][] ab) {
        return Math.hypot(ab[1][0] - ab[0][0], ab[1][1] - ab[0][1]);
    }

    private static double dist(double[] a, double[] b) {
        return Math.hypot(b[0] - a[0], b[1] - a[1]);
    }

    /**
     * Angle of the segment's midpoint around (cx, cy), in the range -π to π.
     */
    private static double sang(double[][] ab, double cx, double cy) {
        double mx = (ab[0][0] + ab[1][0]) / 2, my = (ab[0][1] + ab[1][1]) / 2;
        return Math.atan2(my - cy, mx - cx);
    }

    /**
     * Intersection of the infinite lines through p1,q1 and p2,q2; d is the cross product of their
     * directions, and near-zero means parallel, giving null. Example: (0,0)-(2,0) and (1,-1)-(1,1)
     * give d = 4, u = 0.5, point (1,0).
     */
    static double[] cross(double[] p1, double[] q1, double[] p2, double[] q2) {
        double d = (q1[0] - p1[0]) * (q2[1] - p2[1]) - (q1[1] - p1[1]) * (q2[0] - p2[0]);
        if (Math.abs(d) < 1e-9) return null;
        double u = ((p2[0] - p1[0]) * (q2[1] - p2[1]) - (p2[1] - p1[1]) * (q2[0] - p2[0])) / d;
        return new double[]{p1[0] + u * (q1[0] - p1[0]), p1[1] + u * (q1[1] - p1[1])};
    }

    /**
     * Shoelace formula, made absolute so vertex order does not matter; works for any vertex count.
     * Example: the unit square gives 1.
     */
    static double area(double[][] q) {
        double a = 0;
        for (int i = 0; i < q.length; i++) {
            double[] u = q[i], v = q[(i + 1) % q.length];
            a += u[0] * v[1] - v[0] * u[1];
        }
        return Math.abs(a) / 2;
    }

    /**
     * Checks exactly four points: every consecutive turn must have the same nonzero cross-product
     * sign, so collinear or repeated points fail.
     */
    private static boolean convex(double[][] q) {
        int s = 0;
        for (int i = 0; i < 4; i++) {
            double c = (q[(i + 1) % 4][0] - q[i][0]) * (q[(i + 2) % 4][1] - q[(i + 1) % 4][1])
                - (q[(i + 1) % 4][1] - q[i][1]) * (q[(i + 2) % 4][0] - q[(i + 1) % 4][0]);
            int sg = c > 0 ? 1 : (c < 0 ? -1 : 0);
            if (sg == 0 || (s != 0 && sg != s)) return false;
            s = sg;
        }
        return true;
    }

    /** Sutherland-Hodgman clip of subject polygon by convex clip polygon. */
    static double[][] clip(double[][] subject, double[][] clip) {
        // The clip polygon's signed area gives its winding; multiplying by s makes "inside" test
        // positive for either orientation.
        double area = 0;
        for (int i = 0; i < 4; i++) area += clip[i][0] * clip[(i + 1) % 4][1] - clip[(i + 1) % 4][0] * clip[i][1];
        int s = area > 0 ? 1 : -1;
        List<double[]> out = new ArrayList<>();
        for (double[] v : subject) out.add(v);
        // Stops early once everything has been clipped away; an empty result has area 0.
        for (int i = 0; i < 4 && !out.isEmpty(); i++) {
            double[] ai = clip[i], bi = clip[(i + 1) % 4];
            List<double[]> in = out;
            out = new ArrayList<>();
            for (int k = 0; k < in.size(); k++) {
                // Pairs each vertex with its predecessor, wrapping to the last for the first.
                double[] cu = in.get((k - 1 + in.size()) % in.size()), cv = in.get(k);
                double dcv = s * ((bi[0] - ai[0]) * (cv[1] - ai[1]) - (bi[1] - ai[1]) * (cv[0] - ai[0]));
                double dcu = s * ((bi[0] - ai[0]) * (cu[1] - ai[1]) - (bi[1] - ai[1]) * (cu[0] - ai[0]));
                // An inside vertex is kept, preceded by the crossing point when entering; leaving
                // adds only the crossing point.
                if (dcv >= 0) {
                    if (dcu < 0) {
                        double[] n = cross(cu, cv, ai, bi);
                        if (n != null) out.add(n);
                    }
                    out.add(cv);
                } else if (dcu >= 0) {
                    double[] n = cross(cu, cv, ai, bi);
                    if (n != null) out.add(n);
                }
            }
        }
        return out.toArray(new double[0][]);
    }

    // Private constructor prevents instantiation (all methods are static).
    private PwAi() {}

    /**
     * Sorts a copy of the first n values so the caller's array is not reordered; callers always
     * pass n ≥ 1.
     */
    private static double median(double[] a, int n) {
        double[] v = Arrays.copyOf(a, n);
        Arrays.sort(v);
        return n % 2 == 1 ? v[n / 2] : (v[n / 2 - 1] + v[n / 2]) / 2;
    }

    /** Reorder 4 corners (x,y pairs) to top-left, top-right, bottom-right, bottom-left. */
    static double[] order(double[] p) {
        // Sorts corners by angle around their mean. With y pointing down this runs clockwise on
        // screen, then starts at the smallest x+y. Example: (0,0),(10,0),(10,10),(0,10) sort at
        // -135°, -45°, 45°, 135° and start at (0,0).
        double cx = 0, cy = 0;
        for (int i = 0; i < 4; i++) {
            cx += p[i * 2] / 4.0;
            cy += p[i * 2 + 1] / 4.0;
        }
        Integer[] idx = {0, 1, 2, 3};
        double fcx = cx, fcy = cy;
        Arrays.sort(idx, (u, v) -> Double.compare(
            Math.atan2(p[u * 2 + 1] - fcy, p[u * 2] - fcx),
            Math.atan2(p[v * 2 + 1] - fcy, p[v * 2] - fcx)));
        int start = 0;
        for (int i = 1; i < 4; i++)
            if (p[idx[i] * 2] + p[idx[i] * 2 + 1] < p[idx[start] * 2] + p[idx[start] * 2 + 1]) start = i;
        double[] out = new double[8];
        for (int i = 0; i < 4; i++) {
            out[i * 2] = p[idx[(start + i) % 4] * 2];
            out[i * 2 + 1] = p[idx[(start + i) % 4] * 2 + 1];
        }
        return out;
    }
}
