// Stand-in for the vendor framework's business exception.
package cn.romens.cloud.xfactory.exception;

import kd.bos.exception.KDBizException;

public class RMBizException extends KDBizException {

    public RMBizException(String message) {
        super(message);
    }
}
