/*
 * Adds a single zero-valued constant to the inherited class.
 */
package connection;

public final class ConnectionConstants extends c4.h_2.a_2 {

    public static final int NONE = 0;
}
