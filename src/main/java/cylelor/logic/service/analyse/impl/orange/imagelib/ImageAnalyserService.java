/*
 * Runs image analysers over patient images and stores their results as Analysis records, each with
 * up to three PNG images. Every public method first picks the active analysers (all of them, or
 * only those whose ids are passed) and matches stored analyses against them.
 * getOrCreateImageAnalyses also runs each selected analyser that has no stored result for its
 * current version. Each analyser gets its own stream over image bytes read once, and each result
 * is persisted through convertToAnalysis. Single analyser failures are collected, so the other
 * analysers still run and their results are saved before one combined exception is raised.
 */
package cylelor.logic.service.analyse.impl.orange.imagelib;

import cylelor.logic.service.analyse.ImageAnalyserManagement;
import cylelor.logic.service.analyse.ImageAnalysisFailedException;
import cylelor.logic.service.analyse.impl.ImageAnalyserBase;
import cylelor.logic.service.image.CubeFileService;
import cylelor.logic.tools.patientimage.ImageEncoder;
import cylelor.model.analysis.Analysis;
import cylelor.model.analysis.AnalysisImage;
import cylelor.model.analysis.AnalysisImageKey;
import cylelor.model.analysis.Analysis_;
import cylelor.model.image.CubeFile;
import cylelor.model.image.ImageType;
import cylelor.model.patientimage.ImageGroup;
import cylelor.model.patientimage.PatientImage;
import cylelor.model.patientimage.PatientImage_;
import cylelor.repository.analysis.AnalysisImageRepository;
import cylelor.repository.analysis.AnalysisRepository;
import cylelor.repository.image.Imageable;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.Join;
import javax.persistence.criteria.Predicate;
import javax.persistence.criteria.Root;

