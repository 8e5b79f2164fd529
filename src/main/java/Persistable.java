import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * State that is written to and read back from the settings record.
 */
public interface Persistable {
    void save(DataOutputStream out, boolean num) throws IOException;

    void load(DataInputStream in, boolean num) throws IOException;
}
