/*
 * Encodes data to Base64 or decodes it, returning the result as a Binary. getValue reads the input
 * calculator value, chooses the mode and options from parameters, and hands the input to
 * HandleData. HandleData holds the input stream and decides whether the output goes into memory or
 * into a temporary file. Encoding of small non-binary inputs stays in memory, while decoding and
 * all Binary inputs are written to a temp file. A failed decode yields null after the partial
 * output is removed.
 */
package de.obvetec.forms.calculator;

import de.obvetec.forms.BinaryComponent;
import de.obvetec.forms.DataContext;
import de.obvetec.forms.DefinitionException;
import de.obvetec.forms.DynamicParameters;
import de.obvetec.forms.type.Binary;
import de.obvetec.forms.util.TempFileBinary;
import de.obvetec.util.Base64;
import de.obvetec.util.Numbers;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * The Base64 Calculation
 *
 */
public class Base64Calculator extends InputCalculator<Binary> {

    private static final Logger logger = Logger.getLogger(Base64Calculator.class);

    /**
     * Parameter names; mode and encoding are also stored as attributes by their setters.
     */
    public static final String PARAM_MODE = "mode";
    public static final String PARAM_OPTIONS = "options";
    public static final String PARAM_ENCODING = "encoding";

    /**
     * The limit of the byte array size up to which it is converted in memory.
     * In the case that the byte size is greater than this limit, it is written into a tempfile.
     * Must be set according the the memory capabilities of this machine.
     */
    private static final int IN_MEMORY_LIMIT = 50000;
    private static final String BASE64_MIME_TYPE = "text/plain";

    public static enum Mode {
        ENCODE,
        DECODE;

        /**
         * A null name means ENCODE; the lookup ignores case, and an unknown name makes valueOf
         * throw IllegalArgumentException.
         */
        public static Mode getMode(String modeName) {
            if (modeName == null) {
                return ENCODE;
            }
            return valueOf(modeName.toUpperCase());
        }

        /**
         * The lower-case form is what setMode stores, and getMode accepts it back by upper-casing
         * it.
         */
        public String toString() {
            return super.toString().toLowerCase();
        }
    }

    /**
     * Default option bits, used when no options parameter is given; an "options" attribute
     * replaces them when it parses as an int.
     */
    private int options = 0;

    public Base64Calculator() {
        this(Mode.ENCODE);
    }

    public Base64Calculator(Mode mode) {
        setMode(mode);
    }

    public void setEncoding(String encoding) {
        setAttribute(PARAM_ENCODING, encoding);
    }

    public void setMode(Mode mode) {
        if (mode == null) {
            mode = Mode.ENCODE;
        }
        setAttribute(PARAM_MODE, mode.toString());
    }

    public void setOptions(int options) {
        this.options = options;
    }

    /**
     * Wraps DefinitionException in a RuntimeException so that setMode and setEncoding, which the
     * constructor calls, need not declare it. The options attribute is parsed into the field and
     * is also stored as a plain attribute.
     */
    @Override
    public void setAttribute(String name, String value) {
        if (name.equals(PARAM_OPTIONS)) {
            options = Numbers.parseInt(value, options);
        }
        try {
            super.setAttribute(name, value);
        } catch (DefinitionException de1) {
            throw new RuntimeException(de1);
        }
    }

    public Binary getValue(DataContext dataContext) {
        Object value = getCalculatorValue(null, dataContext);
        if (value == null) {
            return null;
        }
        // The cast expects the mode parameter to evaluate to a String or null.
        Mode mode = Mode.getMode((String)getParameterValue(PARAM_MODE, dataContext, null));
        // Passing -1 for decoding means no byte array ever fits the limit, so decoded output
        // always goes to a temp file; encoding keeps inputs of up to 50000 bytes in memory.
        HandleData data = getHandleData(value, this, dataContext, (mode == Mode.DECODE ? -1 : IN_MEMORY_LIMIT));
        if (data.inStream == null) {
            return null;
        }
        // Options from the parameter either replace or extend the default bits; see getOptions.
        int options = getOptions(getParameterValue(PARAM_OPTIONS, dataContext, null), this.options);
        if (mode == Mode.DECODE) {
            return decode(data, options);
        } else {
            return encode(data, options);
        }
    }

