/*
 * Validates the pixel size of an uploaded image. Six bounds (exact width and height, and minimum
 * and maximum width and height) can each be given as a fixed integer through the setters or as a
 * calculator registered by parameter name; getReferenceValue combines the two for each bound.
 * validate first requires the value to be a Binary whose content type starts with "image/". It
 * then loads the image, reads its dimension and releases it, and runs the checks in a fixed order,
 * throwing at the first one that fails. A bound that resolves to null is not checked.
 */
package de.obvetec.forms.validator;

import de.obvetec.forms.DataContext;
import de.obvetec.forms.calculator.Calculator;
import de.obvetec.forms.type.Binary;
import de.obvetec.i18n.I18n;
import de.obvetec.util.imaging.Dimension;
import de.obvetec.util.imaging.ImageManipulationFactory;

import java.io.IOException;
import java.util.List;

import org.apache.log4j.Logger;

public class ImageDimensionValidator extends NamedCalculatorValidator {
    private static final Logger logger = Logger.getLogger(ImageDimensionValidator.class);

    private final static I18n i18n = I18n.getInstance(ImageDimensionValidator.class);

    public static final String PARAM_WIDTH = "width";

    public static final String PARAM_HEIGHT = "height";

    public static final String PARAM_MIN_WIDTH = "min-width";

    public static final String PARAM_MIN_HEIGHT = "min-height";

    public static final String PARAM_MAX_WIDTH = "max-width";

    public static final String PARAM_MAX_HEIGHT = "max-height";

    /**
     * The fixed bounds stay null until a setter runs; null means there is no fixed bound.
     */
    private Integer width = null;

    private Integer height = null;

    private Integer minWidth = null;

    private Integer minHeight = null;

    private Integer maxWidth = null;

    private Integer maxHeight = null;

    /**
     * Calculated bounds, set directly or through setInputCalculator from named XML parameters.
     */
    private Calculator<Number> widthCalc = null;
    
    private Calculator<Number> heightCalc = null;

    private Calculator<Number> minWidthCalc = null;
    
    private Calculator<Number> minHeightCalc = null;
    
    private Calculator<Number> maxWidthCalc = null;
    
    private Calculator<Number> maxHeightCalc = null;
    
