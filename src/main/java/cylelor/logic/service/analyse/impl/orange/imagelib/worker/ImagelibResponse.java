/*
 * Carries the worker's answer to the client; the worker fills only the fields of the requested op,
 * and the rest stay null or 0.
 */
package cylelor.logic.service.analyse.impl.orange.imagelib.worker;

import java.io.Serializable;

/** Marshal with the Serializable interface. */
public class ImagelibResponse implements Serializable {
    
    private static final long serialVersionUID = 1L;

    /**
     * Set from the thrown exception's text when the handler failed; the client then throws instead
     * of returning this response.
     */
    public String error;
    /**
     * The native call's return value, left at 0 for VERSION and SEGMENT_NAEVUS; the client doesn't
     * check it.
     */
    public int errorCode;

    public String version;

    /**
     * Each mask has the length of the request's first image.
     */
    public byte[] edgeMask;
    public byte[] abcdMask;
    public byte[] colorMask;

    public AnalysisBasicResult analysisBasic;
    public AbcdScoreResult abcdScore;
    public AffineTransformResult affineTransform;
    
    /**
     * Copied field by field from the worker's native result struct, so only plain values cross the
     * connection.
     */
    public static class AnalysisBasicResult implements Serializable {
    
        private static final long serialVersionUID = 1L;
    
        public double area;
        public double max_diameter;
        public double scale;
    }
    
    public static class AbcdScoreResult implements Serializable {
        
        private static final long serialVersionUID = 1L;
        
        public int a;
        public int b;
        public int c;
        public int d;
        public float total;
            
        public boolean red;
        public boolean black;
        public boolean white;
        public boolean light_brown;
        public boolean dark_brown;
        public boolean blue_gray;
            
        public boolean pig_net;
        public boolean dots;
        public boolean globules;
        public boolean streaks;
            
        public boolean homogeneous_area;
    }

    public static class AffineTransformResult implements Serializable {

        private static final long serialVersionUID = 1L;
        
        public double angle;
        public double tx;
        public double ty;
        public double scale;
    }
}
