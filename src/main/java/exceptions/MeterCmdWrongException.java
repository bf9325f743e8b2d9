package exceptions;

/**
 * Thrown when the meter answers a command with a wrong frame.
 */
public class MeterCmdWrongException extends RuntimeException {

    public MeterCmdWrongException() {
        super("Wrong meter reply");
    }
}
