/*
 * Stand-in for the native recognition library mrz-native-lib, which can't be had here: a
 * Robolectric shadow of MRZCore's native methods. Every answer is computed from the frame it is
 * given: Debian's tesseract program reads the text, OpenCV finds outlines and crops, and the MRZ
 * rules (ICAO 9303 layouts and check digits) are applied here. Licence keys are always refused.
 */
package mrzengine;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;
import org.opencv.core.Core;
import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint;
import org.opencv.core.MatOfPoint2f;
import org.opencv.core.Point;
import org.opencv.core.Rect;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

@Implements(className = "com.rendadex.mrzscannerlib.MRZCore", isInAndroidSdk = false)
public class ShadowMRZCore {

    /** The invalid-licence code: no key passes. */
    static final int INVALID_LICENCE = -2;
    static final double MOTION_THRESHOLD = 20;

    /**
     * Field kinds of each line, by format: a letter, n digit, x either. '<' fits every kind.
     */
    static final String[] TD3 = {repeat('a', 44), "xxxxxxxxxnaaannnnnnnannnnnnnxxxxxxxxxxxxxxnn"};
    static final String[] TD2 = {repeat('a', 36), "xxxxxxxxxnaaannnnnnnannnnnnnxxxxxxxn"};
    static final String[] TD1 = {"aaaaaxxxxxxxxxnxxxxxxxxxxxxxxx", "nnnnnnnannnnnnnaaaxxxxxxxxxxxn", repeat('a', 30)};
    /** Swiss driving licence: document number (3 letters, 3 digits, a letter); type, country, date of birth; names. */
    static final String[] SWISS = {"aaannnaaa", "aaaaannnnnn" + repeat('x', 19), repeat('a', 30)};

    static final String DIGITS_FOR = "O0Q0D0U0I1L1Z2S5G6B8";
    static final String LETTERS_FOR = "0O1I2Z5S6G8B";

