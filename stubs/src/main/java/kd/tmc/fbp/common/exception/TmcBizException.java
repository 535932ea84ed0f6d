// Replacement for the shared library's business exception (kd.tmc.fbp): a platform business exception whose message
// is the error code's pattern filled with the arguments.
package kd.tmc.fbp.common.exception;

import kd.bos.exception.KDBizException;
import kd.tmc.fbp.common.errorcode.TmcErrorCode;

public class TmcBizException extends KDBizException {

    public TmcBizException(TmcErrorCode code, Object... args) {
        super(code.format(args));
    }
}
