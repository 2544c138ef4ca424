// Stand-in for the platform's business exception: carries the error code's message.
package kd.bos.exception;

public class KDBizException extends RuntimeException {
    public KDBizException(ErrorCode errorCode) {
        super(errorCode.getMessage());
    }

    public KDBizException(String message) {
        this(new ErrorCode("", message));
    }
}