    public ImageDimensionValidator() {
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public void setMinWidth(int minWidth) {
        this.minWidth = minWidth;
    }

    public void setMinHeight(int minHeight) {
        this.minHeight = minHeight;
    }

    public void setMaxWidth(int maxWidth) {
        this.maxWidth = maxWidth;
    }

    public void setMaxHeight(int maxHeight) {
        this.maxHeight = maxHeight;
    }

    /**
     * Integer.valueOf throws NumberFormatException for text that is not a decimal integer, so a
     * bad attribute fails when the setter is called, not during validation.
     */
    public void setWidth(String width) {
        this.width = Integer.valueOf(width);
    }

    public void setHeight(String height) {
        this.height = Integer.valueOf(height);
    }

    public void setMinWidth(String minWidth) {
        this.minWidth = Integer.valueOf(minWidth);
    }

    public void setMinHeight(String minHeight) {
        this.minHeight = Integer.valueOf(minHeight);
    }

    public void setMaxWidth(String maxWidth) {
        this.maxWidth = Integer.valueOf(maxWidth);
    }

    public void setMaxHeight(String maxHeight) {
        this.maxHeight = Integer.valueOf(maxHeight);
    }
    
    public void setWidthCalculator(Calculator<Number> widthCalc) {
        this.widthCalc = widthCalc;
    }
    
    public void setHeightCalculator(Calculator<Number> heightCalc) {
        this.heightCalc = heightCalc;
    }
    
    public void setMinWidthCalculator(Calculator<Number> minWidthCalc) {
        this.minWidthCalc = minWidthCalc;
    }

    public void setMinHeightCalculator(Calculator<Number> minHeightCalc) {
        this.minHeightCalc = minHeightCalc;
    }
    
    public void setMaxWidthCalculator(Calculator<Number> maxWidthCalc) {
        this.maxWidthCalc = maxWidthCalc;
    }

    public void setMaxHeightCalculator(Calculator<Number> maxHeightCalc) {
        this.maxHeightCalc = maxHeightCalc;
    }

    /**
     * @see de.obvetec.forms.validator.NamedCalculatorValidator#setInputCalculator(java.lang.String,
     *      de.obvetec.forms.calculator.Calculator)
     */
    protected void setInputCalculator(String elementName, Calculator calculator) {
        // Maps the parameter names to the six calculator slots; a name that matches none of the
        // PARAM constants is ignored without error.
        if (PARAM_WIDTH.equals(elementName)) {
            setWidthCalculator(calculator);
        } else if (PARAM_HEIGHT.equals(elementName)) {
            setHeightCalculator(calculator);
        } else if (PARAM_MIN_WIDTH.equals(elementName)) {
            setMinWidthCalculator(calculator);
        } else if (PARAM_MIN_HEIGHT.equals(elementName)) {
            setMinHeightCalculator(calculator);
        } else if (PARAM_MAX_WIDTH.equals(elementName)) {
            setMaxWidthCalculator(calculator);
        } else if (PARAM_MAX_HEIGHT.equals(elementName)) {
            setMaxHeightCalculator(calculator);
        }
    }

    /**
     * @see de.obvetec.forms.validator.Validator#validate(de.obvetec.forms.DataContext,
     *      java.util.List)
     */
    protected void validate(DataContext dataContext, List<Object> preconditions)
            throws ValidatorException {
        Object value = dataContext.getValue();
        // A null value also fails here, since instanceof is false for null.
        if (!(value instanceof Binary)) {
            throw new ValidatorException(this, dataContext, i18n.message("notABinary"));
        }
        Binary binary = (Binary) value;
        String mimeType = binary.getContentType();
        // A missing content type counts as not an image.
        if (mimeType == null || !mimeType.startsWith("image/")) {
            throw new ValidatorException(this, dataContext, i18n.message("notAnImage"));
        }
        ImageManipulationFactory.FactoryImage image;
        try {
            // An IOException while reading the stream is logged and reported as a loadImageError
            // validation failure instead of being propagated.
            image = new ImageManipulationFactory.FactoryImage(binary.getInputStream(), (int) binary.getSize());
        } catch (IOException e) {
            logger.error(e.getMessage(), e);
            throw new ValidatorException(this, dataContext, i18n.message("loadImageError"));
        }
        Dimension dimension;
        // dispose runs in finally, so the loaded image is released even when reading its dimension
        // throws; only the Dimension is used afterwards.
        try {
            dimension = image.getDimension();
        } finally {
            image.dispose();
        }

        Number widthValue = getReferenceValue(width, widthCalc, null, dataContext);
        // Exact bounds: with a width of 640 and an image 641 pixels wide, 640 != 641 fails with
        // invalidWidth. Bounds are compared through intValue, so a calculated 640.7 is compared as
        // 640.
        if (widthValue != null && widthValue.intValue() != dimension.getWidth()) {
            throw new ValidatorException(this, dataContext, i18n.message("invalidWidth", widthValue));
        }

        Number heightValue = getReferenceValue(height, heightCalc, null, dataContext);
        if (heightValue != null && heightValue.intValue() != dimension.getHeight()) {
            throw new ValidatorException(this, dataContext, i18n.message("invalidHeight", heightValue));
        }

        Number minWidthValue = getReferenceValue(minWidth, minWidthCalc, null, dataContext);
        // Minimum bounds are inclusive: min-width 100 accepts a 100-pixel image and rejects a
        // 99-pixel one, since 100 > 99.
        if (minWidthValue != null && minWidthValue.intValue() > dimension.getWidth()) {
            throw new ValidatorException(this, dataContext, i18n.message("invalidMinWidth", minWidthValue));
        }

        Number minHeightValue = getReferenceValue(minHeight, minHeightCalc, null, dataContext);
        if (minHeightValue != null && minHeightValue.intValue() > dimension.getHeight()) {
            throw new ValidatorException(this, dataContext, i18n.message("invalidMinHeight", minHeightValue));
        }

        Number maxWidthValue = getReferenceValue(maxWidth, maxWidthCalc, null, dataContext);
        // Maximum bounds are inclusive too: max-width 200 accepts 200 and rejects 201, because 200
        // < 201.
        if (maxWidthValue != null && maxWidthValue.intValue() < dimension.getWidth()) {
            throw new ValidatorException(this, dataContext, i18n.message("invalidMaxWidth", maxWidthValue));
        }

        Number maxHeightValue = getReferenceValue(maxHeight, maxHeightCalc, null, dataContext);
        if (maxHeightValue != null && maxHeightValue.intValue() < dimension.getHeight()) {
            throw new ValidatorException(this, dataContext, i18n.message("invalidMaxHeight", maxHeightValue));
        }
    }
}
