// Stand-in for the platform's business exception (kd.bos): a rule broken, with the message a user sees.
package kd.bos.exception;

public class KDBizException extends RuntimeException {

    public KDBizException(String message) {
        super(message);
    }
}
