/*
 * Carries one operation to the worker JVM. Its static factories set the op and only the image
 * fields that op needs: VERSION carries no image, the single-image ops fill the first slot, and
 * ALIGN_NAEVI also fills the second. The worker switches on the op and sizes its output masks by
 * the first image's length.
 */
package cylelor.logic.service.analyse.impl.orange.imagelib.worker;

import java.io.Serializable;

/** Marshal with the Serializable interface. */
public class ImagelibRequest implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * The worker has a case for each constant; a constant without one is answered with an error,
     * which the client raises as IllegalStateException.
     */
    public enum Op {
        VERSION,
        SEGMENT_NAEVUS,
        BASIC_ANALYSIS,
        ABCD_SCORE,
        FULL_ANALYSIS,
        ALIGN_NAEVI
    }
    
    private final Op op;
    
    /**
     * Fields that a factory doesn't set stay null or 0, e.g. image2 for every op but ALIGN_NAEVI.
     */
    private byte[] image1;
    private int width1;
    private int height1;
    
    private byte[] image2;
    private int width2;
    private int height2;

    /**
     * Private, so requests come only from the factories below, which keep the op and its fields
     * consistent.
     */
    private ImagelibRequest(Op op) {
        this.op = op;
    }
    
    /**
     * Stores the array reference as given, so changing the array before the call changes what is
     * sent.
     */
    private static ImagelibRequest forImage(Op op, byte[] image, int width, int height) {
        ImagelibRequest request = new ImagelibRequest(op);
        request.image1 = image;
        request.width1 = width;
        request.height1 = height;
        return request;
    }

    public static ImagelibRequest version() {
        return new ImagelibRequest(Op.VERSION);
    }

    public static ImagelibRequest segmentNaevus(byte[] image, int width, int height) {
        return forImage(Op.SEGMENT_NAEVUS, image, width, height);
    }

    public static ImagelibRequest basicAnalysis(byte[] image, int width, int height) {
        return forImage(Op.BASIC_ANALYSIS, image, width, height);
    }

    public static ImagelibRequest abcdScore(byte[] image, int width, int height) {
        return forImage(Op.ABCD_SCORE, image, width, height);
    }

    public static ImagelibRequest fullAnalysis(byte[] image, int width, int height) {
        return forImage(Op.FULL_ANALYSIS, image, width, height);
    }

    /**
     * The worker passes both images with their sizes to the native align call.
     */
    public static ImagelibRequest alignNaevi(byte[] image1, int width1, int height1, byte[] image2, int width2, int height2) {
        ImagelibRequest request = forImage(Op.ALIGN_NAEVI, image1, width1, height1);
        request.image2 = image2;
        request.width2 = width2;
        request.height2 = height2;
        return request;
    }

    public Op getOp() {
        return op;
    }

    public byte[] getImage1() {
        return image1;
    }

    public int getWidth1() {
        return width1;
    }

    public int getHeight1() {
        return height1;
    }
    
    public byte[] getImage2() {
        return image2;
    }
    
    public int getWidth2() {
        return width2;
    }

    public int getHeight2() {
        return height2;
    }
}
