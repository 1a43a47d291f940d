// Stand-in for the failure of a ByteReader (app.core name).
package app.core;

import java.io.IOException;

public class ReadException extends IOException {
}