    /**
     * Get the data and prepare them for handling
     * @param value the data to handle
     * @param parameters parameters used for handling data without knowing their type
     * @param dataContext the current data context
     * @param inMemoryLimit the maximum size in memory, -1 for unlimited use of memory
     * @return the input and output stream to use
     */
    static HandleData getHandleData(Object value, DynamicParameters parameters, DataContext dataContext,
                                              int inMemoryLimit) {
        // Binary input is streamed directly and keeps its name for the output; it never selects
        // the in-memory path, so its output goes to a temp file.
        HandleData data = new HandleData();
        if (value instanceof Binary) {
            Binary inputBinary = (Binary)value;
            try {
                data.inStream = inputBinary.getInputStream();
                data.binaryName = inputBinary.getName();
            } catch (IOException ioe) {
                throw new RuntimeException("error while reading binary data", ioe);
            }
        } else {
            // Other values are turned into bytes with the encoding parameter, UTF-8 by default; a
            // null byte result leaves inStream null, which getValue turns into a null result.
            String encoding = (String)parameters.getParameter(PARAM_ENCODING, dataContext, "UTF-8");
            byte[] bytes = MessageDigestHashCodeCalculator.getInputValueAsBytes(value, encoding);
            if (bytes != null) {
                data.inStream = new ByteArrayInputStream(bytes);
                if (bytes.length <= inMemoryLimit) {
                    data.setUseInMemoryBinary();
                }
            } else {
                data.inStream = null; 
            }
        }
        return data;
    }

    private static Binary encode(HandleData data, int options) {
        try {
            // getOutStream must run before getBinary, because getBinary only builds a result from
            // an output stream that already exists. The output name keeps the input's name, e.g. a
            // binary named "report.pdf" gives "report.pdf.txt", otherwise "base64.txt".
            Base64.encodeToStream(data.inStream, data.getOutStream("base64_encoder_binary"), options);
            Binary binary = data.getBinary();
            binary.setName(data.getBinaryName("base64") + ".txt");
            binary.setContentType(BASE64_MIME_TYPE);
            return binary;
        } catch (IOException ioe) {
            throw new RuntimeException("error while base64 encoding", ioe);
        }
    }

    static Binary decode(HandleData data, int options) {
        try {
            Base64.decodeToStream(data.inStream, data.getOutStream("base64_decoder_binary"), options);
            Binary binary = data.getBinary();
            binary.setName(data.getBinaryName("base64") + ".decoded");
            // Only temp-file results get a MIME type resolved from the written content; no MIME
            // type is set here for in-memory results.
            if (binary instanceof TempFileBinary) {
                ((TempFileBinary)binary).resolveMimeTypeFromFile();
            }
            return binary;
        } catch (Base64.DecodeException de1) {
            logger.warn("could not decode data", de1);
            deleteBinaryFile(data.getBinary());
            return null;
        } catch (IOException ioe) {
            throw new RuntimeException("error while base64 encoding", ioe);
        }
    }

    private static void deleteBinaryFile(Binary binary) {
        BinaryComponent.cleanUpBinary(binary);
    }

    /**
     * An Integer replaces the defaults, a List of Integers is OR-ed onto them, and anything else
     * keeps them. Example: defaults 2 and the list [1, 4] give 2 | 1 | 4 = 7.
     */
    static int getOptions(Object optionParameter, int defaultOptions) {
        int options = defaultOptions;
        if (optionParameter != null) {
            if (optionParameter instanceof Integer) {
                options = (Integer)optionParameter;
            } else if (optionParameter instanceof List) {
                for (Integer option : ((List<Integer>)optionParameter)) {
                    options |= option;
                }
            }
        }
        return options;
    }

    /**
     * Serves every getInputStream call with a fresh stream over the same array, so the in-memory
     * result can be read more than once.
     */
    private static class ByteArrayStreamProvider implements Binary.StreamProvider {

        private final byte[] bytes;

        public ByteArrayStreamProvider(byte[] bytes) {
            this.bytes = bytes;
        }

        public InputStream getInputStream() throws IOException {
            return new ByteArrayInputStream(bytes);
        }

        public long getSize() {
            return bytes.length;
        }
    }

    /**
     * Carries the per-call state: the input stream, the optional source name, the output created
     * either in memory or as a temp file, and the Binary built from that output.
     */
    static class HandleData {

        private String binaryName;
        InputStream inStream;
        private OutputStream outStream;
        private Binary binary;

        public void setUseInMemoryBinary() {
            outStream = new ByteArrayOutputStream();
        }

        /**
         * Creates the temp file output on the first call unless setUseInMemoryBinary already chose
         * memory; later calls return the same stream.
         */
        public OutputStream getOutStream(String tmpFilePrefix) throws IOException {
            if (outStream == null) {
                TempFileBinary binary = new TempFileBinary(tmpFilePrefix);
                outStream = binary.openOutputStream();
                this.binary = binary;
            }
            return outStream;
        }

        /**
         * In the in-memory case the Binary is built on the first call from the bytes written so
         * far and then cached, so this must be called only after writing has finished.
         */
        public Binary getBinary() {
            if (binary == null && outStream instanceof ByteArrayOutputStream) {
                byte[] bytes = ((ByteArrayOutputStream)outStream).toByteArray();
                Binary.StreamProvider provider = new ByteArrayStreamProvider(bytes);
                binary = new Binary(provider);
            }
            return binary;
        }

        public String getBinaryName(String defaultName) {
            if (binaryName != null) {
                return binaryName;
            }
            return defaultName;
        }
    }
}