    /**
     * Mat(long) owns its address and frees it when finalized; the callers still hold these Mats,
     * so each wrapper is kept reachable here.
     */
    private static final Map<Long, Mat> wrappers = new ConcurrentHashMap<>();
    /** The last few reads, by image. */
    private static final Map<String, List<int[]>> cache = new LinkedHashMap<String, List<int[]>>() {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, List<int[]>> eldest) {
            return size() > 4;
        }
    };

    static Mat wrap(long address) {
        return wrappers.computeIfAbsent(address, Mat::new);
    }

    @Implementation
    protected static int registerWithLicenseKey(Context context, String licenseKey, String appName, String appUID, String appFilesPath) {
        return INVALID_LICENCE;
    }

    @Implementation
    protected static String mrzString(long address, int[] detectedQuad, boolean compresionFlag,
                                      String tesseractPath, boolean validateCheckDigits, boolean useFilters, boolean cameraOld,
                                      float cropRectX, float cropRectY, float cropRectWidth, float cropRectHeight,
                                      int detectionMode, boolean passportCheckNumberChange, boolean isCamera2Allowed,
                                      int effortLevel, boolean requireFaceDetection) {
        Mat frame = wrap(address);
        Rect crop = cropRect(frame, cropRectX, cropRectY, cropRectWidth, cropRectHeight);
        Mat gray = gray(frame.submat(crop));
        List<String[]> formats = detectionMode == 2 ? Collections.singletonList(SWISS) : Arrays.asList(TD3, TD2, TD1);
        // Tesseract misses a character now and then at one size that it reads at another.
        String found = null;
        for (int width : compresionFlag ? new int[]{1400, 1000} : new int[]{1000, 1400}) {
            List<List<int[]>> lines = groupLines(readBoxes(gray, tesseractPath, width, cameraOld));
            String json = findMrz(lines, formats, crop, detectedQuad, validateCheckDigits);
            if (json != null && json.contains("\"success\":true")) {
                return json;
            }
            if (found == null) {
                found = json;
            }
        }
        return found;
    }

    static String findMrz(List<List<int[]>> lines, List<String[]> formats, Rect crop, int[] detectedQuad, boolean validateCheckDigits) {
        for (String[] format : formats) {
            for (int first = 0; first + format.length <= lines.size(); first++) {
                List<List<int[]>> block = lines.subList(first, first + format.length);
                String[] text = layOut(block, format);
                if (text != null) {
                    writeQuad(block, crop, detectedQuad);
                    return toJson(text, format, validateCheckDigits).toString();
                }
            }
        }
        return null;
    }

    @Implementation
    protected static int[] findDocumentImageNative(long address, String tesseractPath, boolean passport, boolean capture,
                                                   float cropRectX, float cropRectY, float cropRectWidth, float cropRectHeight) {
        Mat frame = wrap(address);
        Rect crop = cropRect(frame, cropRectX, cropRectY, cropRectWidth, cropRectHeight);
        Mat edges = new Mat();
        Imgproc.GaussianBlur(gray(frame.submat(crop)), edges, new Size(5, 5), 0);
        Imgproc.Canny(edges, edges, 40, 120);
        Imgproc.dilate(edges, edges, new Mat());
        List<MatOfPoint> contours = new ArrayList<>();
        Imgproc.findContours(edges, contours, new Mat(), Imgproc.RETR_EXTERNAL, Imgproc.CHAIN_APPROX_SIMPLE);
        Point[] best = null;
        double bestArea = crop.area() * 0.2; // an outline must cover a fifth of the crop
        for (MatOfPoint contour : contours) {
            MatOfPoint2f curve = new MatOfPoint2f(contour.toArray());
            MatOfPoint2f polygon = new MatOfPoint2f();
            Imgproc.approxPolyDP(curve, polygon, 0.02 * Imgproc.arcLength(curve, true), true);
            double area = Imgproc.contourArea(polygon);
            if (polygon.total() == 4 && area > bestArea && Imgproc.isContourConvex(new MatOfPoint(polygon.toArray()))) {
                best = polygon.toArray();
                bestArea = area;
            }
        }
        if (best == null) {
            return new int[0];
        }
        // Clockwise from top left: smallest x+y, smallest y-x, largest x+y, largest y-x.
        Point[] ordered = new Point[4];
        for (Point p : best) {
            if (ordered[0] == null || p.x + p.y < ordered[0].x + ordered[0].y) ordered[0] = p;
            if (ordered[1] == null || p.y - p.x < ordered[1].y - ordered[1].x) ordered[1] = p;
            if (ordered[2] == null || p.x + p.y > ordered[2].x + ordered[2].y) ordered[2] = p;
            if (ordered[3] == null || p.y - p.x > ordered[3].y - ordered[3].x) ordered[3] = p;
        }
        int[] corners = new int[8];
        for (int i = 0; i < 4; i++) {
            corners[i * 2] = (int) ordered[i].x + crop.x;
            corners[i * 2 + 1] = (int) ordered[i].y + crop.y;
        }
        return corners;
    }

    /**
     * A passport's data page ends with the MRZ: the page is cut above it, and the photo and
     * signature areas at fixed shares of the page.
     */
    @Implementation
    protected static int faceDetection(long address, long portrait, long signature, long fullImage,
                                       String tesseractPath, String issuingCountry, int[] rectArray,
                                       boolean detectPortrait, boolean detectSignature, boolean detectFullImage) {
        Mat frame = wrap(address);
        Rect page = aroundMrz(frame, rectArray, 0.06, 0.04, 0.79);
        int filled = 0;
        if (detectPortrait && copyPart(frame, page, 0.03, 0.20, 0.30, 0.55, portrait)) filled++;
        if (detectSignature && copyPart(frame, page, 0.36, 0.58, 0.40, 0.16, signature)) filled++;
        if (detectFullImage && copyPart(frame, page, 0, 0, 1, 1, fullImage)) filled++;
        return filled;
    }

    /**
     * An ID card's back holds the MRZ at its bottom.
     */
    @Implementation
    protected static int scanForIDBack(long address, long idBack, int[] rectArray) {
        Mat frame = wrap(address);
        return copyPart(frame, aroundMrz(frame, rectArray, 0.065, 0.05, 0.71), 0, 0, 1, 1, idBack) ? 1 : 0;
    }

    @Implementation
    protected static synchronized boolean checkForMotion(long mat1Add, long mat2Add, float cropRectX, float cropRectY,
                                                         float cropRectWidth, float cropRectHeight) {
        Mat frame = wrap(mat1Add);
        Mat previous = wrap(mat2Add);
        Mat current = frame.submat(cropRect(frame, cropRectX, cropRectY, cropRectWidth, cropRectHeight));
        if (!previous.size().equals(current.size()) || previous.type() != current.type()) {
            Imgproc.resize(previous, previous, current.size());
        }
        Mat difference = new Mat();
        Core.absdiff(current, previous, difference);
        Scalar mean = Core.mean(difference);
        current.copyTo(previous);
        return (mean.val[0] + mean.val[1] + mean.val[2] + mean.val[3]) / current.channels() > MOTION_THRESHOLD;
    }

    static Rect cropRect(Mat frame, float x, float y, float width, float height) {
        int left = Math.max(0, (int) (x / 100f * frame.cols()));
        int top = Math.max(0, (int) (y / 100f * frame.rows()));
        return new Rect(left, top, Math.min(frame.cols() - left, (int) (width / 100f * frame.cols())),
                Math.min(frame.rows() - top, (int) (height / 100f * frame.rows())));
    }

    static Mat gray(Mat image) {
        Mat gray = new Mat();
        if (image.channels() == 1) {
            image.copyTo(gray);
        } else {
            Imgproc.cvtColor(image, gray, image.channels() == 3 ? Imgproc.COLOR_RGB2GRAY : Imgproc.COLOR_RGBA2GRAY);
        }
        return gray;
    }

    /**
     * Each character tesseract reads, as {char, left, top, right, bottom} in the image's pixels.
     * The image is first widened to width. The last answers are kept for identical images when
     * caching is on.
     */
    static List<int[]> readBoxes(Mat gray, String tessdata, int width, boolean useCache) {
        byte[] pixels = new byte[(int) gray.total()];
        gray.get(0, 0, pixels);
        String key = gray.cols() + "x" + gray.rows() + ":" + width + ":" + Arrays.hashCode(pixels) + tessdata;
        synchronized (ShadowMRZCore.class) {
            if (useCache && cache.containsKey(key)) {
                return cache.get(key);
            }
        }
        // Small text reads better larger; a compressed read takes a smaller image.
        double scale = Math.max(1, (double) width / gray.cols());
        Mat input = new Mat();
        Imgproc.resize(gray, input, new Size(gray.cols() * scale, gray.rows() * scale), 0, 0, Imgproc.INTER_CUBIC);
        List<int[]> boxes = new ArrayList<>();
        File file = null;
        try {
            file = File.createTempFile("mrz", ".png");
            Imgcodecs.imwrite(file.getPath(), input);
            Process process = new ProcessBuilder("tesseract", file.getPath(), "stdout", "--tessdata-dir", tessdata,
                    "-l", "eng", "--psm", "6", "-c", "tessedit_char_whitelist=ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789<",
                    "-c", "load_system_dawg=0", "-c", "load_freq_dawg=0",
                    "-c", "tessedit_create_boxfile=1", "-c", "tessedit_create_txt=0")
                    .redirectError(ProcessBuilder.Redirect.DISCARD).start();
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String line;
            while ((line = reader.readLine()) != null) {
                String[] f = line.split(" ");
                if (f.length == 6 && f[0].length() == 1) {
                    // makebox counts y from the bottom
                    boxes.add(new int[]{f[0].charAt(0), (int) (Integer.parseInt(f[1]) / scale),
                            (int) ((input.rows() - Integer.parseInt(f[4])) / scale),
                            (int) (Integer.parseInt(f[3]) / scale), (int) ((input.rows() - Integer.parseInt(f[2])) / scale)});
                }
            }
            process.waitFor();
        } catch (IOException | InterruptedException e) {
            e.printStackTrace();
        } finally {
            if (file != null) {
                file.delete();
            }
        }
        synchronized (ShadowMRZCore.class) {
            cache.put(key, boxes);
        }
        return boxes;
    }

    /**
     * Groups character boxes into text lines, top to bottom, each sorted left to right.
     */
    static List<List<int[]>> groupLines(List<int[]> boxes) {
        List<int[]> sorted = new ArrayList<>(boxes);
        sorted.sort((a, b) -> (a[2] + a[4]) - (b[2] + b[4]));
        List<List<int[]>> lines = new ArrayList<>();
        List<int[]> current = null;
        double centre = 0;
        for (int[] box : sorted) {
            double boxCentre = (box[2] + box[4]) / 2.0;
            if (current == null || boxCentre - centre > 0.6 * (box[4] - box[2])) {
                current = new ArrayList<>();
                lines.add(current);
            }
            current.add(box);
            centre = current.stream().mapToDouble(b -> (b[2] + b[4]) / 2.0).average().orElse(boxCentre);
        }
        for (List<int[]> line : lines) {
            line.sort((a, b) -> a[1] - b[1]);
        }
        return lines;
    }

    /**
     * Lays each line out on the fixed pitch of the MRZ font, so that a doubled character falls on
     * one column and a missed '<' leaves an empty one, then mends letters and digits by field.
     *
     * @return the block's lines, or null when it doesn't fit the format
     */
    static String[] layOut(List<List<int[]>> block, String[] format) {
        String[] text = new String[format.length];
        for (int l = 0; l < format.length; l++) {
            List<int[]> line = block.get(l);
            int length = format[l].length();
            double first = centre(line.get(0));
            double span = centre(line.get(line.size() - 1)) - first;
            List<Double> steps = new ArrayList<>();
            for (int i = 1; i < line.size(); i++) {
                double step = centre(line.get(i)) - centre(line.get(i - 1));
                if (step > 0.3 * (line.get(i)[4] - line.get(i)[2])) {
                    steps.add(step);
                }
            }
            if (steps.isEmpty()) {
                return null;
            }
            Collections.sort(steps);
            double pitch = steps.get(steps.size() / 2);
            int count = (int) Math.round(span / pitch) + 1;
            if (Math.abs(count - length) > 2) {
                return null;
            }
            pitch = span / (length - 1);
            char[] chars = new char[length];
            Arrays.fill(chars, '<');
            for (int[] box : line) {
                int column = (int) Math.round((centre(box) - first) / pitch);
                if (column < length) {
                    chars[column] = mend((char) box[0], format[l].charAt(column));
                }
            }
            text[l] = new String(chars);
        }
        return startsRight(text, format) ? text : null;
    }

    static double centre(int[] box) {
        return (box[1] + box[3]) / 2.0;
    }

    static char mend(char c, char kind) {
        String table = kind == 'n' ? DIGITS_FOR : kind == 'a' ? LETTERS_FOR : "";
        for (int i = 0; i < table.length(); i += 2) {
            if (table.charAt(i) == c) {
                return table.charAt(i + 1);
            }
        }
        return c;
    }

    static boolean startsRight(String[] text, String[] format) {
        if (format == SWISS) {
            return text[1].startsWith("FA");
        }
        char code = text[0].charAt(0);
        return format == TD1 ? "IAC".indexOf(code) >= 0 : "PVIAC".indexOf(code) >= 0;
    }

    static JSONObject toJson(String[] text, String[] format, boolean validateCheckDigits) {
        String documentType, country, number, nationality = "", birth, sex = "", expiry = "", names;
        boolean valid = true;
        if (format == SWISS) {
            documentType = text[1].substring(0, 2);
            country = text[1].substring(2, 5);
            number = text[0];
            birth = text[1].substring(5, 11);
            names = text[2];
        } else if (format == TD1) {
            documentType = text[0].substring(0, 2);
            country = text[0].substring(2, 5);
            number = text[0].substring(5, 14);
            birth = text[1].substring(0, 6);
            sex = text[1].substring(7, 8);
            expiry = text[1].substring(8, 14);
            nationality = text[1].substring(15, 18);
            names = text[2];
            valid = check(text[0], 5, 14) && check(text[1], 0, 6) && check(text[1], 8, 14)
                    && digit(text[0].substring(5, 30) + text[1].substring(0, 7) + text[1].substring(8, 15) + text[1].substring(18, 29)) == value(text[1].charAt(29));
        } else {
            String line = text[1];
            int end = line.length() - 1;
            documentType = text[0].substring(0, 2);
            country = text[0].substring(2, 5);
            names = text[0].substring(5);
            number = line.substring(0, 9);
            nationality = line.substring(10, 13);
            birth = line.substring(13, 19);
            sex = line.substring(20, 21);
            expiry = line.substring(21, 27);
            valid = check(line, 0, 9) && check(line, 13, 19) && check(line, 21, 27)
                    && (format != TD3 || check(line, 28, 42))
                    && digit(line.substring(0, 10) + line.substring(13, 20) + line.substring(21, end)) == value(line.charAt(end));
        }
        String[] name = names.split("<<", 2);
        JSONObject json = new JSONObject();
        try {
            json.put("success", valid || !validateCheckDigits);
            json.put("are_check_digits_valid", valid);
            json.put("document_type", clean(documentType));
            json.put("issuing_country", clean(country));
            json.put("surname", clean(name[0]));
            json.put("given_names", name.length > 1 ? clean(name[1]) : "");
            json.put("document_number", clean(number));
            json.put("nationality", clean(nationality));
            json.put("date_of_birth", birth);
            json.put("sex", clean(sex));
            json.put("expiration_date", expiry);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return json;
    }

    static String clean(String field) {
        return field.replace('<', ' ').trim().replaceAll(" +", " ");
    }

    /** Whether the character after [start, end) is that field's check digit. */
    static boolean check(String line, int start, int end) {
        return digit(line.substring(start, end)) == value(line.charAt(end));
    }

    /** ICAO 9303 check digit: values weighted 7, 3, 1 in turn, modulo 10. */
    static int digit(String field) {
        int sum = 0;
        for (int i = 0; i < field.length(); i++) {
            sum += value(field.charAt(i)) * new int[]{7, 3, 1}[i % 3];
        }
        return sum % 10;
    }

    static int value(char c) {
        return c >= '0' && c <= '9' ? c - '0' : c >= 'A' && c <= 'Z' ? c - 'A' + 10 : 0;
    }

    /** The MRZ block's corners in frame pixels, clockwise from top left. */
    static void writeQuad(List<List<int[]>> block, Rect crop, int[] quad) {
        int left = Integer.MAX_VALUE, top = Integer.MAX_VALUE, right = 0, bottom = 0;
        for (List<int[]> line : block) {
            for (int[] box : line) {
                left = Math.min(left, box[1]);
                top = Math.min(top, box[2]);
                right = Math.max(right, box[3]);
                bottom = Math.max(bottom, box[4]);
            }
        }
        int[] corners = {left, top, right, top, right, bottom, left, bottom};
        for (int i = 0; i < 8; i++) {
            quad[i] = corners[i] + (i % 2 == 0 ? crop.x : crop.y);
        }
    }

    /**
     * The document around an MRZ quad: widened by side on each side and by below under it, and
     * height times its width tall.
     */
    static Rect aroundMrz(Mat frame, int[] quad, double side, double below, double height) {
        int left = Math.min(quad[0], quad[6]), right = Math.max(quad[2], quad[4]), bottom = Math.max(quad[5], quad[7]);
        double width = right - left;
        double docLeft = left - side * width, docRight = right + side * width, docBottom = bottom + below * width;
        double docTop = docBottom - height * (docRight - docLeft);
        int x = (int) Math.max(0, docLeft), y = (int) Math.max(0, docTop);
        return new Rect(x, y, (int) Math.min(frame.cols(), docRight) - x, (int) Math.min(frame.rows(), docBottom) - y);
    }

    /** Copies a part of rect, given in shares of it, into the Mat at address. */
    static boolean copyPart(Mat frame, Rect rect, double x, double y, double width, double height, long address) {
        Rect part = new Rect((int) (rect.x + x * rect.width), (int) (rect.y + y * rect.height),
                (int) (width * rect.width), (int) (height * rect.height));
        if (part.width <= 0 || part.height <= 0) {
            return false;
        }
        frame.submat(part).copyTo(wrap(address));
        return true;
    }

    static String repeat(char c, int count) {
        char[] chars = new char[count];
        Arrays.fill(chars, c);
        return new String(chars);
    }
}