import org.hibernate.Session;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ImageAnalyserService {
  private Logger logger = LoggerFactory.getLogger(getClass());

  @Autowired
  private ImageAnalyserManagement imageAnalyserManagement;

  @Autowired
  private CubeFileService cubeFileService;

  @Autowired
  private ImageEncoder imageEncoder;

  @Autowired
  private AnalysisRepository analysisRepository;

  @Autowired
  private AnalysisImageRepository analysisImageRepository;

  /**
   * Used only by the image group query, which unwraps it to a Hibernate Session to get a
   * CriteriaBuilder.
   */
  @PersistenceContext
  private EntityManager entityManager;

  /**
   * Returns the stored analyses whose implementation id and version both equal those of a selected
   * active analyser; any Imageable that is not a PatientImage gives an empty list. Results are
   * ordered by analyser, then by repository order. Example: the analyser has id A and version 2,
   * and the stored analyses are (A,1) and (A,2), so only (A,2) is returned.
   */
  public List<Analysis> getImageAnalyses(Imageable image, UUID... analyser) {
    List<Analysis> lst = new ArrayList<>();
    if (image instanceof PatientImage) {
      List<ImageAnalyserDataProvider> lstAnalyser = getActiveAnalyser(analyser);

      List<Analysis> lstAnalysis = analysisRepository.findAllByPatientImage((PatientImage) image);
      for (ImageAnalyserDataProvider imageAnalyser : lstAnalyser) {
        for (Analysis ana : lstAnalysis) {
          if (ana.getImplementation().equals(imageAnalyser.getId())
            && ana.getVersion().equals(imageAnalyser.getVersion())) {
            lst.add(ana);
          }
        }
      }
    }

    return lst;
  }

  /**
   * Builds one criteria query for analyses whose patient image belongs to the group and is not
   * marked deleted. Only the implementation id is compared, not the version, so analyses made by
   * older analyser versions are returned too.
   */
  public List<Analysis> getImageAnalyses(ImageGroup imageGroup, UUID... analyser) {
    List<ImageAnalyserDataProvider> lstAnalyser = getActiveAnalyser(analyser);

    Session session = entityManager.unwrap(Session.class);

    CriteriaBuilder criteriaBuilder = session.getCriteriaBuilder();

    CriteriaQuery<Analysis> criteriaQuery = criteriaBuilder.createQuery(Analysis.class);
    Root<Analysis> analysisRoot = criteriaQuery.from(Analysis.class);

    Join<Analysis, PatientImage> joinPI = analysisRoot.join(Analysis_.patientImage);

    List<Predicate> predicates = new ArrayList<>();
    predicates.add(criteriaBuilder.equal(joinPI.get(PatientImage_.imageGroup), imageGroup));
    predicates.add(criteriaBuilder.equal(joinPI.get(PatientImage_.deleted), false));
    List<Predicate> analyserPredicates = new ArrayList<>();
    lstAnalyser.forEach(analyserImpl -> analyserPredicates.add(criteriaBuilder.equal(analysisRoot.get(Analysis_.implementation), analyserImpl.getId())));
    // When no active analyser is selected, the OR clause is left out, so every analysis in the
    // group is returned rather than none.
    if (!analyserPredicates.isEmpty()) {
      predicates.add(criteriaBuilder.or(analyserPredicates.toArray(new Predicate[analyserPredicates.size()])));
    }

    criteriaQuery.select(analysisRoot).where(predicates.toArray(new Predicate[predicates.size()]));

    return entityManager.createQuery(criteriaQuery).getResultList();
  }

  /**
   * Returns the stored analyses that are current for each selected analyser, runs the remaining
   * analysers and adds their converted results, in that order.
   */
  public List<Analysis> getOrCreateImageAnalyses(Imageable image, UUID... analyser) {
    List<Analysis> lst = new ArrayList<>();
    if (image instanceof PatientImage) {
      List<ImageAnalyserDataProvider> lstAnalyser = getActiveAnalyser(analyser);

      List<Analysis> lstAnalysis = analysisRepository.findAllByPatientImage((PatientImage) image);
      for (Iterator<ImageAnalyserDataProvider> iterator = lstAnalyser.iterator(); iterator.hasNext(); ) {
        ImageAnalyserDataProvider imageAnalyser = iterator.next();
        for (Analysis ana : lstAnalysis) {
          if (ana.getImplementation().equals(imageAnalyser.getId())
            && ana.getVersion().equals(imageAnalyser.getVersion())) {
            lst.add(ana);
            // Removing the matched analyser from the working list leaves only analysers without a
            // current stored result, and only these are passed to getAnalyses.
            iterator.remove();
          }
        }
      }

      // Filled by getAnalyses instead of thrown, so one failing analyser does not stop the others.
      List<Throwable> failures = new ArrayList<>();
      for (ImageAnalyserData data : getAnalyses(image, lstAnalyser, failures)) {
        lst.add(convertToAnalysis((PatientImage) image, data));
      }
      // By this point the successful results have already been saved by convertToAnalysis, so
      // throwing does not discard them; each collected failure is attached as a suppressed
      // exception.
      if (!failures.isEmpty()) {
        ImageAnalysisFailedException e = new ImageAnalysisFailedException("Analysis of image " + image.getId() + " failed");
        failures.forEach(e::addSuppressed);
        throw e;
      }
    }

    return lst;
  }

  /**
   * Null or no ids means all active analysers. Otherwise the active list is filtered in its own
   * order, so ids without an active analyser are dropped and a repeated id adds its analyser only
   * once.
   */
  private List<ImageAnalyserDataProvider> getActiveAnalyser(UUID... analyser) {
    if (analyser == null || analyser.length == 0) {
      return imageAnalyserManagement.getActiveImageAnalyseDataProviders();
    } else {
      List<ImageAnalyserDataProvider> lstAnalyser = new ArrayList<>();
      List<UUID> analyserIDs = Arrays.asList(analyser);
      for (ImageAnalyserDataProvider imageAnalyser : imageAnalyserManagement.getActiveImageAnalyseDataProviders()) {
        if (analyserIDs.contains(imageAnalyser.getId())) {
          lstAnalyser.add(imageAnalyser);
        }
      }
      return lstAnalyser;
    }
  }

  /**
   * Runs each given analyser on the image and returns the non-null results, adding one exception
   * per failure to the caller's list.
   */
  private List<ImageAnalyserData> getAnalyses(Imageable image, List<ImageAnalyserDataProvider> lstAnalyser, List<Throwable> failures) {
    List<ImageAnalyserData> list = new ArrayList<>();
    // The image file is read once, and every analyser gets a stream of its own over its bytes.
    try (InputStream is = cubeFileService.getInputStream(image.getFile())) {
      // The whole file is held in memory, so later analysers do not depend on how far an earlier
      // one read.
      byte[] imageBytes = is.readAllBytes();
      for (ImageAnalyserDataProvider imageAnalyserImpl : lstAnalyser) {
        try {
          // init has to come before getAnalyseResults. The new ByteArrayInputStream makes each
          // analyser start reading at byte 0.
          imageAnalyserImpl.init(image, new ByteArrayInputStream(imageBytes));
          ImageAnalyserData results = imageAnalyserImpl.getAnalyseResults();
          // A null result is only logged and is not counted as a failure, so that analyser simply
          // contributes nothing.
          if (results != null) {
            list.add(results);
          } else {
            logger.warn("ImageAnalyser '" + imageAnalyserImpl.getName() + "' with no result!");
          }
        } catch (Throwable t) {
          // Throwable is caught so that errors as well as exceptions from one analyser still let
          // the loop go on.
          logger.error("ImageAnalyser '" + imageAnalyserImpl.getName() + "' failed", t);
          failures.add(new ImageAnalysisFailedException("ImageAnalyser '" + imageAnalyserImpl.getName() + "' failed", t));
        }
      }
    } catch (Throwable t) {
      // This outer catch covers opening and reading the file. If either fails, no analyser runs
      // and the returned list is empty.
      logger.error("Can't read image " + image.getId() + " for analysis", t);
      failures.add(new ImageAnalysisFailedException("Can't read image " + image.getId() + " for analysis", t));
    }

    return list;
  }

  /**
   * Turns one analyser result into a saved Analysis, reusing the record and its images for that
   * implementation if one exists.
   */
  private Analysis convertToAnalysis(PatientImage patientImage, ImageAnalyserData data) {
    ImageAnalyserBase analyser = data.getAnalyser();

    Analysis analysis = null;
    AnalysisImage analysisEdgeImage = null;
    AnalysisImage analysisABCDImage = null;
    AnalysisImage analysisColorImage = null;

    // Matches on implementation id only and takes the first hit. An analysis from an older version
    // of the same analyser is therefore updated in place instead of a second one being created.
    for (Analysis ana : analysisRepository.findAllByPatientImage(patientImage)) {
      if (ana.getImplementation().equals(analyser.getId())) {
        analysis = ana;
        break;
      }
    }

    if (analysis == null) {
      analysis = new Analysis();
      analysis.setPatientImage(patientImage);
      analysis.setImplementation(analyser.getId());
    } else {
      // Existing images are picked up by key so their files are overwritten rather than
      // duplicated; images with any other key are left untouched.
      for (AnalysisImage aim : analysisImageRepository.findAllByAnalysis(analysis)) {
        switch (aim.getAnalysisImageKey()) {
          case ABCD_MASK:
            analysisABCDImage = aim;
            break;
          case EDGE:
            analysisEdgeImage = aim;
            break;
          case COLOR_MASK:
            analysisColorImage = aim;
            break;
          default:
            // Nothing to do
            break;
        }
      }
    }

    // The version and timestamp are always overwritten, which makes the record count as current
    // for getImageAnalyses afterwards.
    analysis.setVersion(analyser.getVersion());
    analysis.setCreatedAt(new Date());

    // Read edge
    BufferedImage edgeImage = data.getEdgeImage();
    if (edgeImage != null) {
      try {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // Encoded as PNG into memory first, so a failed encoding does not touch the stored file.
        imageEncoder.streamImage(edgeImage, baos, "png", 100);
        // No stored edge image means a new file and AnalysisImage are created; otherwise only the
        // existing file's bytes are replaced.
        if (analysisEdgeImage == null) {
          CubeFile file = cubeFileService.createNewCubeFile(baos.toByteArray(), "image/png");
          analysisEdgeImage = new AnalysisImage();
          analysisEdgeImage.setAnalysis(analysis);
          analysisEdgeImage.setAnalysisImageKey(AnalysisImageKey.EDGE);
          analysisEdgeImage.setImageType(ImageType.PNG);
          analysisEdgeImage.setFile(file);
        } else {
          cubeFileService.updateCubeFile(analysisEdgeImage.getFile(), baos.toByteArray(), "image/png");
        }
        // The size is taken from the patient image, not from the encoded mask.
        analysisEdgeImage.setHeight(patientImage.getHeight());
        analysisEdgeImage.setWidth(patientImage.getWidth());
      } catch (Exception e) {
        // An encoding or storage error is only logged, and the analysis is still saved with
        // whatever images succeeded.
        logger.error("Error creating analysis image", e);
      }
    }

    // Without dimensions, any values already on a reused analysis stay as they were.
    ImageAnalyserDimensions dimensions = data.getDimensions();
    if (dimensions != null) {
      analysis.setArea(dimensions.getArea());
      analysis.setAreaUnit(dimensions.getAreaUnit());
      analysis.setMaxDiameter(dimensions.getMaxDiameter());
      analysis.setMaxDiameterUnit(dimensions.getMaxDiameterUnit());
      analysis.setScale(dimensions.getScale());
      analysis.setScaleUnit(dimensions.getScaleUnit());
    }

    ImageAnalyserABCDScore abcdScore = data.getABCDScore();
    if (abcdScore != null) {
      analysis.setA_Score(abcdScore.getScoreA());
      analysis.setB_Score(abcdScore.getScoreB());
      analysis.setC_Score(abcdScore.getScoreC());
      analysis.setD_Score(abcdScore.getScoreD());
      analysis.setTotalScore(abcdScore.getScoreTotal());
      // Colours are added in a fixed order, one name per flag that is set. For example, red and
      // dark brown give [RED, DARK_BROWN].
      List<String> colorList = new ArrayList<>();
      if (abcdScore.hasRed()) {
        colorList.add(ABCD_Colors.RED.toString());
      }
      if (abcdScore.hasBlack()) {
        colorList.add(ABCD_Colors.BLACK.toString());
      }
      if (abcdScore.hasWhite()) {
        colorList.add(ABCD_Colors.WHITE.toString());
      }
      if (abcdScore.hasLightBrown()) {
        colorList.add(ABCD_Colors.LIGHT_BROWN.toString());
      }
      if (abcdScore.hasDarkBrown()) {
        colorList.add(ABCD_Colors.DARK_BROWN.toString());
      }
      if (abcdScore.hasBlueGray()) {
        colorList.add(ABCD_Colors.BLUE_GRAY.toString());
      }
      // When no colour flag is set, this stores an empty array, not null.
      analysis.setColors(colorList.toArray(new String[0]));
      analysis.setPigNet(abcdScore.hasPigNet());
      analysis.setDots(abcdScore.hasDots());
      analysis.setGlobules(abcdScore.hasGlobules());
      analysis.setStreaks(abcdScore.hasStreaks());
      analysis.setHomogeneousArea(abcdScore.hasHomogeneousArea());

      BufferedImage abcdMask = abcdScore.getABCDScoreImage();
      // The ABCD and colour masks are handled only inside this block, so a result without an ABCD
      // score leaves both images unchanged.
      if (abcdMask != null) {
        try {
          ByteArrayOutputStream baos = new ByteArrayOutputStream();
          imageEncoder.streamImage(abcdMask, baos, "png", 100);
          if (analysisABCDImage == null) {
            CubeFile file = cubeFileService.createNewCubeFile(baos.toByteArray(), "image/png");
            analysisABCDImage = new AnalysisImage();
            analysisABCDImage.setAnalysis(analysis);
            analysisABCDImage.setAnalysisImageKey(AnalysisImageKey.ABCD_MASK);
            analysisABCDImage.setImageType(ImageType.PNG);
            analysisABCDImage.setFile(file);
          } else {
            cubeFileService.updateCubeFile(analysisABCDImage.getFile(), baos.toByteArray(), "image/png");
          }
          analysisABCDImage.setHeight(patientImage.getHeight());
          analysisABCDImage.setWidth(patientImage.getWidth());
        } catch (Exception e) {
          logger.error("Error creating analysis image", e);
        }
      }
      BufferedImage colorMask = abcdScore.getColorImage();
      if (colorMask != null) {
        try {
          ByteArrayOutputStream baos = new ByteArrayOutputStream();
          imageEncoder.streamImage(colorMask, baos, "png", 100);
          if (analysisColorImage == null) {
            CubeFile file = cubeFileService.createNewCubeFile(baos.toByteArray(), "image/png");
            analysisColorImage = new AnalysisImage();
            analysisColorImage.setAnalysis(analysis);
            analysisColorImage.setAnalysisImageKey(AnalysisImageKey.COLOR_MASK);
            analysisColorImage.setImageType(ImageType.PNG);
            analysisColorImage.setFile(file);
          } else {
            cubeFileService.updateCubeFile(analysisColorImage.getFile(), baos.toByteArray(), "image/png");
          }
          analysisColorImage.setHeight(patientImage.getHeight());
          analysisColorImage.setWidth(patientImage.getWidth());
        } catch (Exception e) {
          logger.error("Error creating analysis image", e);
        }
      }
    }

    // The analysis is saved before its images because each image refers to it through setAnalysis.
    analysisRepository.save(analysis);
    if (analysisEdgeImage != null) {
      analysisImageRepository.save(analysisEdgeImage);
      analysis.addAnalysisImage(analysisEdgeImage);
    }
    if (analysisABCDImage != null) {
      analysisImageRepository.save(analysisABCDImage);
      analysis.addAnalysisImage(analysisABCDImage);
    }
    if (analysisColorImage != null) {
      analysisImageRepository.save(analysisColorImage);
      analysis.addAnalysisImage(analysisColorImage);
    }

    // Flushing both repositories writes the changes before returning, so failures show up here
    // rather than later.
    analysisRepository.flush();
    analysisImageRepository.flush();

    return analysis;
  }
}
