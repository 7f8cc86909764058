package welrenex;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Java serialization helpers. Both methods reject null with NullPointerException.
 */
public class SerializationUtils {
	
    /**
     * Private constructor for utility class
     */
    private SerializationUtils(){}
    

	private static final Logger log = LoggerFactory.getLogger(SerializationUtils.class);


    /**
     * Deserializes the provided array of bytes using an ObjectInputStream
     * @param bytes
     *          The data to deserialize
     * @return
     *          The object to which the data corresponds.
     * @throws IOException 
     * @throws ClassNotFoundException 
     */
    @SuppressWarnings("unchecked")
	public static <T> T deserialize(final byte[] bytes) throws IOException, ClassNotFoundException{
        if(bytes == null){
            throw new NullPointerException("<DataUtils><2>, bytes cannot be null");
        }
        T obj = null;

        ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
        ObjectInputStream ois = new ObjectInputStream(bais);
        // Reads only the first serialized object, and any trailing bytes are ignored.
        obj = (T) ois.readObject();
        return obj;
    }

    /**
     * Serializes the provided Object using an ObjectOutputStream
     * @param object
     *          The Object to convert into a byte[].
     * @return
     *          The byte[] representation of object.
     * @throws IOException 
     */
    public static byte[] serialize(Object object) throws IOException {
        if(object == null){
            throw new NullPointerException("<DataUtils><1>, object cannot be null");
        }
        byte[] bytes = null;

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        ObjectOutputStream oos = new ObjectOutputStream(baos);
        oos.writeObject(object);
        // Flush and close before toByteArray so buffered block data reaches the array.
        oos.flush();
        oos.close();
        bytes = baos.toByteArray();
        return bytes;
    }
}
