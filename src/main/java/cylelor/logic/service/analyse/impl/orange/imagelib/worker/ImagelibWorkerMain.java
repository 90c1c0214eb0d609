package cylelor.logic.service.analyse.impl.orange.imagelib.worker;

import cylelor.logic.service.analyse.impl.orange.imagelib.Imagelib;
import cylelor.utils.nativeaccess.NativeHelper;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.EOFException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.util.function.Function;

/**
 * The entry point of the separate worker JVM: one request -> one response over one TCP connection on
 * a loopback port. It connects back to the parent and identifies itself with the token first.
 */
public final class ImagelibWorkerMain {

    /**
     * Created on the first request, so the native library is loaded only inside the worker. The
     * serve loop calls handle one request at a time.
     */
    private static Imagelib imagelib;

    private ImagelibWorkerMain() {
        // utility class
    }

    /** Entry point of the default worker. `System.exit` ends the JVM even if other threads are still running. */
    public static void main(String[] args) throws Exception {
        // serve returns only on EOF. Any other exception ends main with that exception instead.
        serve(args, ImagelibWorkerMain::handle);
        System.exit(0);
    }

    /**
     * Serves requests: the first argument is the port on loopback, the second argument is the token.
     * Returns normally when the parent closes the connection (EOF).
     */
    public static void serve(String[] args, Function<ImagelibRequest, ImagelibResponse> handler) throws Exception {
        // The argument order must match the one the client's buildCommand uses.
        int port = Integer.parseInt(args[0]);
        String token = args[1];

        try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), port)) {
            socket.setTcpNoDelay(true); // Small requests and responses must be sent out instantly, not stuck in the Nagle buffer.

            // The output header and the token are flushed before the input stream is created.
            // Otherwise both ends would block in their ObjectInputStream constructors.
            ObjectOutputStream out = new ObjectOutputStream(new BufferedOutputStream(socket.getOutputStream()));
            out.writeUTF(token); // The token goes first, the parent checks it before anything else.
            out.flush();

            ObjectInputStream in = new ObjectInputStream(new BufferedInputStream(socket.getInputStream()));
            for (;;) {
                ImagelibRequest request;
                try {
                    // Only EOF ends the loop normally. Any other read failure propagates out of
                    // serve, and the parent then sees the connection break.
                    request = (ImagelibRequest) in.readObject();
                } catch (EOFException e) {
                    return; // The parent closed the connection or died.
                }
                ImagelibResponse response;
                try {
                    response = handler.apply(request);
                } catch (Throwable t) {
                    // Exceptions and errors are reported back; only real native crashes take down the worker.
                    t.printStackTrace();
                    response = new ImagelibResponse();
                    response.error = t.toString();
                }
                // `reset' drops the stream's back references, so the sent objects aren't kept in memory on the persistent connection.
                out.writeObject(response);
                out.reset();
                out.flush();
            }
        }
    }

    /** Runs the wished operation and collects its output arrays and results into the response. */
    private static ImagelibResponse handle(ImagelibRequest request) {
        if (imagelib == null) {
            imagelib = new Imagelib();
        }
        ImagelibResponse response = new ImagelibResponse();
        // image is null for VERSION. A null image on an image operation throws here and returns as
        // an error.
        byte[] image = request.getImage1();
        switch (request.getOp()) {
            case VERSION:
                response.version = imagelib.build_number();
                break;
            case SEGMENT_NAEVUS: {
                byte[] edgeMask = new byte[image.length];
                imagelib.dermaSegmentNaevus(image, edgeMask, request.getWidth1(), request.getHeight1());
                response.edgeMask = edgeMask;
                break;
            }
            case BASIC_ANALYSIS: {
                byte[] out = new byte[image.length];
                Imagelib.Analysis_basic outAnalysis = new Imagelib.Analysis_basic();
                response.errorCode = imagelib.dermaGetBasicAnalysis(image, out, request.getWidth1(), request.getHeight1(), outAnalysis);
                response.analysisBasic = toResult(outAnalysis);
                break;
            }
            case ABCD_SCORE: {
                byte[] abcdMask = new byte[image.length];
                byte[] colorMask = new byte[image.length];
                Imagelib.Abcd_score outScore = new Imagelib.Abcd_score();
                response.errorCode = imagelib.dermaGetAbcdScore(image, abcdMask, colorMask, request.getWidth1(), request.getHeight1(), outScore);
                response.abcdMask = abcdMask;
                response.colorMask = colorMask;
                response.abcdScore = toResult(outScore);
                break;
            }
            case FULL_ANALYSIS: {
                byte[] edgeMask = new byte[image.length];
                byte[] abcdMask = new byte[image.length];
                byte[] colorMask = new byte[image.length];
                Imagelib.Analysis_basic outAnalysis = new Imagelib.Analysis_basic();
                Imagelib.Abcd_score outScore = new Imagelib.Abcd_score();
                response.errorCode = imagelib.dermaGetFullAnalysis(image, edgeMask, abcdMask, colorMask, request.getWidth1(), request.getHeight1(), outAnalysis, outScore);
                response.edgeMask = edgeMask;
                response.abcdMask = abcdMask;
                response.colorMask = colorMask;
                response.analysisBasic = toResult(outAnalysis);
                response.abcdScore = toResult(outScore);
                break;
            }
            case ALIGN_NAEVI: {
                Imagelib.Affine_transform outTransform = new Imagelib.Affine_transform();
                response.errorCode = imagelib.dermaAlignNaevi(image, request.getWidth1(), request.getHeight1(), request.getImage2(), request.getWidth2(), request.getHeight2(), outTransform);
                ImagelibResponse.AffineTransformResult transform = new ImagelibResponse.AffineTransformResult();
                transform.angle = outTransform.angle;
                transform.tx = outTransform.tx;
                transform.ty = outTransform.ty;
                transform.scale = outTransform.scale;
                response.affineTransform = transform;
                break;
            }
            // A new Op without a case here comes back to the client as an error response.
            default:
                throw new IllegalArgumentException("unknown operation " + request.getOp());
        }
        NativeHelper.flushOutputStream();
        return response;
    }

    /**
     * The native structs are copied into classes of this package, because the parent's filter
     * accepts nothing else.
     */
    private static ImagelibResponse.AnalysisBasicResult toResult(Imagelib.Analysis_basic analysis) {
        ImagelibResponse.AnalysisBasicResult result = new ImagelibResponse.AnalysisBasicResult();
        result.area = analysis.area;
        result.max_diameter = analysis.max_diameter;
        result.scale = analysis.scale;
        return result;
    }

    private static ImagelibResponse.AbcdScoreResult toResult(Imagelib.Abcd_score score) {
        ImagelibResponse.AbcdScoreResult result = new ImagelibResponse.AbcdScoreResult();
        result.a = score.a;
        result.b = score.b;
        result.c = score.c;
        result.d = score.d;
        result.total = score.total;
        result.red = score.red;
        result.black = score.black;
        result.white = score.white;
        result.light_brown = score.light_brown;
        result.dark_brown = score.dark_brown;
        result.blue_gray = score.blue_gray;
        result.pig_net = score.pig_net;
        result.dots = score.dots;
        result.globules = score.globules;
        result.streaks = score.streaks;
        result.homogeneous_area = score.homogeneous_area;
        return result;
    }
}
