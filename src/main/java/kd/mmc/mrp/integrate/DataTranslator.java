/*
 * Converts an object graph to a Base64 string with standard Java serialization and back again. Any
 * failure in either direction is logged and rethrown as a KDBizException.
 */
package kd.mmc.mrp.integrate;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Base64;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class DataTranslator {

    private static final Log logger = LogFactory.getLog(DataTranslator.class);

    /**
     * The object and everything it references must implement Serializable; otherwise writeObject
     * throws, and that error is wrapped below.
     */
    public String serialize(Object obj) {
        try {
            try (ByteArrayOutputStream outBuffer = new ByteArrayOutputStream();
                    ObjectOutputStream objWriter = new ObjectOutputStream(outBuffer)) {
                objWriter.writeObject(obj);
                // Flushing before toByteArray pushes buffered block data into the byte buffer, so
                // the encoded string holds the complete stream.
                objWriter.flush();
                return Base64.getEncoder().encodeToString(outBuffer.toByteArray());
            }
        } catch (Throwable ex) {
            logger.error("mrprunner-exception", ex);
            throw new KDBizException(new ErrorCode("MRP_SERIALIZER_FAILED", "error msg: %s"), new Object[] {ex.getMessage(), ex.getStackTrace()});
        }
    }

    public <T> T deserialize(String data, Class<T> clazz) {
        try {
            try (ByteArrayInputStream inBuffer = new ByteArrayInputStream(Base64.getDecoder().decode(data));
                    ObjectInputStream objReader = new ObjectInputStream(inBuffer)) {
                // If the stored object is not of type clazz, cast throws ClassCastException. Null
                // data or invalid Base64 fails in the decoder. All of these end up in the catch
                // below.
                return clazz.cast(objReader.readObject());
            }
        } catch (Throwable ex) {
            logger.error("mrprunner-exception", ex);
            throw new KDBizException(new ErrorCode("CREATE_DESERIALIZER_FAILED", "error msg: %s"), new Object[] {ex.getMessage(), ex.getStackTrace()});
        }
    }

}
